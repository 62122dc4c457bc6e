package com.raltarel.qp.stat.shared.dao;

import com.raltarel.qp.stat.util.DatabaseLimitUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Base DAO for all stat data.
 */
public abstract class EventBaseDAO<T extends StatTable> extends JdbcDaoSupport {

    public static final String ORIGIN_ID = "origin_id";
    public static final String NAME = "name";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String SERVICE_POINT_TRANSACTION_ID = "service_point_transaction_id";
    public static final String STAFF_TRANSACTION_ID = "staff_transaction_id";
    public static final String DATE_KEY = "date_key";
    public static final String TIME_KEY = "time_key";
    public static final String TIME_SECONDS = "time_seconds";
    public static final String EVENT_TIMESTAMP = "event_timestamp";
    public static final String JSON_PARAMS = "json_params";
    public static final int SINGLE_ROW_LIMIT = 1;
    public static final String DATABASE_SQL_SERVER = "Microsoft SQL Server";

    private static final Logger log = LoggerFactory.getLogger(EventBaseDAO.class);

    protected RowMapper<T> rowMapper;

    private SimpleJdbcInsert inserter;

    protected String vendorSpecificLimitStatement;

    /**
     * Construct a data access object for the supplied entity class.
     */
    public EventBaseDAO(DataSource dataSource, Class<T> entityTypeForMapping) {
        setDataSource(dataSource);
        rowMapper = new BeanPropertyRowMapper<>(entityTypeForMapping, true);
    }

    /**
     * For classes that need to use a custom row mapper.
     */
    public void setCustomRowMapper(RowMapper<T> rowMapper) {
        this.rowMapper = rowMapper;
    }

