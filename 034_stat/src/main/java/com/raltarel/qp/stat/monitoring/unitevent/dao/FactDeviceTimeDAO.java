/*
 * Stores and reads per-day device time facts in psf_device_times. Each row holds connect and
 * disconnect durations, a disconnect count and a no_data flag, identified by a date_key and an
 * asf_device_status_key. Rows are inserted with a generated id, updated in place for a date and
 * status key, fetched for one day, and searched for the lowest date_key with no_data = 1 or the
 * highest date_key of any row. Every method opens a new NamedParameterJdbcTemplate on the injected
 * DataSource. The SQL texts are built on first use and cached in static fields.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceTime;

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

/**
 * Standalone repository with no base class; its table and column names are private constants used
 * only here.
 */
@Repository
public class FactDeviceTimeDAO {

    /**
     * Set through setter injection and read by every public method, so it must be present before
     * any query runs.
     */
    private DataSource dataSource;

    /**
     * Static SQL caches; concurrent first calls may each build a string, and both produce the same
     * text.
     */
    private static String INSERT_DEVICE_TIME_JDBC;
    private static String UPDATE_DEVICE_TIME;
    private static String SELECT_MAX_DATE_KEY_FOR_DEVICE_ALLOW_EMPTY_ROWS;
    private static String SELECT_DEVICE_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC;
    private static String SELECT_MIN_DATE_KEY_FOR_DEVICE;

    private final static String TABLE_NAME = "psf_device_times";
    private final static String DATE_KEY = "date_key";

    private final static String DEVICE_KEY = "device_key";
    private final static String BRANCH_KEY = "branch_key";
    private final static String AGENT_KEY = "agent_key";
    private final static String UNIT_KEY = "unit_key";
    private final static String DEVICE_CONNECT_DURATION = "device_connect_duration";
    private final static String DEVICE_DISCONNECT_DURATION = "device_disconnect_duration";
    private final static String DEVICE_NUM_DISCONNECTS = "device_num_disconnects";

