/*
 * Wraps every token's text in asterisks as it passes through the analysis chain, so each term
 * comes out as a wildcard pattern that matches it anywhere inside a longer term.
 */
package com.melnenix.ssm.solr;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public final class WildcardTitleFilter extends TokenFilter {
    private CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
    public WildcardTitleFilter(TokenStream input) {
        super(input);
    }

    @Override
    public boolean incrementToken() throws IOException {
        if (!input.incrementToken()) {return false;}
        // "river" becomes "*river*".
        String replaced = "*"+termAttr.toString()+"*";
        if (replaced != null) {
            // Overwrites the term buffer in place with the wrapped text.
            termAttr.copyBuffer(replaced.toCharArray(), 0, replaced.length());
        }
        return true;
    }
}
