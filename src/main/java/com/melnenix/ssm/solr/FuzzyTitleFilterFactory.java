/*
 * Builds a FuzzyTitleFilter around the given stream; it takes no settings of its own, and the
 * argument map goes straight to the base factory.
 */
package com.melnenix.ssm.solr;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class FuzzyTitleFilterFactory extends TokenFilterFactory {

    public FuzzyTitleFilterFactory(Map<String, String> args) {
        super(args);
    }

    @Override
    public TokenStream create(TokenStream input) {
        return new FuzzyTitleFilter(input);
    }
}