    private final static String ASF_DEVICE_STATUS_KEY = "asf_device_status_key";
    /**
     * A flag column; the min-date query only counts rows whose value is 1.
     */
    private final static String NO_DATA = "no_data";

    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Placeholder names here must match the addValue keys in insert, or binding fails at run time.
     */
    private String getInsertDeviceStatusJdbc() {
        if (INSERT_DEVICE_TIME_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ").append(TABLE_NAME).append(" (");
            sb.append(DEVICE_KEY).append(", ");
            sb.append(BRANCH_KEY).append(", ");
            sb.append(AGENT_KEY).append(", ");
            sb.append(UNIT_KEY).append(", ");
            sb.append(DATE_KEY).append(", ");
            sb.append(ASF_DEVICE_STATUS_KEY).append(", ");
            sb.append(NO_DATA).append(", ");
            sb.append(DEVICE_CONNECT_DURATION).append(", ");
            sb.append(DEVICE_DISCONNECT_DURATION).append(", ");
            sb.append(DEVICE_NUM_DISCONNECTS);
            sb.append(" ) VALUES ( ");
            sb.append(":deviceKey, ");
            sb.append(":branchKey, ");
            sb.append(":agentKey, ");
            sb.append(":unitKey, ");
            sb.append(":dateKey, ");
            sb.append(":asfDeviceStatusKey, ");
            sb.append(":noData, ");
            sb.append(":deviceConnectDuration, ");
            sb.append(":deviceDisconnectDuration, ");
            sb.append(":deviceNumDisconnects ");
            sb.append(")");
            INSERT_DEVICE_TIME_JDBC = sb.toString();
        }
        return INSERT_DEVICE_TIME_JDBC;
    }

    /**
     * Inserts all ten columns and writes the database-generated id back onto the passed object,
     * which is then returned.
     */
    public FactDeviceTime insert(FactDeviceTime deviceTime) {
        NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Asks the driver to return the generated value of the id column into keyHolder.
        String[] columnNames = new String[] { "id" };
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("deviceKey", deviceTime.getDeviceKey())
                .addValue("branchKey", deviceTime.getBranchKey())
                .addValue("agentKey", deviceTime.getAgentKey())
                .addValue("unitKey", deviceTime.getUnitKey())
                .addValue("dateKey", deviceTime.getDateKey())
                .addValue("asfDeviceStatusKey", deviceTime.getAsfDeviceStatusKey())
                .addValue("noData", deviceTime.getNoData())
                .addValue("deviceConnectDuration", deviceTime.getDeviceConnectDuration())
                .addValue("deviceDisconnectDuration", deviceTime.getDeviceDisconnectDuration())
                .addValue("deviceNumDisconnects", deviceTime.getDeviceNumDisconnects());

        jdbcTemplate.update(getInsertDeviceStatusJdbc(), namedParameters, keyHolder, columnNames);

        // keyHolder.getKey() expects exactly one generated key, which holds for this single-row
        // insert.
        final Number key = keyHolder.getKey();
        deviceTime.setId(key.longValue());
        return deviceTime;

    }

    /**
     * Updates only no_data and the three measures; the device, branch, agent and unit keys are
     * left as inserted.
     */
    private String getUpdateDeviceTime() {
        if (UPDATE_DEVICE_TIME == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
            sb.append(NO_DATA).append("=:noData, ");
            sb.append(DEVICE_CONNECT_DURATION).append("=:deviceConnectDuration, ");
            sb.append(DEVICE_DISCONNECT_DURATION).append("=:deviceDisconnectDuration, ");
            sb.append(DEVICE_NUM_DISCONNECTS).append("=:deviceNumDisconnects ");
            sb.append(" WHERE ").append(DATE_KEY).append("=:dateKey AND ").append(ASF_DEVICE_STATUS_KEY).append("=:asfDeviceStatusKey");
            UPDATE_DEVICE_TIME = sb.toString();
        }
        return UPDATE_DEVICE_TIME;
    }

    /**
     * Updates every row that matches the entity's date key and status key; when none matches, no
     * row changes and no error is raised.
     */
    public void updateDeviceFields(FactDeviceTime deviceTime) {
        NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("noData", deviceTime.getNoData())
                .addValue("deviceConnectDuration", deviceTime.getDeviceConnectDuration())
                .addValue("deviceDisconnectDuration", deviceTime.getDeviceDisconnectDuration())
                .addValue("deviceNumDisconnects", deviceTime.getDeviceNumDisconnects())
                .addValue("asfDeviceStatusKey", deviceTime.getAsfDeviceStatusKey())
                .addValue("dateKey", deviceTime.getDateKey());
        jdbcTemplate.update(getUpdateDeviceTime(), namedParameters);

    }

    /**
     * Lowest date_key among this status key's rows flagged no_data = 1.
     */
    private String getSelectMinDateKeyForDeviceJdbc() {
        if (SELECT_MIN_DATE_KEY_FOR_DEVICE == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT min(").append(DATE_KEY).append(") ");
            sb.append(" FROM ").append(TABLE_NAME);
            sb.append(" WHERE ").append(ASF_DEVICE_STATUS_KEY).append(" = :asfDeviceStatusKey");
            sb.append(" AND no_data = 1 ");
            SELECT_MIN_DATE_KEY_FOR_DEVICE = sb.toString();
        }
        return SELECT_MIN_DATE_KEY_FOR_DEVICE;
    }

    /**
     * With rows on date keys 5, 7 and 9 whose no_data values are 0, 1 and 1, this returns 7; it
     * returns null when no flagged row exists.
     */
    public Integer getMinDateKeyForDeviceCurrentStatus(Long asfDeviceStatusKey) {
        NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        SqlParameterSource namedParameters = new MapSqlParameterSource("asfDeviceStatusKey", asfDeviceStatusKey);
        return jdbcTemplate.queryForObject(getSelectMinDateKeyForDeviceJdbc(), namedParameters, Integer.class);
    }

    /**
     * Uses a list query instead of queryForObject, so a missing row returns null and duplicates do
     * not throw; with no ORDER BY, the row taken from duplicates is not fixed.
     */
    public FactDeviceTime getDeviceTimeByDayAndAsfDeviceStatusKeyAllowEmptyRows(Integer date, Long asfDeviceStatusKey) {

        NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        SqlParameterSource namedParameters = new MapSqlParameterSource("dateKey", date).addValue("asfDeviceStatusKey", asfDeviceStatusKey);
        // The true flag turns on the full-population check, so every FactDeviceTime property must
        // map to a column of SELECT *.
        RowMapper<FactDeviceTime> rowMapper = new BeanPropertyRowMapper<FactDeviceTime>(FactDeviceTime.class, true);

        List<FactDeviceTime> result = jdbcTemplate.query(getSelectDeviceTimeForDayAllowEmptyRowsJdbc(), namedParameters, rowMapper);
        if (!result.isEmpty())
            return result.get(0);

        return null;
    }

    /**
     * No no_data filter is applied, so rows of any no_data value for the day are returned.
     */
    private String getSelectDeviceTimeForDayAllowEmptyRowsJdbc() {
        if (SELECT_DEVICE_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT *");
            sb.append(" FROM ").append(TABLE_NAME);
            sb.append(" WHERE ").append(DATE_KEY).append(" = :dateKey ");
            sb.append(" AND ").append(ASF_DEVICE_STATUS_KEY).append(" = :asfDeviceStatusKey ");
            SELECT_DEVICE_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC = sb.toString();
        }
        return SELECT_DEVICE_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC;
    }

    /**
     * Highest date_key over all of the status key's rows, whatever their no_data value.
     */
    private String getSelectMaxDateKeyForDeviceIncludeEmptyRowsJdbc() {
        if (SELECT_MAX_DATE_KEY_FOR_DEVICE_ALLOW_EMPTY_ROWS == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT max(").append(DATE_KEY).append(") ");
            sb.append(" FROM ").append(TABLE_NAME);
            sb.append(" WHERE ").append(ASF_DEVICE_STATUS_KEY).append(" = :asfDeviceStatusKey ");
            SELECT_MAX_DATE_KEY_FOR_DEVICE_ALLOW_EMPTY_ROWS = sb.toString();
        }
        return SELECT_MAX_DATE_KEY_FOR_DEVICE_ALLOW_EMPTY_ROWS;
    }

    /**
     * For the same rows on date keys 5, 7 and 9, this returns 9 whatever their no_data values; it
     * returns null when the status key has no rows at all.
     */
    public Integer getMaxDateKeyForDeviceCurrentStatusIncludeDummyData(Long asfDeviceStatusKey) {
        NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        SqlParameterSource namedParameters = new MapSqlParameterSource("asfDeviceStatusKey", asfDeviceStatusKey);
        return jdbcTemplate.queryForObject(getSelectMaxDateKeyForDeviceIncludeEmptyRowsJdbc(), namedParameters, Integer.class);
    }
}
