package com.raltarel.qp.stat.db.scd.dao;

import com.raltarel.qp.stat.db.scd.SlowlyChangingDimension;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Rows are versioned by start_date and end_date; ending a row hides it from every fetch below.
 */
public abstract class AbstractSlowlyChangingDimensionDAO<T> extends JdbcDaoSupport {

    protected static final Logger log = LoggerFactory.getLogger(AbstractSlowlyChangingDimensionDAO.class);

    private String dimensionName;

    /**
     * Constructor
     *
     * @param dataSource
     * @param dimensionName
     */
    public AbstractSlowlyChangingDimensionDAO(DataSource dataSource, String dimensionName) {
        setDataSource(dataSource);
        this.dimensionName = dimensionName;
    }

    /**
     * Fetch from Slowly changing dimension.
     * <p/>
     * Returns NULL if not found.
     *
     * @param columns
     * @param params
     * @param rowMapper
     * @return The latest version of the dimension
     */
    protected T fetch(String[] columns, Object[] params, RowMapper<T> rowMapper) {
        List<T> results = getList(columns, params, rowMapper);

        // When several open rows match, the one with the highest id wins, because the list is
        // ordered by id descending.
        if (results.isEmpty()) {
            return null;
        } else {
            return results.get(0);
        }
    }

    /**
     * Getting list method
     * 
     * @param columns
     * @param params
     * @param rowMapper
     * @return Result list
     */
    private List<T> getList(String[] columns, Object[] params, RowMapper<T> rowMapper) {
        // "1=1" lets every column be appended with the same " AND col=? " fragment; params must
        // match columns in count and order.
        String whereClause = " WHERE 1=1";
        for (int i = 0; i < columns.length; i++) {
            whereClause += (" AND " + columns[i] + "=? ");
        }

        return getJdbcTemplate().query("SELECT * FROM " + dimensionName + whereClause
                + "AND end_date IS NULL "
                + "ORDER BY id DESC"
                , params, rowMapper);
    }

    /**
     * Fetches a list of results.
     *
     * @param columns
     * @param params
     * @param rowMapper
     * @return List of entries from the database
     */
    protected List<T> fetchList(String[] columns, Object[] params, RowMapper<T> rowMapper) {
        return getList(columns, params, rowMapper);
    }

    /**
     * Insert into Slowly changing dimension.
     *
     * @param columns
     * @param params
     */
    protected Long create(final String[] columns, final Object[] params) {
        // start_date is always appended as the last column, so the statement has columns.length +
        // 1 placeholders.
        String cl = " (";
        for (String s : columns) {
            cl += (s + ", ");
        }
        cl += "start_date) ";

        String vl = "VALUES(";
        for (int i = 0; i < columns.length; i++) {
            vl += "?,";
        }
        vl += "?)";

        final String sql = "INSERT INTO " + dimensionName + cl + vl;
        log.debug("INSERT SQL: {}", sql);

        KeyHolder keyHolder = new GeneratedKeyHolder();
        getJdbcTemplate().update(
                new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(Connection connection)
                            throws SQLException {
                        // Asks the driver to return the generated "id" column, which becomes the
                        // return value.
                        PreparedStatement ps = connection.prepareStatement(sql, new String[]{"id"});
                        int i = 1;
                        for (Object o : params) {
                            ps.setObject(i++, o);
                        }
                        // The extra placeholder after params receives the current time as
                        // start_date.
                        ps.setObject(i, new Timestamp(new Date().getTime()));
                        return ps;
                    }
                },
                keyHolder);
        return keyHolder.getKey().longValue();
    }

    /**
     * Set end date.
     *
     * @param id
     */
    protected void end(Long id) {
        update(id, "end_date", new Timestamp(new Date().getTime()));
    }

    /**
     * Update field.
     *
     * @param id
     * @param field
     * @param value
     */
    protected void update(Long id, String field, Object value) {
        // field is placed into the SQL text, so it must be a column name of this table; only value
        // and id are bound.
        getJdbcTemplate().update("UPDATE " + dimensionName + " SET " + field + "=? WHERE id=?", new Object[]{value, id});
    }

    /**
     * Compares only the name; throws NullPointerException if the stored name is null.
     */
    protected boolean hasChanged(SlowlyChangingDimension dimension, String name) {
        if (!dimension.getName().equals(name)) {
            // Name has changed. ID must also change!
            return true;
        }
        return false;
    }

    protected Timestamp getCurrentTimeStamp() {
        return new Timestamp(new Date().getTime());
    }

}
