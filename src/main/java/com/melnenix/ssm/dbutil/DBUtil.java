/*
 * Reads row-level-security rules through a JNDI data source and turns them into sets of allowed
 * ids. getRLSSQL fetches the stored SQL text for a user and entity from SEARCH_SECURITY.
 * getEntityIds and getUserIds run that text and collect its first column as Long or String. The
 * caller owns the connection from getConnection and closes it with closeConnection, while
 * statements and result sets are closed here. SQL and naming errors are logged and not thrown, so
 * callers get null, false or a possibly empty set.
 */
package com.melnenix.ssm.dbutil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtil {

	private static final String SEARCH_SECURITY_SQL = "SELECT rls FROM SEARCH_SECURITY WHERE au_id = ? AND entity_type = ?";

	private static final String DATA_SOURCE_NAME = "ssmDBnonXA";
	
	/**
	 * Null until the first successful JNDI lookup; while it is null, each getConnection call tries
	 * the lookup again.
	 */
	private static DataSource _dataSource = null;
	
	private static Logger LOG = LoggerFactory.getLogger(DBUtil.class);
	
	/**
	 * Returns null both when the lookup fails and when the data source throws SQLException, which
	 * is only logged at debug level.
	 */
	public static Connection getConnection() {
		try {
			if (_dataSource == null){
				if(!initializeDataSourceContext()){
				    return null;
				}
			}
			
			return _dataSource.getConnection();
		} catch (SQLException e) {
			LOG.debug("",e);
		}
		return null;
	}

	public static void closeConnection(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {

			}
		}
	}

	public static Set<Long> getEntityIds(Connection con, String entity, String userId) {
		
		// We need to fetch the RLS for this user.
		PreparedStatement pstmt 	= null;
		ResultSet rs 				= null;
		String rlsSQL 				= null;
		Set<Long> keys = new HashSet<Long>();
		try {
			long t0 = System.currentTimeMillis();
			// No rule row gives null SQL and so an empty set. The stored SQL is run with no bound
			// parameters and must return the id in column 1.
			rlsSQL = getRLSSQL(con, entity, userId);
			if (rlsSQL != null) {
				pstmt = con.prepareStatement(rlsSQL);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					keys.add(rs.getLong(1));
				}
				long t1 = System.currentTimeMillis();
				LOG.debug("Initialized RLSFilter for " + keys.size() + " keys in "+ (t1-t0) + "ms");
			}
		} catch (SQLException e) {
			LOG.error("Error Initializing RLSFilter for " + entity,e);
			// Ids read before the failure are still returned.
			return keys;
		}
		finally{
			closeDatabaseResources(pstmt,rs);
		}
		return keys;

	}


	public static Set<String> getUserIds(Connection con, String userId) {
	    
	    PreparedStatement pstmt     = null;
	    ResultSet rs                = null;
	    String rlsSQL               = null;
	    String entity				= null;
	    Set<String> keys = new HashSet<String>();
	    try {
	    	long t0 = System.currentTimeMillis();
	    	// Works like getEntityIds, but with the entity fixed to "user" and the ids read as
	    	// strings.
	    	rlsSQL = getRLSSQL(con, "user", userId);
	    	if (rlsSQL != null) {
	    		pstmt = con.prepareStatement(rlsSQL);
	    		rs = pstmt.executeQuery();
	    		while (rs.next()) {
	    			keys.add(rs.getString(1));
	    		}
	    		rs.close();
	    		pstmt.close();
			    long t1 = System.currentTimeMillis();
			    LOG.debug("Initialized RLSFilter for " + keys.size() + " keys in "+ (t1-t0) + "ms");
	    	}
	    } catch (SQLException e) {
	        LOG.error("Error Initializing RLSFilter for " + entity,e);
	        return keys;
	    }
	    finally{
	    	closeDatabaseResources(pstmt,rs);
	    }
	    return keys;

	}


	public static String getRLSSQL(Connection con, String entity, String userId) {
		PreparedStatement pstmt 	= null;
		ResultSet rs 				= null;
		String rlsSQL 				= null;
		try {
			pstmt = con.prepareStatement(SEARCH_SECURITY_SQL);
			pstmt.setString(1, userId);
			pstmt.setString(2, entity);
			rs = pstmt.executeQuery();
			// If several rows match, the last one read wins.
			while (rs.next()) {
				rlsSQL = rs.getString(1);
			}
			LOG.debug("RLS SQL for entity -  " + entity +  " : Sql=" + rlsSQL);
		} catch (SQLException e) {
			LOG.error("Error Initializing RLSFilter for "+entity, e);
			return rlsSQL;
		}
		finally{
			closeDatabaseResources(pstmt,rs);
		}
		
		return rlsSQL;
	}

	/**
	 * The two steps are caught separately so the log tells a failed context apart from a failed
	 * lookup of the name.
	 */
	public static boolean initializeDataSourceContext(){
	    Context initContext = null;
		try {
			initContext = new InitialContext();
	    } catch (NamingException e) {
	        LOG.error("Failed to create JNDI InitialContext",e);
	        return false;
	    }
	    try {
	            // Look up our data source
	    	_dataSource = (DataSource) initContext.lookup(DATA_SOURCE_NAME);
	    } catch (NamingException e) {
	        LOG.error("Failed to lookup container-managed JDBC Data Source '" + DATA_SOURCE_NAME + "'",e);
	        return false;
	    }
	    return true;
	}

	private static void closeDatabaseResources(PreparedStatement pstmt,
                                               ResultSet rs) {
		// Close in reverse order from open
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // an error has occurred while cleaning up, just handle silent
            }

        }
        if (pstmt != null) {
            try {
                pstmt.close();
            } catch (SQLException e) {
                // an error has occurred while cleaning up, just handle silent
            }
        }
	}
}
