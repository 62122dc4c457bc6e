/*
 * Reads and describes device event facts stored in fact_device_events, one row per device status
 * change with date, time, timestamp and the agent, branch, unit, device, event type and status
 * keys. Table and column metadata plus an insert parameter mapping are handed to EventBaseDAO.
 * Three queries are added, each filtered by an asf_device_status_key: all events of one day in
 * time order, the single latest event before a given day, and the earliest date_key holding any
 * event. Their SQL strings are built on first use and kept in static fields shared by every
 * instance.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceEvent;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;
import com.raltarel.qp.stat.util.DatabaseLimitUtil;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * Spring repository for FactDeviceEvent rows, built on the generic event DAO and its DataSource.
 */
@Repository
public class FactDeviceEventDAO extends EventBaseDAO<FactDeviceEvent> {

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Lists the ten persisted columns; setParametersForInsert keys its map with these same
     * constants, so a new column has to be added in both places.
     */
    @Override
    protected String[] getColumns() {
        return new String[] { DATE_KEY, TIME_KEY, TIME_SECONDS, EVENT_TIMESTAMP, AGENT_KEY, BRANCH_KEY,
                UNIT_KEY, DEVICE_KEY, DEVICE_EVENT_TYPE_KEY, ASF_DEVICE_STATUS_KEY };
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[] { DATE_KEY, DEVICE_KEY };
    }

    protected final String TABLE_NAME = "fact_device_events";
    public final static String DATE_KEY = "date_key";
    public final static String TIME_KEY = "time_key";
    public final static String TIME_SECONDS = "time_seconds";

    public final static String EVENT_TIMESTAMP = "event_timestamp";
    public final static String AGENT_KEY = "agent_key";
    public final static String BRANCH_KEY = "branch_key";
    public final static String UNIT_KEY = "unit_key";
    public final static String DEVICE_KEY = "device_key";
    public final static String DEVICE_EVENT_TYPE_KEY = "device_event_type_key";
    public final static String ASF_DEVICE_STATUS_KEY = "asf_device_status_key";

    /**
     * Lazily built SQL texts, static and so shared across instances; a null value means the string
     * has not been built yet.
     */
    private static String SELECT_DEVICE_EVENT_PER_DAY_JDBC;
    private static String SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE;
    private static String SELECT_MIN_DATEKEY_FOR_DEVICE_EVENTS;

    /**
     * Field-injected, so it is still null while the constructor runs; the previous-event SQL
     * builder reads vendor information from it and also locks on it.
     */
    @Autowired
    private DatabaseLimitUtil databaseLimitUtil;

    /**
     * Passes the entity class to the base DAO, then builds the one-row template, which needs the
     * base class's DataSource to be set already.
     */
    @Autowired
    public FactDeviceEventDAO(DataSource dataSource) {
        super(dataSource, FactDeviceEvent.class);
        initJdbcTemplate();
    }

    /**
     * Initializes a template that fetches and returns at most one row, used for single-result queries.
     */
    protected void initJdbcTemplate() {
        JdbcTemplate jdbcTemplate = createJdbcTemplate(getDataSource());
        jdbcTemplate.setFetchSize(1);
        jdbcTemplate.setMaxRows(1);
        this.singleResultNamedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    /**
     * Used only by getSingleFactDeviceEvent; the template limits every result to one fetched and
     * returned row.
     */
    NamedParameterJdbcTemplate singleResultNamedJdbcTemplate;

    /**
     * The second argument turns on the full-population check, so every FactDeviceEvent property
     * must have a column in the SELECT * result or mapping throws.
     */
    private RowMapper<FactDeviceEvent> rowMapper = new BeanPropertyRowMapper<FactDeviceEvent>(FactDeviceEvent.class,
            true);

    /**
     * Copies each entity field into the map under its column name, giving one entry per name
     * returned by getColumns.
     */
    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, FactDeviceEvent facts) {

        parameters.put(DATE_KEY, facts.getDateKey());
        parameters.put(TIME_KEY, facts.getTimeKey());
        parameters.put(TIME_SECONDS, facts.getTimeSeconds());
        parameters.put(EVENT_TIMESTAMP, facts.getEventTimestamp());

        parameters.put(AGENT_KEY, facts.getAgentKey());
        parameters.put(BRANCH_KEY, facts.getBranchKey());
        parameters.put(UNIT_KEY, facts.getUnitKey());
        parameters.put(DEVICE_KEY, facts.getDeviceKey());
        parameters.put(DEVICE_EVENT_TYPE_KEY, facts.getDeviceEventTypeKey());
        parameters.put(ASF_DEVICE_STATUS_KEY, facts.getAsfDeviceStatusKey());

    }

    /**
     * Events come back ordered by time_key and then time_seconds, so callers get them in the order
     * they happened within the day.
     */
    private String getSelectDeviceEventPerDayJdbc() {
        if (SELECT_DEVICE_EVENT_PER_DAY_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * ");
            sb.append(" FROM ").append(TABLE_NAME);
            sb.append(" WHERE ").append(DATE_KEY).append(" = :dateKey");
            sb.append(" AND ").append(ASF_DEVICE_STATUS_KEY).append(" = :asfDeviceStatusKey");
            sb.append(" ORDER BY time_key, time_seconds ");

            SELECT_DEVICE_EVENT_PER_DAY_JDBC = sb.toString();
        }
        return SELECT_DEVICE_EVENT_PER_DAY_JDBC;
    }

