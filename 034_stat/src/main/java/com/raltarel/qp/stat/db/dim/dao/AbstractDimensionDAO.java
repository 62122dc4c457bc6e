/*
 * Base DAO for a dimension table whose name is fixed at construction and spliced into every
 * statement. fetch finds a row's id by equality on the given columns. create inserts a row and
 * returns the id the database generated, and the (id, name) overload inserts with an explicit id.
 * DimLanguageDAO pairs fetch and create to find a row or insert it.
 */
package com.raltarel.qp.stat.db.dim.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class AbstractDimensionDAO extends JdbcDaoSupport {
    protected final static Logger log = LoggerFactory.getLogger(AbstractDimensionDAO.class);
    private String dimensionName;

    public AbstractDimensionDAO(DataSource dataSource, String dimensionName) {
        setDataSource(dataSource);
        this.dimensionName = dimensionName;
    }

    /**
     * columns and params are parallel arrays, with params[i] bound to columns[i]. With {"name"}
     * the query becomes SELECT id FROM <table> WHERE 1=1 AND name=?; the 1=1 lets every column be
     * appended with AND, and an empty array matches every row.
     */
    protected Long fetch(String[] columns, Object[] params) {
        String queryEnd = " WHERE 1=1";
        for (int i=0; i< columns.length; i++) {
            queryEnd += " AND " + columns[i] + "=?";
        }
        try {
            return getJdbcTemplate().queryForObject("SELECT id FROM " + dimensionName + queryEnd, params, Long.class);
        } catch (EmptyResultDataAccessException x) {
            return null;
        }
    }

    /**
     * Expects at least one column, since the trimming below assumes a trailing separator. With
     * {"a","b"} the SQL becomes INSERT INTO <table> (a, b) VALUES(?,?).
     */
    protected Long create(String[] columns, Object[] params) {
        String cl = " (";
        for (String s: columns) {
            cl += s + ", ";
        }
        cl = cl.substring(0, cl.length()-2);
        cl += ") ";

        String vl = "VALUES(";
        for (int i=0; i< columns.length; i++) {
            vl += "?,";
        }
        vl = vl.substring(0, vl.length()-1);
        vl += ")";
        final String sql = "INSERT INTO " + dimensionName + cl + vl;
        // Copied into a final local so the anonymous PreparedStatementCreator can capture it.
        final Object[] values = params;

        log.debug("INSERT SQL: {}",sql);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        getJdbcTemplate().update(
                new PreparedStatementCreator() {
                    public PreparedStatement createPreparedStatement(Connection connection)
                            throws SQLException {
                        PreparedStatement ps =
                                connection.prepareStatement(sql, new String[]{"id"});
                        int i=1;
                        for (Object o: values) {
                            // JDBC parameter indexes start at 1 and follow the order of columns.
                            ps.setObject(i, o);
                            i++;
                        }
                        return ps;
                    }
                },
                keyHolder);
        // Reads the generated id of the inserted row from keyHolder.
        return keyHolder.getKey().longValue();
    }

    /**
     * Inserts with an id chosen by the caller instead of a generated one; the table must have id
     * and name columns.
     */
    protected void create(Long id, String name) {
        getJdbcTemplate().update("INSERT INTO " + dimensionName + " (id, name) VALUES(?,?)", id, name);
    }


}
