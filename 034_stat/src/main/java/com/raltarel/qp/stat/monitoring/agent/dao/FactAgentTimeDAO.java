/*
 * Reads and writes rows of the psf_agent_times table. Each row is keyed by an agent status key and
 * a date key, holds connect and disconnect durations and disconnect counts for a daemon side and a
 * jiql side, and has a no_data flag. Each public method builds a NamedParameterJdbcTemplate over
 * the injected DataSource, binds named parameters and runs SQL text that a private getter builds
 * once and caches in a static field. The no_data flag splits the reads: some keep only rows with
 * no_data = 0, their AllowEmptyRows or IncludeDummyData twins also see the placeholder rows, and
 * both partial updates reset no_data to 0.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentTime;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class FactAgentTimeDAO {

    /**
     * Holds the same text as the column name that the status-key WHERE clauses filter on.
     */
    public static final String ASF_AGENT_STATUS_KEY = "asf_agent_status_key";

    private DataSource dataSource;
    /**
     * These SQL caches are static, so every instance shares them; each stays null until its getter
     * first runs and then keeps the built string for the life of the class.
     */
    private static String INSERT_AGENT_TIME_JDBC;
    private static String UPDATE_AGENT_TIME_JIQL;
    private static String UPDATE_AGENT_TIME_DAEMON;
    private static String SELECT_AGENT_EVENT_FOR_DAY_JDBC;
    private static String SELECT_AGENT_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC;
    private static String SELECT_MAX_DATE_KEY_FOR_AGENT;
    private static String SELECT_MAX_DATE_KEY_FOR_AGENT_ALLOW_EMPTY_ROWS;
    private static String UPDATE_AGENT_KEY_FOR_NO_DATA_ENTRIES;

    /**
     * Setter injection; every query method wraps this field in a new template, so it must be set
     * before any of them runs.
     */
    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Each fragment ends in a space so the appended pieces stay separate tokens; the no_data = 0
     * filter skips placeholder rows.
     */
    private String getSelectAgentTimeForDayJdbc() {
        if (SELECT_AGENT_EVENT_FOR_DAY_JDBC == null) {
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT * ");
            sb.append("FROM psf_agent_times ");
            sb.append("WHERE asf_agent_status_key = :asfAgentStatusKey ");
            sb.append("AND date_key = :dateKey ");
            sb.append("AND no_data = 0 ");

            SELECT_AGENT_EVENT_FOR_DAY_JDBC = sb.toString();
        }
        return SELECT_AGENT_EVENT_FOR_DAY_JDBC;
    }

    /**
     * Returns the first matching row with data for the given day and status key, or null when
     * there is none; if several rows match, the shown code sets no order, so which one comes back
     * is not fixed.
     */
    public FactAgentTime getAgentTimeByDayAndAsfAgentStatusKey(Integer dateKey, Long asfAgentStatusKey) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        //@formatter:off
        SqlParameterSource namedParameters = new MapSqlParameterSource("dateKey", dateKey)
                .addValue("asfAgentStatusKey", asfAgentStatusKey);

        // The true flag makes the mapper check that every bean property was filled, so a
        // FactAgentTime property with no matching column fails the call; underscored columns such
        // as date_key map to camel-case properties such as dateKey.
        RowMapper<FactAgentTime> rowMapper = new BeanPropertyRowMapper<FactAgentTime>(FactAgentTime.class, true);

        // query returns an empty list rather than throwing when nothing matches, which is why the
        // emptiness check below decides between a row and null.
        List<FactAgentTime> result = namedParameterJdbcTemplate.query(getSelectAgentTimeForDayJdbc(), namedParameters, rowMapper);
        //@formatter:on

        if (!result.isEmpty()) {
            return result.get(0);
        } else return null;
    }

    /**
     * Same select as getSelectAgentTimeForDayJdbc but without the no_data filter, so placeholder
     * rows with no_data = 1 also match.
     */
    private String getSelectAgentTimeForDayAllowEmptyRowsJdbc() {
        if (SELECT_AGENT_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC == null) {
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT * ");
            sb.append("FROM psf_agent_times ");
            sb.append("WHERE asf_agent_status_key = :asfAgentStatusKey ");
            sb.append("AND date_key = :dateKey ");

            SELECT_AGENT_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC = sb.toString();
        }
        return SELECT_AGENT_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC;
    }

    /**
     * Same lookup as getAgentTimeByDayAndAsfAgentStatusKey except that it can also return a
     * placeholder row, so a non-null result means some row exists for that key and day, with or
     * without data.
     */
    public FactAgentTime getAgentTimeByDayAndAsfAgentStatusKeyAllowEmptyRows(Integer dateKey, Long asfAgentStatusKey) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        //@formatter:off
        SqlParameterSource namedParameters = new MapSqlParameterSource("dateKey", dateKey)
                .addValue("asfAgentStatusKey", asfAgentStatusKey);

        RowMapper<FactAgentTime> rowMapper = new BeanPropertyRowMapper<FactAgentTime>(FactAgentTime.class, true);

        List<FactAgentTime> result = namedParameterJdbcTemplate.query(getSelectAgentTimeForDayAllowEmptyRowsJdbc(), namedParameters, rowMapper);
        //@formatter:on

        if (!result.isEmpty()) {
            return result.get(0);
        } else return null;
    }

    /**
     * Lists ten columns; id is left out so the database assigns it and insert can read it back.
     */
    private String getInsertAgentStatusJdbc() {
        if (INSERT_AGENT_TIME_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            // @formatter:off
            sb.append("INSERT INTO psf_agent_times (");
            sb.append("agent_key, ");
            sb.append("asf_agent_status_key, ");
            sb.append("date_key, ");
            sb.append("daemon_connect_duration, ");
            sb.append("daemon_disconnect_duration, ");
            sb.append("daemon_num_disconnects, ");
            sb.append("jiql_connect_duration, ");
            sb.append("jiql_disconnect_duration, ");
            sb.append("jiql_num_disconnects, ");
            sb.append("no_data ");
            sb.append(" ) VALUES ( ");
            sb.append(":agentKey, ");
            sb.append(":asfAgentStatusKey, ");
            sb.append(":dateKey, ");
            sb.append(":daemonConnectDuration, ");
            sb.append(":daemonDisconnectDuration, ");
            sb.append(":daemonNumDisconnects, ");
            sb.append(":jiqlConnectDuration, ");
            sb.append(":jiqlDisconnectDuration, ");
            sb.append(":jiqlNumDisconnects, ");
            sb.append(":noData ");
            sb.append(")");
            // @formatter:on
            INSERT_AGENT_TIME_JDBC = sb.toString();
        }
        return INSERT_AGENT_TIME_JDBC;
    }

    /**
     * Binds every field of the bean by its property name, runs the insert, then writes the
     * generated id onto the same object and returns it.
     */
    public FactAgentTime insert(FactAgentTime factAgentTime) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        // columnNames tells the driver to report the generated id column, which lands in keyHolder
        // after the update.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        final String[] columnNames = { "id" };

        //@formatter:off
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("agentKey", factAgentTime.getAgentKey())
                    .addValue("asfAgentStatusKey", factAgentTime.getAsfAgentStatusKey())
                    .addValue("dateKey", factAgentTime.getDateKey())
                    .addValue("daemonConnectDuration", factAgentTime.getDaemonConnectDuration())
                    .addValue("daemonDisconnectDuration", factAgentTime.getDaemonDisconnectDuration())
                    .addValue("daemonNumDisconnects", factAgentTime.getDaemonNumDisconnects())
                    .addValue("jiqlConnectDuration", factAgentTime.getJiqlConnectDuration())
                    .addValue("jiqlDisconnectDuration", factAgentTime.getJiqlDisconnectDuration())
                    .addValue("jiqlNumDisconnects", factAgentTime.getJiqlNumDisconnects())
                    .addValue("noData", factAgentTime.getNoData());

            namedParameterJdbcTemplate.update(getInsertAgentStatusJdbc(), namedParameters, keyHolder, columnNames);

        // getKey yields null if the driver reports no key, and longValue would then throw
        // NullPointerException; it also throws if more than one key comes back.
        Number key = keyHolder.getKey();
        factAgentTime.setId(key.longValue());
        // @formatter:on
        return factAgentTime;
    }

    /**
     * Overwrites only the three jiql columns and sets no_data to 0, so a placeholder row becomes a
     * data row; the lower-case placeholder names must match the keys bound in updateJiqlFields
     * exactly.
     */
    private String getUpdateAgentTimeForJiql() {
        if (UPDATE_AGENT_TIME_JIQL == null) {
            StringBuilder sb = new StringBuilder();

            sb.append("UPDATE " + "psf_agent_times SET ");
            sb.append("jiql_connect_duration=:jiqlconnectduration, ");
            sb.append("jiql_disconnect_duration=:jiqldisconnectduration, ");
            sb.append("jiql_num_disconnects=:jiqlnumdisconnects, ");
            sb.append("no_data=0 ");
            sb.append("WHERE asf_agent_status_key=:asfAgentStatusKey ");
            sb.append("AND date_key=:dateKey");
            UPDATE_AGENT_TIME_JIQL = sb.toString();
        }
        return UPDATE_AGENT_TIME_JIQL;
    }

    /**
     * Daemon counterpart of getUpdateAgentTimeForJiql: it writes the three daemon columns and also
     * clears no_data.
     */
    private String getUpdateAgentTimeForDaemon() {
        if (UPDATE_AGENT_TIME_DAEMON == null) {
            StringBuilder sb = new StringBuilder();

            sb.append("UPDATE " + "psf_agent_times SET ");
            sb.append("daemon_connect_duration=:daemonconnectduration, ");
            sb.append("daemon_disconnect_duration=:daemondisconnectduration, ");
            sb.append("daemon_num_disconnects=:daemonnumdisconnects, ");
            sb.append("no_data=0 ");
            sb.append("WHERE asf_agent_status_key =:asfAgentStatusKey ");
            sb.append("AND date_key=:dateKey");

            UPDATE_AGENT_TIME_DAEMON = sb.toString();
        }
        return UPDATE_AGENT_TIME_DAEMON;
    }

    /**
     * Matches on status key and date key only; agent_key and the daemon columns keep their stored
     * values. With no matching row, zero rows change and nothing is inserted, and the update count
     * is not returned.
     */
    public void updateJiqlFields(FactAgentTime factAgentTime) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        //@formatter:off
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("jiqlconnectduration", factAgentTime.getJiqlConnectDuration())
                .addValue("jiqldisconnectduration", factAgentTime.getJiqlDisconnectDuration())
                .addValue("jiqlnumdisconnects", factAgentTime.getJiqlNumDisconnects())
                .addValue("asfAgentStatusKey", factAgentTime.getAsfAgentStatusKey())
                .addValue("dateKey", factAgentTime.getDateKey());
        //@formatter:on

        namedParameterJdbcTemplate.update(getUpdateAgentTimeForJiql(), namedParameters);
    }

    /**
     * Same pattern as updateJiqlFields, but it writes the daemon values and leaves the jiql
     * columns alone.
     */
    public void updateDaemonFields(FactAgentTime factAgentTime) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        //@formatter:off
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("daemonconnectduration", factAgentTime.getDaemonConnectDuration())
                .addValue("daemondisconnectduration", factAgentTime.getDaemonDisconnectDuration())
                .addValue("daemonnumdisconnects", factAgentTime.getDaemonNumDisconnects())
                .addValue("asfAgentStatusKey", factAgentTime.getAsfAgentStatusKey())
                .addValue("dateKey", factAgentTime.getDateKey());
        //@formatter:on

        namedParameterJdbcTemplate.update(getUpdateAgentTimeForDaemon(), namedParameters);
    }

    /**
     * Takes the largest date key among the status key's rows that carry data.
     */
    private String getSelectMaxDateKeyForAgentJdbc() {
        if (SELECT_MAX_DATE_KEY_FOR_AGENT == null) {
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT max(date_key) ");
            sb.append("FROM psf_agent_times ");
            sb.append("WHERE asf_agent_status_key = :asfAgentStatusKey ");
            sb.append("AND no_data = 0 ");

            SELECT_MAX_DATE_KEY_FOR_AGENT = sb.toString();
        }
        return SELECT_MAX_DATE_KEY_FOR_AGENT;
    }

    /**
     * max over no rows yields one row holding SQL NULL, so queryForObject returns null instead of
     * throwing. Example: rows with date keys 5 (no_data = 0) and 7 (no_data = 1) give 5 here and 7
     * from getMaxDateKeyForAsfAgentStatusIncludeDummyData.
     */
    public Integer getMaxDateKeyForAsfAgentStatus(Long asfAgentStatus) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        
        SqlParameterSource namedParameters = new MapSqlParameterSource("asfAgentStatusKey", asfAgentStatus);

        return namedParameterJdbcTemplate.queryForObject(getSelectMaxDateKeyForAgentJdbc(), namedParameters, Integer.class);
    }
    
    /**
     * Same aggregate as getSelectMaxDateKeyForAgentJdbc without the no_data filter.
     */
    private String getSelectMaxDateKeyForAgentIncludeEmptyRowsJdbc() {
        if (SELECT_MAX_DATE_KEY_FOR_AGENT_ALLOW_EMPTY_ROWS == null) {
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT max(date_key) ");
            sb.append("FROM psf_agent_times ");
            sb.append("WHERE asf_agent_status_key = :asfAgentStatusKey ");

            SELECT_MAX_DATE_KEY_FOR_AGENT_ALLOW_EMPTY_ROWS = sb.toString();
        }
        return SELECT_MAX_DATE_KEY_FOR_AGENT_ALLOW_EMPTY_ROWS;
    }
    
    /**
     * Like getMaxDateKeyForAsfAgentStatus but counts placeholder rows too, so its result is never
     * smaller than that method's for the same key.
     */
    public Integer getMaxDateKeyForAsfAgentStatusIncludeDummyData(Long asfAgentStatus) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        
        SqlParameterSource namedParameters = new MapSqlParameterSource("asfAgentStatusKey", asfAgentStatus);

        return namedParameterJdbcTemplate.queryForObject(getSelectMaxDateKeyForAgentIncludeEmptyRowsJdbc(), namedParameters, Integer.class);
    }
    
    /**
     * Moves only placeholder rows (no_data = 1) from the old agent key to the new one; rows with
     * data keep their old agent_key.
     */
    private String getUpdateAgentKeyForNoDataEntries() {
        if (UPDATE_AGENT_KEY_FOR_NO_DATA_ENTRIES == null) {
            StringBuilder sb = new StringBuilder();

            sb.append("UPDATE " + "psf_agent_times SET ");
            sb.append("agent_key=:newAgentKey ");
            sb.append("WHERE agent_key=:oldAgentKey ");
            sb.append("AND no_data = 1 ");
            UPDATE_AGENT_KEY_FOR_NO_DATA_ENTRIES = sb.toString();
        }
        return UPDATE_AGENT_KEY_FOR_NO_DATA_ENTRIES;
    }

    /**
     * Parameters are bound by name, so their order here need not match the SQL. If no placeholder
     * rows carry the old key, nothing changes.
     */
    public void updateAgentKeyForAgentTimesWithoutData(Long oldAgentId, Long newAgentId) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        
        SqlParameterSource namedParameters = new MapSqlParameterSource()
        .addValue("newAgentKey", newAgentId)
        .addValue("oldAgentKey", oldAgentId);

        namedParameterJdbcTemplate.update(getUpdateAgentKeyForNoDataEntries(), namedParameters);
    }

}
