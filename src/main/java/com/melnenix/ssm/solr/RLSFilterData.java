/*
 * Holds one user's entity list and loads, on a single database connection, a numeric key set and
 * an RLS sql string for each entity, plus a string id set for the "user" entity. The getters
 * return empty sets before loading or for an unknown entity, so callers never get a null set.
 * Loading happens at most once.
 */
package com.melnenix.ssm.solr;

import com.melnenix.ssm.dbutil.DBUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class RLSFilterData {
    private String[] _entities;
    private String _userId;
    private boolean _ignoreEmptyKeys = true;

    private Map<String, Set<Long>> _entityKeys;
    private Set<String> _userEntityKeys;  // keys for the USER entity are string ids
    private boolean _filterDataInitialized = false;

    private Map<String, String> _rlsSQL;

    public RLSFilterData(String entities, String userId, boolean ignoreEmptyKeys) {
        // Splits on single spaces, so "user  task" yields an empty entry, which the loop skips.
        _entities=entities.split(" ");
        _userId = userId;
        _ignoreEmptyKeys = ignoreEmptyKeys;
    }

    public void initializeFilterKeys() {
        // After a successful load, later calls return without touching the database.
        if (_filterDataInitialized) {
            return;
        }
        // The maps are rebuilt on each attempt, so a load that failed partway leaves no old data
        // mixed in.
        _userEntityKeys=new HashSet<String>();
        _entityKeys = new HashMap<String, Set<Long>>();
        _rlsSQL = new HashMap<String, String>();
        // Get the keys from the DB in here
        Connection con = null;
        try {
            con = DBUtil.getConnection();
            for (String entity : _entities) {
                if (entity != null && entity.length() > 0) {
                    // if we are on user
                    if ("user".equalsIgnoreCase(entity)) {
                        _userEntityKeys=DBUtil.getUserIds(con, _userId);
                    }
                    else {
                        Set<Long> keys = DBUtil.getEntityIds(con, entity, _userId);
                        _entityKeys.put(entity, keys);
                        // Get RLS sql for this user and entity
                        String rlsSQL = DBUtil.getRLSSQL(con, entity, _userId);
                        _rlsSQL.put(entity, rlsSQL);
                    }
                }
            }
            // Set only after every entity has loaded; if a DBUtil call throws, the next call tries
            // again.
            _filterDataInitialized = true;
        } finally {
            // Runs whether loading succeeds or throws.
            DBUtil.closeConnection(con);
        }
    }

    public Set<Long> getKeys(String entity) {
        if (_entityKeys != null && _entityKeys.containsKey(entity)) {
            return _entityKeys.get(entity);
        }
        // The collector treats this empty set according to ignoreEmptyKeys.
        return new HashSet<Long>();
    }

    public Set<String> getUserKeys() {
        if (_userEntityKeys != null) {
            return _userEntityKeys;
        }
        return new HashSet<String>();
    }

    public String getUserId() {
        return _userId;
    }

    public String getRLSSQL(String entity) {
        if (_rlsSQL != null) {
            return _rlsSQL.get(entity);
        }
        // Before loading this gives "" rather than null, so the collector's check for missing sql
        // does not apply.
        return "";
    }

    public boolean ignoreEmptyKeys() {
        return _ignoreEmptyKeys;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RLSFilterData that = (RLSFilterData) o;

        // Two null user ids count as equal.
        if (_userId != null ? !_userId.equals(that._userId) : that._userId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (_userId != null ? _userId.hashCode() : 0);
        return result;
    }
}
