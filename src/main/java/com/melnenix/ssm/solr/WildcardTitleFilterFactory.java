/*
 * Builds a WildcardTitleFilter around the given stream; the argument map goes straight to the base
 * factory.
 */
package com.melnenix.ssm.solr;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class WildcardTitleFilterFactory extends TokenFilterFactory {

  public WildcardTitleFilterFactory(Map<String,String> args) {
    super(args);
  }
  
  public TokenStream create(TokenStream input) {
    return new WildcardTitleFilter(input);
  }
}
