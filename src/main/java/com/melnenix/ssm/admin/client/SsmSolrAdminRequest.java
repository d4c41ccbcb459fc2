/*
 * Client-side request for the admin handler at "/ssmadmin", sent by POST. Callers set the action
 * and value, then call process. The two update actions send the action name and value as the
 * "action" and "v" parameters. GET_INDEX_COUNTS never reaches the handler; instead it runs one
 * zero-row query per type to read hit counts.
 */
package com.melnenix.ssm.admin.client;

import com.melnenix.ssm.admin.SsmSolrAdminAction;

import java.io.IOException;
import java.util.Collection;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.NamedList;

public class SsmSolrAdminRequest extends SolrRequest {
	
	private String value;
	private SsmSolrAdminAction action; 

	public SsmSolrAdminRequest() {
		super(METHOD.POST, "/ssmadmin");
	}

	public void setAction(SsmSolrAdminAction action) {
		this.action = action;
	}

	public void setValue(String values) {
		this.value = values;
	}
	

	@Override
	public Collection<ContentStream> getContentStreams() throws IOException {
		return null;
	}

	@Override
	public SolrParams getParams() {
		ModifiableSolrParams params = new ModifiableSolrParams();
		// setAction must be called first, because switching on a null action throws
		// NullPointerException.
		switch(action){
			case UPDATE_STOP_WORDS:
			case UPDATE_SYNONYMS:	
				params.set("action",  action.name());
				params.set("v",  value);
				return params;
			// No parameters are needed here because process handles this action without sending
			// this request.
			case GET_INDEX_COUNTS:

				// this is handled by the process 
				// method below,so return null.
			default:
		}
		return null;
	}

	@Override
	public SsmSolrAdminResponse process(SolrServer solrServer) throws SolrServerException,IOException {
		SsmSolrAdminResponse response = new SsmSolrAdminResponse();
		if(SsmSolrAdminAction.GET_INDEX_COUNTS.equals(action)){
			
			long startTime = System.currentTimeMillis();

			// value holds type names separated by spaces. "person  place" splits into "person", ""
			// and "place", and the empty piece is skipped.
			String[] types = this.value.split(" ");
			for (String type: types){
				if (!type.trim().isEmpty()) {

					ModifiableSolrParams params = new ModifiableSolrParams();
					params.set("q",  "type:"+type);
					// rows 0 returns no documents, only numFound, the total hit count for the
					// type.
					params.set("rows",  0);
					QueryRequest qRequest = new QueryRequest(params);
					NamedList<Object> result = solrServer.request(qRequest);
					QueryResponse qResponse = new QueryResponse();
					qResponse.setResponse(result);
					response.setCount(type, qResponse.getResults().getNumFound());
				}
			}

			// A header with status 0 is built by hand so the counts response looks like one
			// returned by Solr.
			NamedList<Object> responseHeader = new NamedList<Object>();
			NamedList<Integer> status = new NamedList<Integer>();
			status.add("status", 0);
			responseHeader.add("responseHeader", status);
			response.setResponse(responseHeader);

			response.setElapsedTime(System.currentTimeMillis() - startTime);
			
			return response;

		}
		else{
			
			NamedList<Object> nl = solrServer.request(this);
			response.setResponse(nl);
			
		}
		return response;
	}

}
