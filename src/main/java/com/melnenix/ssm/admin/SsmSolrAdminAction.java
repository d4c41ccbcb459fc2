/*
 * Names the three admin actions shared by the server handler and the client request.
 */
package com.melnenix.ssm.admin;

public enum SsmSolrAdminAction {
	GET_INDEX_COUNTS,
	UPDATE_STOP_WORDS,
	UPDATE_SYNONYMS;
}
