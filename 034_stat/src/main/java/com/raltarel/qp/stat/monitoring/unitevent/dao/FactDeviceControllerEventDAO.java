/*
 * Reads and writes device controller event rows in fact_dc_events on top of EventBaseDAO, which
 * gets the table name, insert columns, insert parameters and a row mapper from the overrides here.
 * All three read methods filter by asf_dc_status_key: one day's events in time order, the latest
 * event before a given day, and the earliest date_key. SQL texts are built on first use and cached
 * in static fields shared by every instance. The previous-event query depends on the database
 * vendor and on the injected DatabaseLimitUtil, so it is built only later, after field injection,
 * never in the constructor.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceControllerEvent;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;
import com.raltarel.qp.stat.util.DatabaseLimitUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class FactDeviceControllerEventDAO extends EventBaseDAO<FactDeviceControllerEvent> {

    protected final String TABLE_NAME = "fact_dc_events";

    public static final String DATE_KEY = "date_key";

    public static final String TIME_KEY = "time_key";

    public static final String TIME_SECONDS = "time_seconds";

    public static final String EVENT_TIMESTAMP = "event_timestamp";
    
    public static final String AGENT_KEY = "agent_key";

    public static final String BRANCH_KEY = "branch_key";

    public static final String DEVICE_CONTROLLER_KEY = "dc_key";

    public static final String DEVICE_CONTROLLER_EVENT_TYPE_KEY = "dc_event_type_key";

    public static final String ASF_DEVICE_CONTROLLER_STATUS_KEY = "asf_dc_status_key";

    /**
     * Lazily built SQL texts; being static, the first instance that needs one builds it and every
     * later instance reuses it.
     */
    private static String SELECT_DEVICE_EVENT_PER_DAY_JDBC;

    private static String SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE;

    private static String SELECT_MIN_DATEKEY_FOR_DEVICE_EVENTS;

    /**
     * Field-injected, so it is still null inside the constructor; it is read only when the
     * previous-event SQL is first built, where it is also the lock object.
     */
    @Autowired
    private DatabaseLimitUtil databaseLimitUtil;

    /**
     * Template whose JDBC layer caps results at one row; used only by
     * getSingleFactDeviceControllerEvent.
     */
    NamedParameterJdbcTemplate singleResultNamedJdbcTemplate;

    @Autowired
    public FactDeviceControllerEventDAO(DataSource dataSource) {
        super(dataSource, FactDeviceControllerEvent.class);
        super.setCustomRowMapper(createRowMapper());
        initJdbcTemplate();
    }

    /**
     * Maps one row by column name; getInt and getLong return 0 for SQL NULL, so a NULL key column
     * arrives as 0, not null.
     */
    private RowMapper<FactDeviceControllerEvent> createRowMapper() {
        return new RowMapper<FactDeviceControllerEvent>() {
            @Override
            public FactDeviceControllerEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
                FactDeviceControllerEvent deviceController = new FactDeviceControllerEvent();
                // The id column name comes from the base class, unlike the other columns.
                deviceController.setId(rs.getLong(getIdColumnName()));
                deviceController.setDateKey(rs.getInt(DATE_KEY));
                deviceController.setTimeKey(rs.getInt(TIME_KEY));
                deviceController.setTimeSeconds(rs.getInt(TIME_SECONDS));
                deviceController.setEventTimestamp(rs.getTimestamp(EVENT_TIMESTAMP));
                deviceController.setAgentKey(rs.getLong(AGENT_KEY));
                deviceController.setBranchKey(rs.getLong(BRANCH_KEY));
                deviceController.setDeviceControllerKey(rs.getLong(DEVICE_CONTROLLER_KEY));
                deviceController.setAsfDeviceControllerStatusKey(rs.getLong(ASF_DEVICE_CONTROLLER_STATUS_KEY));
                deviceController.setDeviceControllerEventTypeKey(rs.getLong(DEVICE_CONTROLLER_EVENT_TYPE_KEY));
                return deviceController;
            }
        };
    }

    protected void initJdbcTemplate() {
        JdbcTemplate jdbcTemplate = createJdbcTemplate(getDataSource());
        // Max rows 1 makes the driver return at most one row, so queryForObject sees a single row
        // even when several match, instead of raising an incorrect-result-size error; fetch size 1
        // keeps the driver from fetching more.
        jdbcTemplate.setFetchSize(1);
        jdbcTemplate.setMaxRows(1);
        this.singleResultNamedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        // Each name here has a same-named key put by setParametersForInsert; the two lists must be
        // kept in step.
        return new String[] { DATE_KEY, TIME_KEY, TIME_SECONDS, EVENT_TIMESTAMP, AGENT_KEY, BRANCH_KEY,
                DEVICE_CONTROLLER_KEY, DEVICE_CONTROLLER_EVENT_TYPE_KEY, ASF_DEVICE_CONTROLLER_STATUS_KEY };
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[] { DATE_KEY, DEVICE_CONTROLLER_KEY };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, FactDeviceControllerEvent entity) {
        parameters.put(DATE_KEY, entity.getDateKey());
        parameters.put(TIME_KEY, entity.getTimeKey());
        parameters.put(TIME_SECONDS, entity.getTimeSeconds());
        parameters.put(EVENT_TIMESTAMP, entity.getEventTimestamp());
        parameters.put(AGENT_KEY, entity.getAgentKey());
        parameters.put(BRANCH_KEY, entity.getBranchKey());
        parameters.put(DEVICE_CONTROLLER_KEY, entity.getDeviceControllerKey());
        parameters.put(DEVICE_CONTROLLER_EVENT_TYPE_KEY, entity.getDeviceControllerEventTypeKey());
        parameters.put(ASF_DEVICE_CONTROLLER_STATUS_KEY, entity.getAsfDeviceControllerStatusKey());
    }

    /**
     * Built once: all events of one day and status key, sorted by time_key with time_seconds
     * breaking ties.
     */
    private String getSelectDeviceControllerEventPerDayJdbc() {
        if (SELECT_DEVICE_EVENT_PER_DAY_JDBC == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * ");
            builder.append(" FROM ").append(getTableName());
            builder.append(" WHERE ").append(DATE_KEY).append(" = :dateKey");
            builder.append(" AND ").append(ASF_DEVICE_CONTROLLER_STATUS_KEY).append(" = :asfDeviceControllerStatusKey");
            builder.append(" ORDER BY ").append(TIME_KEY).append(", ").append(TIME_SECONDS).append(" ");
            SELECT_DEVICE_EVENT_PER_DAY_JDBC = builder.toString();
        }
        return SELECT_DEVICE_EVENT_PER_DAY_JDBC;
    }

    public List<FactDeviceControllerEvent> findDeviceControllerEvents(Integer dateKey, Long asfDeviceControllerStatusKey) {
        return selectDeviceControllerEvents(dateKey, asfDeviceControllerStatusKey, getSelectDeviceControllerEventPerDayJdbc());
    }

    /**
     * A fresh template per call, using the inherited rowMapper; a day with no events gives an
     * empty list, not null.
     */
    private List<FactDeviceControllerEvent> selectDeviceControllerEvents(Integer dateKey,
            Long asfDeviceControllerStatusKey, String sql) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());
        SqlParameterSource namedParameters =
                new MapSqlParameterSource("dateKey", dateKey).addValue("asfDeviceControllerStatusKey",
                        asfDeviceControllerStatusKey);
        return namedParameterJdbcTemplate.query(sql, namedParameters, rowMapper);
    }

    public FactDeviceControllerEvent getPreviousDeviceControllerEvent(Integer dateKey, Long asfDeviceStatusKey) {
        return getSingleFactDeviceControllerEvent(dateKey, asfDeviceStatusKey, getPreviousDeviceControllerEventSql());
    }

    /**
     * queryForObject throws EmptyResultDataAccessException when no row comes back; that is turned
     * into null, so callers get null when no earlier event exists.
     */
    private FactDeviceControllerEvent getSingleFactDeviceControllerEvent(Integer dateKey,
            Long asfDeviceControllerStatusKey, String sql) {
        SqlParameterSource namedParameters =
                new MapSqlParameterSource("dateKey", dateKey).addValue("asfDeviceControllerStatusKey",
                        asfDeviceControllerStatusKey);
        try {
            return singleResultNamedJdbcTemplate.queryForObject(sql, namedParameters, rowMapper);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * The lock lets one thread at a time check, build and store the cached text; vendor settings
     * are initialised before the first build, and later calls just return the cached string.
     */
    private String getPreviousDeviceControllerEventSql() {
        synchronized (databaseLimitUtil) {
            if (SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE != null) {
                return SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE;
            }
            super.initDatabaseVendorSpecificSettings(databaseLimitUtil);
            StringBuilder builder = new StringBuilder();
            buildDatabaseSpecificPreviousDeviceControllerEventSql(builder);
            SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE = builder.toString();
            return SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE;
        }
    }

    /**
     * Wraps a limited inner query in a derived table named dummy. Each vendor's limit sits where
     * its dialect takes it: MSSQL right after SELECT, Postgres and H2 after ORDER BY, Oracle as a
     * WHERE on the outer table so it cuts rows only after the inner ordering. The inner query
     * keeps events of the status key dated strictly before dateKey, newest event_timestamp first,
     * so the one row left is the latest earlier event.
     */
    private void buildDatabaseSpecificPreviousDeviceControllerEventSql(StringBuilder sqlBuilder) {
        sqlBuilder.append("SELECT * FROM (");
        sqlBuilder.append("  SELECT ");
        sqlBuilder.append("  " + getDatabaseSpecificRowLimit(databaseLimitUtil, "mssql", 1)); // For MSSQL
        sqlBuilder.append("  * ");
        sqlBuilder.append("  FROM ").append(getTableName());
        sqlBuilder.append("  WHERE ").append(ASF_DEVICE_CONTROLLER_STATUS_KEY).append(" = :asfDeviceControllerStatusKey");
        sqlBuilder.append("  AND ").append(DATE_KEY).append(" < :dateKey ");
        sqlBuilder.append("  ORDER BY ").append(EVENT_TIMESTAMP).append(" DESC ");
        sqlBuilder.append("  " + getDatabaseSpecificRowLimit(databaseLimitUtil, "postgres", 1)); // FOR POSTGRES
        sqlBuilder.append("  " + getDatabaseSpecificRowLimit(databaseLimitUtil, "h2", 1)); // FOR H2
        sqlBuilder.append(") dummy");
        if (databaseLimitUtil.isOracle()) {
            // For Oracle
            sqlBuilder.append(" WHERE " + getDatabaseSpecificRowLimit(databaseLimitUtil, "oracle", 1));
        }
    }

    /**
     * Built once; it has no date filter, so it spans every event of the status key.
     */
    private String getSelectMinDateForDeviceController() {
        if (SELECT_MIN_DATEKEY_FOR_DEVICE_EVENTS == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT MIN(").append(DATE_KEY).append(")");
            builder.append(" FROM " + getTableName());
            builder.append(" WHERE ").append(ASF_DEVICE_CONTROLLER_STATUS_KEY).append(" = :asfDeviceControllerStatusKey");
            SELECT_MIN_DATEKEY_FOR_DEVICE_EVENTS = builder.toString();
        }
        return SELECT_MIN_DATEKEY_FOR_DEVICE_EVENTS;
    }

    public Integer getDateKeyForFirstEvent(Long asfDeviceControllerStatusKey) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());
        SqlParameterSource namedParameters =
                new MapSqlParameterSource("asfDeviceControllerStatusKey", asfDeviceControllerStatusKey);
        // MIN over no rows yields NULL, so a status key with no events gives null here rather than
        // an exception.
        return namedParameterJdbcTemplate.queryForObject(getSelectMinDateForDeviceController(), namedParameters,
                        Integer.class);
    }
}
