/*
 * Registers a query parser whose parse step turns the local parameters of a {!rls ...} filter into
 * an RLSFilter query.
 */
package com.melnenix.ssm.solr;

import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/*
* Creates the RLSFilter post filter: fq={!rls entities=account userId=bob}
*/
public class RLSQParserPlugin extends QParserPlugin {

    @SuppressWarnings("rawtypes")
    @Override
    public void init(NamedList args) {
    }

    @Override
    public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
        return new QParser(qstr, localParams, params, req) {
            @Override
            public Query parse() {
                // ignoreEmptyKeys defaults to true when the parameter is absent, while entities
                // and userId are passed on exactly as given, or as null if left out.
                return new RLSFilter(localParams.get("entities"), localParams.get("userId"),
                        localParams.getBool("ignoreEmptyKeys", true));
            }
        };
    }
}
