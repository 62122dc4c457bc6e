/*
 * Provides the client key for statistics from dim_client by reading the highest id. When no usable
 * id is found, it first inserts a placeholder row so that the next read can return one.
 */
package com.raltarel.qp.stat.db.dim.dao;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Repository;

@Repository("dimClientDAO")
public class DimClientDAO extends AbstractDimensionDAO {

    public static final String TABLE_NAME = "dim_client";
    
    @Autowired
    public DimClientDAO(DataSource dataSource) {
        super(dataSource, TABLE_NAME);
    }

    /**
     * Returns the client key to use.
     * Uses the highest id from dim_client, inserting a default row first if there is none.
     */
    public Long getOrCreateClientKey() {
    	try {
            Long existingKey = getExistingKey();
            // Null (max over an empty table yields a NULL row) and 0 (the fallback of
            // getExistingKey) both count as no client. The second read then returns the id of the
            // row just inserted, or a higher one if other rows exist.
            if (existingKey == null || existingKey.longValue() == 0) {
                getJdbcTemplate().update("insert into dim_client (serial_no, name) values (?, ?)", "XXXX-XXXX-XXXX-XXXX", "N/A");
            }
            return getExistingKey();
        } catch (EmptyResultDataAccessException e) {
            log.debug("dim_client is empty. We should have received a client key from dim_client. There should be a default key or existing old customer key. Has someone cleared the table?");
            return null;
        }
    }

    private Long getExistingKey() {
        try {
            // max(id) returns a single row even for an empty table, so the empty-result catch is
            // only a fallback that maps to 0L.
            return getJdbcTemplate().queryForObject("select max(id) from dim_client where 1=1", Long.class);
        } catch (EmptyResultDataAccessException e) {
            log.debug("Stat client key not found. This is normal for system that was just installed.");
            return 0L;
        }
    }
}
