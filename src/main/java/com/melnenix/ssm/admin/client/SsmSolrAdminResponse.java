/*
 * Holds per-type counts on a Solr admin response; getCount returns null for any type that setCount
 * never stored.
 */
package com.melnenix.ssm.admin.client;

import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.response.SolrResponseBase;

public class SsmSolrAdminResponse extends SolrResponseBase {

	private Map<String, Long> counts = new HashMap<String, Long>();

	public void setCount(String type, long count) {
		counts.put(type, count);
	}

	public Long getCount(String type) {
		return counts.get(type);
	}
}