    /**
     * Runs on the first insert only. It opens a connection just to read the database product name,
     * which decides whether the insert is schema-qualified.
     */
    private void createInserter() {
        DataSource dataSource = super.getDataSource();

        String databaseProductName = null;
        try (Connection connection = dataSource.getConnection()) {
            databaseProductName = connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // On SQL Server the stat schema is looked up and set on the inserter. Other databases use
        // the table name as given.
        if (databaseProductName.contains(DATABASE_SQL_SERVER)) {
            String statSchema = getStatSchema();
            inserter =
                    new SimpleJdbcInsert(dataSource).withSchemaName(statSchema).withTableName(getTableName())
                            .usingGeneratedKeyColumns(getGeneratedKeyColumns());
        } else {

            inserter =
                    new SimpleJdbcInsert(dataSource).withTableName(getTableName()).usingGeneratedKeyColumns(
                            getGeneratedKeyColumns());
        }
    }

    /**
     * @return the name of the table where data will be inserted.
     */
    protected abstract String getTableName();

    /**
     * @return the names to use in the "insert" SQL insert statement
     */
    protected abstract String[] getColumns();

    /**
     * @return names to use in "select" SQL query statement
     */
    protected abstract String[] getSelectColumns();

    /**
     * Specify names of columns that will have auto generated values. Override if needed.
     */
    protected String[] getGeneratedKeyColumns() {
        return new String[]{"id"};
    }

    /**
     * Fills the parameter map for use in row inserter.
     */
    protected abstract void setParametersForInsert(Map<String, Object> parameters, T entity);


    /**
     * Select a single row by supplying the value of the single select column.
     */
    public T loadById(Object id) {
        T instance = getSingleResult(new Object[]{id});
        return instance;
    }

    /**
     * Select a single row by supplying the values of multiple columns.
     */
    public T loadByMultipleIds(Object... ids) {
        T instance = getSingleResult(ids);
        return instance;
    }

    /**
     * @return the inserted object, with id set from the generated key
     */
    public T insert(T entity) {
        Map<String, Object> parameters = new HashMap<>();
        setParametersForInsert(parameters, entity);

        if (inserter == null) {
            createInserter();
        }
        // The key comes back from the column named in getGeneratedKeyColumns. Its value is copied
        // onto the entity, so the caller's object is changed in place.
        Number newId = inserter.executeAndReturnKey(parameters);
        entity.setId(newId.longValue());
        return entity;
    }

    /**
     * @return The first of the select if entries are found. Otherwise <i>null</i>. If there is multiple rows matching
     * the query, only the first row is returned and a warning is logged.
     */
    public T getSingleResult(Object... selectColumnValues) {
        List<T> fetch = getMultipleResults(selectColumnValues);
        if (fetch.isEmpty()) {
            return null;
        } else if (fetch.size() > 1) {
            log.warn("Returning single result when multiple are available {}, {}", rowMapper.getClass(),
                    selectColumnValues);
        }
        return fetch.get(0);
    }

    private List<T> getMultipleResults(Object[] selectColumnValues) {
        return getJdbcTemplate().query(getSelectQuery(), selectColumnValues, rowMapper);
    }

    /**
     * Builds one equality clause per select column, but end_date becomes "IS NULL" and takes no
     * parameter. For example, {"origin_id", "end_date"} gives "SELECT * FROM t WHERE origin_id=?
     * AND end_date IS NULL ORDER BY id DESC". At least one select column is required, because
     * selectColumns[0] is read unconditionally.
     */
    public String getSelectQuery() {
        String[] selectColumns = getSelectColumns();
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ");
        query.append(getTableName());
        query.append(" WHERE ");
        String firstColumn = selectColumns[0];
        query.append(firstColumn);
        query.append(isEndDate(firstColumn) ? " IS NULL" : "=?");
        for (int i = 1; i < selectColumns.length; i++) {
            String currentColumn = selectColumns[i];
            query.append(" AND ");
            query.append(currentColumn);
            query.append(isEndDate(currentColumn) ? " IS NULL" : "=?");
        }
        query.append(" ORDER BY ");
        query.append(getOrderString());//For supporting possible multiple columns
        // When end_date is filtered, descending order puts the row with the highest order value
        // first. getSingleResult then returns that row among the open ones.
        if (usesEndDate(selectColumns)) {
            query.append(" DESC");
        }
        return query.toString();
    }

    /**
     * Queries the SQL Server catalog for the schema holding dim_visit. queryForObject throws
     * unless exactly one row matches.
     */
    private String getStatSchema() {
        String sqlQuery =
                "SELECT SCHEMA_NAME(schema_id) AS SchemaTable " + "FROM sys.tables " + "WHERE name like 'dim_visit'";
        return getJdbcTemplate().queryForObject(sqlQuery, String.class);
    }

    private static boolean usesEndDate(String[] columns) {
        for (String column : columns) {
            if (isEndDate(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Override if multiple columns need to be used for sorting.
     */
    public String getOrderString() {
        return "id";
    }

    /**
     * Sets end_date by primary key id. Zero or several affected rows only log a warning and never
     * throw.
     */
    public void updateEndDate(T entity, Timestamp endDate) {
        String query = getUpdateEndDateQuery();
        log.debug("Ending {} with id {}", entity.getClass(), entity.getId());
        Integer updateResult = getJdbcTemplate().update(query, endDate, entity.getId());
        if (!updateResult.equals(1)) {
            log.warn("Unexpected affected rows {} when setting end_date on {} with id {}", updateResult,
                    entity.getClass(), entity.getId());
        }
    }

    /**
     * Retrieves database stat row by supplying an auto-generated id.
     */
    public T getByAutoGeneratedId(Long id) {
        // Unlike loadById, this throws when no row or more than one row matches, rather than
        // returning null.
        String sql = "SELECT * FROM " + getTableName() + " WHERE id=?";
        return getJdbcTemplate().queryForObject(sql, rowMapper, id);
    }

    public String getUpdateEndDateQuery() {
        StringBuilder query = new StringBuilder();
        query.append("UPDATE ");
        query.append(getTableName());
        query.append(" SET ");
        query.append(END_DATE);
        query.append("=? WHERE id=?");
        return query.toString();
    }

    /**
     * This is the column name that is used to primary key. Override if needed.
     */
    protected String getIdColumnName() {
        return "id";
    }

    private static boolean isEndDate(String column) {
        return column.equals(END_DATE);
    }

    protected RowMapper<T> getRowMapper() {
        return rowMapper;
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is checked to return null instead of a real 0. The
     * same applies to the other three helpers.
     */
    protected Integer getInteger(ResultSet rs, String columnName) throws SQLException {
        int value = rs.getInt(columnName);
        return rs.wasNull() ? null : value;
    }

    protected Integer getInteger(ResultSet rs, int columnIndex) throws SQLException {
        int value = rs.getInt(columnIndex);
        return rs.wasNull() ? null : value;
    }

    protected Long getLong(ResultSet rs, String columnName) throws SQLException {
        long value = rs.getLong(columnName);
        return rs.wasNull() ? null : value;
    }

    protected Long getLong(ResultSet rs, int columnIndex) throws SQLException {
        long value = rs.getLong(columnIndex);
        return rs.wasNull() ? null : value;
    }

    /**
     * Dereferences which database is used and creates the sql limit clause for a single row.
     */
    protected void initDatabaseVendorSpecificSettings(DatabaseLimitUtil databaseLimitUtil) {

        String databaseVendor = databaseLimitUtil.getStatDatabaseVendor();

        vendorSpecificLimitStatement =
                databaseLimitUtil.getVendorSpecificLimit(databaseVendor, databaseLimitUtil.getLimitStatements(
                        SINGLE_ROW_LIMIT));

        if (StringUtils.isBlank(vendorSpecificLimitStatement)) {
            vendorSpecificLimitStatement = "";
            logger.warn("Database specific limit statement could not be determined.");
        }
    }

    /**
     * Returns a limit clause only when the requested vendor matches the configured stat database
     * vendor, and "" otherwise. That lets callers append clauses for several vendors and have only
     * the matching one take effect.
     */
    protected String getDatabaseSpecificRowLimit(DatabaseLimitUtil databaseLimitUtil, String databaseVendor,
                                                 int rowLimitSize) {

        if (databaseLimitUtil.getStatDatabaseVendor().equals(databaseVendor)) {
            return databaseLimitUtil.compileVendorSpecificLimit(databaseVendor, rowLimitSize);
        } else {
            return "";
        }
    }
}
