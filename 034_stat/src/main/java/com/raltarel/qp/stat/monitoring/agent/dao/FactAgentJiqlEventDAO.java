/*
 * Stores and queries fact_agent_jiql_event rows, extending EventBaseDAO with lookups keyed by
 * asf_agent_status_key: one day's events ordered by time_key and time_seconds, the earliest
 * date_key, and the newest event with a jiql_event_type_key before a given day. Query strings are
 * assembled on first use into static fields, so the first build serves every instance. The
 * previous-event query depends on vendor-specific row limits from the injected DatabaseLimitUtil
 * and runs through a one-row template. The list and MIN queries create a new
 * NamedParameterJdbcTemplate on each call.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentJiqlEvent;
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

@Repository
public class FactAgentJiqlEventDAO extends EventBaseDAO<FactAgentJiqlEvent> {
    public static final String ASF_AGENT_STATUS_KEY = "asf_agent_status_key";
    /**
     * Null until first use; because they are static, each text is shared by all instances once it
     * is built.
     */
    private static String SELECT_JIQL_EVENT_PER_DAY_JDBC;
    private static String SELECT_MIN_DATEKEY_FOR_AGENT_EVENTS;
    private static String SELECT_PREVIOUS_JIQL_EVENT_BEFORE_DATE;
    NamedParameterJdbcTemplate singleResultNamedJdbcTemplate;

    /**
     * Built with checkFullyPopulated set, so mapping throws if a row lacks a column for any
     * FactAgentJiqlEvent property.
     */
    private RowMapper<FactAgentJiqlEvent> rowMapper = new BeanPropertyRowMapper<>(FactAgentJiqlEvent.class, true);

    @Autowired
    private DatabaseLimitUtil databaseLimitUtil;

    @Autowired
    public FactAgentJiqlEventDAO(DataSource dataSource) {
        super(dataSource, FactAgentJiqlEvent.class);
        // The one-row template needs only the DataSource, which super has already stored;
        // databaseLimitUtil has not been injected yet at this point.
        initJdbcTemplate();
    }

    protected void initJdbcTemplate() {
        JdbcTemplate jdbcTemplate = createJdbcTemplate(getDataSource());
        // Fetch size 1 hints to the driver to fetch one row per round trip, and with max rows 1
        // nothing past the first row is returned.
        jdbcTemplate.setFetchSize(1);
        jdbcTemplate.setMaxRows(1);
        singleResultNamedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Override
    protected String getTableName() {
        return "fact_agent_jiql_event";
    }

    /**
     * The insert columns cover the day and second of day (date_key, time_key, time_seconds) plus
     * event_timestamp. getPreviousJiqlEvent orders by event_timestamp, while the per-day query
     * orders by time_key and time_seconds.
     */
    @Override
    protected String[] getColumns() {
        return new String[] {
                "agent_key",                // 1
                "date_key",                 // 2
                "jiql_event_type_key",      // 3
                "time_key",                 // 4
                "time_seconds",             // 5
                "event_timestamp",          // 6
                "asf_agent_status_key"      // 7
        };
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[]{
                "date_key",
                "asf_agent_status_key"
        };
    }

    /**
     * The keys repeat the seven names in getColumns, and each value is read unchanged from the
     * entity's getter.
     */
    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, FactAgentJiqlEvent entity) {
        parameters.put("agent_key", entity.getAgentKey());
        parameters.put("date_key", entity.getDateKey());
        parameters.put("jiql_event_type_key", entity.getJiqlEventTypeKey());
        parameters.put("time_key", entity.getTimeKey());
        parameters.put("time_seconds", entity.getTimeSeconds());
        parameters.put("event_timestamp", entity.getEventTimestamp());
        parameters.put("asf_agent_status_key", entity.getAsfAgentStatusKey());
    }

    @Override
    public String getOrderString() {
        return "time_key, time_seconds";
    }

    /**
     * Not synchronized: racing threads may each build this string, but they produce identical
     * text, so the stored value is the same whichever write lands last.
     */
    private String getSelectJiqlEventPerDayJdbc() {
        if (SELECT_JIQL_EVENT_PER_DAY_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(getTableName());
            sb.append(" WHERE date_key = :dateKey ");
            sb.append("AND asf_agent_status_key = :asfAgentStatusKey ");
            sb.append("ORDER BY time_key, time_seconds ");
            SELECT_JIQL_EVENT_PER_DAY_JDBC = sb.toString();
        }
        return SELECT_JIQL_EVENT_PER_DAY_JDBC;
    }

    public List<FactAgentJiqlEvent> findJiqlAgentEvents(Integer dateKey, Long asfAgentStatusKey) {
        return selectAgentEvents(dateKey, asfAgentStatusKey, getSelectJiqlEventPerDayJdbc());
    }

    /**
     * SQL passed here may use :dateKey and :asfAgentStatusKey. A new template without row limits
     * is created on each call, so all matching rows come back.
     */
    protected List<FactAgentJiqlEvent> selectAgentEvents(Integer dateKey, Long asfAgentStatusKey, String sql) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());
        SqlParameterSource namedParameters = new MapSqlParameterSource("dateKey", dateKey).addValue("asfAgentStatusKey", asfAgentStatusKey);
        return namedParameterJdbcTemplate.query(sql, namedParameters, rowMapper);
    }

    private String getSelectMinDateForAgent() {
        if (SELECT_MIN_DATEKEY_FOR_AGENT_EVENTS == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT MIN(date_key)");
            builder.append(" FROM " + getTableName());
            builder.append(" WHERE asf_agent_status_key = :asfAgentStatusKey");
            SELECT_MIN_DATEKEY_FOR_AGENT_EVENTS = builder.toString();
        }
        return SELECT_MIN_DATEKEY_FOR_AGENT_EVENTS;
    }

    /**
     * Returns null when the key has no rows, because MIN over nothing is NULL; the aggregate still
     * returns one row, so queryForObject does not throw.
     */
    public Integer getDateKeyForFirstEvent(Long asfAgentStatusKey) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());
        SqlParameterSource namedParameters = new MapSqlParameterSource("asfAgentStatusKey", asfAgentStatusKey);
        return namedParameterJdbcTemplate.queryForObject(getSelectMinDateForAgent(), namedParameters, Integer.class);
    }

    private FactAgentJiqlEvent getSingleFactAgentEvent(Integer dateKey, Long asfAgentStatusKey, String sql) {
        SqlParameterSource namedParameters = new MapSqlParameterSource("dateKey", dateKey).addValue("asfAgentStatusKey", asfAgentStatusKey);
        // Only the no-row case is caught and turned into null; the one-row template keeps several
        // matching rows from causing an error.
        try {
            return singleResultNamedJdbcTemplate.queryForObject(sql, namedParameters, rowMapper);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Example: dateKey 150 and key 7 yield the key-7 row with a non-null jiql_event_type_key, a
     * date_key below 150 and the latest event_timestamp, or null if no such row exists.
     */
    public FactAgentJiqlEvent getPreviousJiqlEvent(Integer dateKey, Long asfAgentStatusKey) {
        return getSingleFactAgentEvent(dateKey, asfAgentStatusKey, getPreviousJiqlEventSql());
    }

    private String getPreviousJiqlEventSql() {
        // The check runs again inside the lock on the injected DatabaseLimitUtil, so the text is
        // built only once while the static field stays set.
        synchronized (databaseLimitUtil) {
            if (SELECT_PREVIOUS_JIQL_EVENT_BEFORE_DATE != null) {
                return SELECT_PREVIOUS_JIQL_EVENT_BEFORE_DATE;
            }
            // Vendor settings are prepared before the builder calls getDatabaseSpecificRowLimit
            // and isOracle.
            super.initDatabaseVendorSpecificSettings(databaseLimitUtil);
            StringBuilder builder = new StringBuilder();
            buildDatabaseSpecificPreviousJiqlEventSql(builder);
            SELECT_PREVIOUS_JIQL_EVENT_BEFORE_DATE = builder.toString();
            return SELECT_PREVIOUS_JIQL_EVENT_BEFORE_DATE;
        }
    }

    /**
     * The SQL Server call comes before the select list, the PostgreSQL and H2 calls follow ORDER
     * BY, and Oracle's goes on the outer query, matching where each dialect limits rows.
     */
    private void buildDatabaseSpecificPreviousJiqlEventSql(StringBuilder sqlBuilder) {// @formatter:off
      sqlBuilder.append("SELECT * FROM (");
      sqlBuilder.append("  SELECT ");
      sqlBuilder.append("  "+getDatabaseSpecificRowLimit(databaseLimitUtil, "mssql", 1));
      sqlBuilder.append("  * ");
      sqlBuilder.append("  FROM ").append(getTableName());
      sqlBuilder.append("  WHERE jiql_event_type_key IS NOT NULL");
      sqlBuilder.append("  AND asf_agent_status_key = :asfAgentStatusKey");
      sqlBuilder.append("  AND date_key < :dateKey");
      // Sorting by descending event_timestamp puts the newest qualifying event first, and that is
      // the row the limit keeps.
      sqlBuilder.append("  ORDER BY ").append("event_timestamp").append(" DESC ");
      sqlBuilder.append("  "+getDatabaseSpecificRowLimit(databaseLimitUtil, "postgres", 1));
      sqlBuilder.append("  "+getDatabaseSpecificRowLimit(databaseLimitUtil, "h2", 1));
      // PostgreSQL and SQL Server require an alias on a derived table.
      sqlBuilder.append(") dummy");
      // Only for Oracle is the outer query filtered, so the limit applies after the inner sort.
      if(databaseLimitUtil.isOracle()){
        sqlBuilder.append(" WHERE ").append(getDatabaseSpecificRowLimit(databaseLimitUtil, "oracle", 1));
      }
    }// @formatter:on
}
