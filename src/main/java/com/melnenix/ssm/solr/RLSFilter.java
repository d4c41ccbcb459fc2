/*
 * Solr post filter that keeps a search hit only if the current user may see it. Each hit's "id"
 * value is read from the field cache, split at its first underscore into an entity name and a key,
 * and checked against the key sets that RLSFilterData loads from the database. Creating the
 * collector loads those sets. setNextReader must bind each segment's id values before collect runs
 * for that segment. Results are never cached, and the cost is at least 100, which is the threshold
 * at which Solr runs a non-cached query as a post filter.
 */
package com.melnenix.ssm.solr;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.search.DelegatingCollector;
import org.apache.solr.search.ExtendedQueryBase;
import org.apache.solr.search.PostFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* The purpose of this class is to filter out documents based on user permissions
*
*/
public class RLSFilter extends ExtendedQueryBase implements PostFilter {
    private static Logger log = LoggerFactory.getLogger(RLSFilter.class);
    private RLSFilterData _filterData = null;

    public RLSFilter(String entities, String userId, boolean ignoreEmptyKeys) {
        // filter data is loaded lazily when the collector is created
        this._filterData = new RLSFilterData(entities, userId, ignoreEmptyKeys);
    }

    @Override
    public boolean getCache() {
        return false;
    }

    @Override
    public int getCost() {
        // Raises a lower base cost to 100 so Solr applies this filter after the main query and the
        // other filters.
        return Math.max(super.getCost(), 100);
    }


    @Override
    public DelegatingCollector getFilterCollector(IndexSearcher searcher) {
        // Each new collector calls initializeFilterKeys, but the database is read only on the
        // first successful call for this filter's data.
        return new RLSFilterDataCollector();
    }

    private class RLSFilterDataCollector extends DelegatingCollector {
        /**
         * Holds the current segment's "id" values and is replaced on every setNextReader call.
         */
        BinaryDocValues binaryDocValues;
        public RLSFilterDataCollector() {
            _filterData.initializeFilterKeys();  // this initializes the filterkey information in the filterdata class
        }

        @Override
        public void collect(int doc) throws IOException {
            boolean found = false;
            BytesRef bytesref = new BytesRef();
            final String docKey;
            this.binaryDocValues.get(doc, bytesref);
            docKey = bytesref.utf8ToString();
            try {
                // "task_42" gives pos 4, entity "task" and id string "42". With no underscore, pos
                // is -1, substring throws, and the hit is dropped.
                int pos = docKey.indexOf("_");
                String docEntity = docKey.substring(0, pos);
                String docIdString = docKey.substring(pos + 1);
                String rlsSQL = _filterData.getRLSSQL(docEntity);
                // user documents are matched by their string id instead of a numeric key
                if ("user".equalsIgnoreCase(docEntity)) {
                    Set<String> userKeys=_filterData.getUserKeys();
                    // An empty user id set leaves the decision to the ignoreEmptyKeys flag;
                    // otherwise the id string must be in the set.
                    found=(userKeys.isEmpty() ? _filterData.ignoreEmptyKeys() : userKeys.contains(docIdString));
                }
                else {
                    // A key that is not numeric, such as "task_ab", throws NumberFormatException,
                    // and the hit is dropped.
                    Long docId = Long.parseLong(docIdString);
                    Set<Long> keys = _filterData.getKeys(docEntity);
                    found = keys.isEmpty() ? _filterData.ignoreEmptyKeys() : keys.contains(docId);
                    // without RLS sql for the entity, documents are accepted unless empty keys are ignored
                    if (rlsSQL == null) {
                        if (!_filterData.ignoreEmptyKeys()) {
                            found = true;
                        }
                    }
                }
                    if (found) {
                        // Only accepted hits reach the delegate collector.
                        super.collect(doc);
                    }

                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                    // The document is logged and skipped, not passed on.
                    log.error("Error converting to solr document id:" + docKey, e);
                }
            }

            @Override
            public void setNextReader(AtomicReaderContext context) throws
                IOException {
                // document keys are read from the field cache of the id field
                this.binaryDocValues = FieldCache.DEFAULT.getTerms(context.reader(), "id");
                // Document numbers in collect are relative to this segment, so the id values must
                // be bound here first.
                super.setNextReader(context);
            }

        }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RLSFilter that = (RLSFilter) o;

        // Equality is passed on to RLSFilterData, which compares user ids.
        if (_filterData != null ? !_filterData.equals(that._filterData) : that._filterData.getUserId() != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
            // Mixes the user id's hash into the base query hash.
            result = 31 * result + (_filterData.getUserId() != null ? _filterData.getUserId().hashCode() : 0);
            return result;
        }

    }