    /**
     * Returns every event of the given day for one status key, or an empty list when there are
     * none.
     */
    public List<FactDeviceEvent> findDeviceEvents(Integer date, Long asfDeviceStatusKey) {
        return selectDeviceEvents(date, asfDeviceStatusKey, getSelectDeviceEventPerDayJdbc());
    }

    /**
     * A plain template with no row limit is used here, unlike the single-result one, so the whole
     * day is returned.
     */
    private List<FactDeviceEvent> selectDeviceEvents(Integer date, Long asfDeviceStatusKey, String sql) {
        NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

        SqlParameterSource namedParameters = new MapSqlParameterSource("dateKey", date).addValue("asfDeviceStatusKey",
                asfDeviceStatusKey);
        return namedJdbcTemplate.query(sql, namedParameters, rowMapper);
    }

    /**
     * Finds the latest event by event_timestamp on any day before the given one; for example, with
     * events on date keys 5 and 6 and a date of 7, the newest event from day 6 is returned, and
     * the date-7 events are ignored.
     */
    public FactDeviceEvent getPreviousDeviceEvent(Integer date, Long asfDeviceStatusKey) {
        String sql = getPreviousDeviceEventSql();

        return getSingleFactDeviceEvent(date, asfDeviceStatusKey, sql);
    }

    /**
     * Returns null instead of throwing when no earlier event exists for the status key.
     */
    private FactDeviceEvent getSingleFactDeviceEvent(Integer date, Long asfDeviceStatusKey, String sql) {
        SqlParameterSource namedParameters = new MapSqlParameterSource("dateKey", date).addValue("asfDeviceStatusKey",
                asfDeviceStatusKey);
        try {
            return singleResultNamedJdbcTemplate.queryForObject(sql, namedParameters, rowMapper);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Holds the lock on databaseLimitUtil so the vendor settings are initialized and the string is
     * built only once, even when first calls come in on several threads.
     */
    private String getPreviousDeviceEventSql() {
        synchronized (databaseLimitUtil) {
            if (SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE != null) {
                return SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE;
            }
            // Vendor settings are set up before any row-limit fragment is requested below.
            super.initDatabaseVendorSpecificSettings(databaseLimitUtil);
            StringBuilder sb = new StringBuilder();
            buildDatabaseSpecificPreviousDeviceEventSql(sb);
            SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE = sb.toString();
            return SELECT_PREVIOUS_DEVICE_EVENT_BEFORE_DATE;
        }
    }

    /**
     * Asks for a one-row limit in three places, each tagged with a vendor name: before the column
     * list, after the ORDER BY, and, for Oracle only, in an outer WHERE clause.
     */
    private void buildDatabaseSpecificPreviousDeviceEventSql(StringBuilder sb) {
        sb.append("SELECT * FROM (");
        sb.append("  SELECT ");
        sb.append("  " + getDatabaseSpecificRowLimit(databaseLimitUtil, "mssql", 1));
        sb.append("  * ");
        sb.append("  FROM ").append(getTableName());
        sb.append("  WHERE ").append(ASF_DEVICE_STATUS_KEY).append(" = :asfDeviceStatusKey");
        sb.append("  AND ").append(DATE_KEY).append(" < :dateKey");
        sb.append("  ORDER BY ").append(EVENT_TIMESTAMP).append(" DESC ");
        sb.append("  " + getDatabaseSpecificRowLimit(databaseLimitUtil, "postgres", 1));
        sb.append("  " + getDatabaseSpecificRowLimit(databaseLimitUtil, "h2", 1));
        // The derived table is given an alias, which some databases require for a subquery in
        // FROM.
        sb.append(") dummy");
        // The Oracle limit is applied outside the subquery, after the rows have been ordered
        // inside it.
        if (databaseLimitUtil.isOracle())
            sb.append(" WHERE ").append(getDatabaseSpecificRowLimit(databaseLimitUtil, "oracle", 1));
    }

    /**
     * Builds the MIN(date_key) query for one status key; the cached string is shared by all
     * instances.
     */
    private String getSelectMinDateForDevice() {
        if (SELECT_MIN_DATEKEY_FOR_DEVICE_EVENTS == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT MIN(").append(DATE_KEY).append(")");
            sb.append(" FROM " + getTableName());
            sb.append(" WHERE ").append(ASF_DEVICE_STATUS_KEY).append(" = :asfDeviceStatusKey");
            SELECT_MIN_DATEKEY_FOR_DEVICE_EVENTS = sb.toString();
        }
        return SELECT_MIN_DATEKEY_FOR_DEVICE_EVENTS;
    }

    /**
     * An aggregate always yields one row, so when the status key has no events the result is null
     * rather than an exception.
     */
    public Integer getDateKeyForFirstEvent(Long asfDeviceStatusKey) {
        NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());
        SqlParameterSource namedParameters = new MapSqlParameterSource("asfDeviceStatusKey", asfDeviceStatusKey);
        return jdbcTemplate.queryForObject(getSelectMinDateForDevice(), namedParameters, Integer.class);
    }

}
