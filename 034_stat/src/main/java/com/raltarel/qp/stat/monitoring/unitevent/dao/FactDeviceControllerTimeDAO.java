/*
 * Stores and reads per-day connect and disconnect figures for a device controller status in the
 * psf_dc_times table. Rows are inserted with a database-generated id, then found and updated by
 * the pair date_key and asf_dc_status_key; two more queries give the earliest date with no_data =
 * 1 and the latest date whatever no_data holds. Each public method wraps the setter-injected
 * DataSource in a new NamedParameterJdbcTemplate, so setDataSource must run before any call. SQL
 * texts are built on first use and kept in static fields shared by all instances.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceControllerTime;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class FactDeviceControllerTimeDAO {

    /**
     * Set only by setDataSource; every public method wraps it in a new template per call.
     */
    private DataSource dataSource;

    /**
     * Lazily built SQL texts; their content depends only on constants, so static caching gives
     * every instance the same strings.
     */
    private static String INSERT_DEVICE_CONTROLLER_TIME_JDBC;

    private static String UPDATE_DEVICE_CONTROLLER_TIME;

    private static String SELECT_MAX_DATE_KEY_FOR_DEVICE_CONTROLLER_ALLOW_EMPTY_ROWS;

    private static String SELECT_DEVICE_CONTROLLER_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC;

    private static String SELECT_MIN_DATE_KEY_FOR_DEVICE_CONTROLLER;
    
    public static final String TABLE_NAME = "psf_dc_times";
    
    private static final String DATE_KEY = "date_key";
    
    private static final String BRANCH_KEY = "branch_key";
    
    private static final String AGENT_KEY = "agent_key";
    
    private static final String DEVICE_CONTROLLER_KEY = "dc_key";
    
    private static final String CONNECT_DURATION = "connect_duration";
    
    private static final String DISCONNECT_DURATION = "disconnect_duration";
    
    private static final String NUM_DISCONNECTS = "num_disconnects";
    
    private static final String ASF_DEVICE_CONTROLLER_STATUS_KEY = "asf_dc_status_key";
    
    /**
     * Flag column: the min-date query matches only rows where it is 1, while the max-date query
     * ignores it.
     */
    private static final String NO_DATA = "no_data";

    /**
     * Built at field initialisation; it holds no state, so one instance serves all queries.
     */
    private RowMapper<FactDeviceControllerTime> rowMapper = createRowMapper();

    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    /**
     * Columns and named placeholders are listed in the same order, pairing each column with its
     * value; a column added to one list needs a matching entry in the other and in the parameters
     * in insert.
     */
    private String getInsertDeviceStatusJdbc() {
        if (INSERT_DEVICE_CONTROLLER_TIME_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ").append(TABLE_NAME).append(" (");
            sb.append(BRANCH_KEY).append(", ");
            sb.append(AGENT_KEY).append(", ");
            sb.append(DEVICE_CONTROLLER_KEY).append(", ");
            sb.append(DATE_KEY).append(", ");
            sb.append(ASF_DEVICE_CONTROLLER_STATUS_KEY).append(", ");
            sb.append(NO_DATA).append(", ");
            sb.append(CONNECT_DURATION).append(", ");
            sb.append(DISCONNECT_DURATION).append(", ");
            sb.append(NUM_DISCONNECTS);
            sb.append(" ) VALUES ( ");
            sb.append(":branchKey, ");
            sb.append(":agentKey, ");
            sb.append(":deviceControllerKey, ");
            sb.append(":dateKey, ");
            sb.append(":asfDeviceControllerStatusKey, ");
            sb.append(":noData, ");
            sb.append(":connectDuration, ");
            sb.append(":disconnectDuration, ");
            sb.append(":numDisconnects ");
            sb.append(")");
            INSERT_DEVICE_CONTROLLER_TIME_JDBC = sb.toString();
        }
        return INSERT_DEVICE_CONTROLLER_TIME_JDBC;
    }

    /**
     * Writes all nine columns, asks the driver for the generated id and copies it onto the passed
     * object, which is also returned. getKey expects exactly one generated key; if the driver
     * reports none, key is null and longValue throws a NullPointerException.
     */
    public FactDeviceControllerTime insert(FactDeviceControllerTime factDeviceControllerTime) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Tells the driver which column's generated value to return.
        String[] columnNames = { "id" };
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("deviceControllerKey", factDeviceControllerTime.getDeviceControllerKey())
                .addValue("branchKey", factDeviceControllerTime.getBranchKey())
                .addValue("agentKey", factDeviceControllerTime.getAgentKey())
                .addValue("dateKey", factDeviceControllerTime.getDateKey())
                .addValue("asfDeviceControllerStatusKey", factDeviceControllerTime.getAsfDeviceControllerStatusKey())
                .addValue("noData", factDeviceControllerTime.getNoData())
                .addValue("connectDuration", factDeviceControllerTime.getConnectDuration())
                .addValue("disconnectDuration", factDeviceControllerTime.getDisconnectDuration())
                .addValue("numDisconnects", factDeviceControllerTime.getNumDisconnects());

        namedParameterJdbcTemplate.update(getInsertDeviceStatusJdbc(), namedParameters, keyHolder, columnNames);
        Number key = keyHolder.getKey();
        factDeviceControllerTime.setId(key.longValue());
        return factDeviceControllerTime;
    }
    
    /**
     * Only the four measure columns change; branch, agent and device controller keys keep their
     * inserted values. The WHERE uses date_key and asf_dc_status_key, so every row sharing that
     * pair is updated.
     */
    private String getUpdateDeviceTime() {
        if (UPDATE_DEVICE_CONTROLLER_TIME == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
            sb.append(NO_DATA).append("=:noData, ");
            sb.append(CONNECT_DURATION).append("=:connectDuration, ");
            sb.append(DISCONNECT_DURATION).append("=:disconnectDuration, ");
            sb.append(NUM_DISCONNECTS).append("=:numDisconnects ");
            sb.append(" WHERE ").append(DATE_KEY).append("=:dateKey AND ")
              .append(ASF_DEVICE_CONTROLLER_STATUS_KEY).append("=:asfDeviceControllerStatusKey");
            UPDATE_DEVICE_CONTROLLER_TIME = sb.toString();
        }
        return UPDATE_DEVICE_CONTROLLER_TIME;
    }

    public void updateDeviceFields(FactDeviceControllerTime factDeviceControllerTime) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("noData", factDeviceControllerTime.getNoData())
                .addValue("connectDuration", factDeviceControllerTime.getConnectDuration())
                .addValue("disconnectDuration", factDeviceControllerTime.getDisconnectDuration())
                .addValue("numDisconnects", factDeviceControllerTime.getNumDisconnects())
                .addValue("asfDeviceControllerStatusKey", factDeviceControllerTime.getAsfDeviceControllerStatusKey())
                .addValue("dateKey", factDeviceControllerTime.getDateKey());

        // The affected-row count is discarded: if no row matches, nothing changes and no error is
        // raised, so a missing day stays absent until insert is called.
        namedParameterJdbcTemplate.update(getUpdateDeviceTime(), namedParameters);
    }

    /**
     * Earliest date_key of the status key among rows with no_data = 1; these column names are
     * written out rather than taken from the constants.
     */
    private String getSelectMinDateKeyForDeviceJdbc() {
        if (SELECT_MIN_DATE_KEY_FOR_DEVICE_CONTROLLER == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT min(date_key) ");
            sb.append(" FROM ").append(TABLE_NAME);
            sb.append(" WHERE ").append(ASF_DEVICE_CONTROLLER_STATUS_KEY).append(" = :asfDeviceControllerStatusKey");
            sb.append(" AND no_data = 1 ");
            SELECT_MIN_DATE_KEY_FOR_DEVICE_CONTROLLER = sb.toString();
        }
        return SELECT_MIN_DATE_KEY_FOR_DEVICE_CONTROLLER;
    }

    /**
     * MIN over no matching rows is NULL, so this returns null, not an exception, when the status
     * key has no row with no_data = 1.
     */
    public Integer getMinDateKeyForDeviceCurrentStatus(Long asfDeviceStatusKey) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        SqlParameterSource namedParameters = new MapSqlParameterSource("asfDeviceControllerStatusKey",
                asfDeviceStatusKey);
        return namedParameterJdbcTemplate.queryForObject(getSelectMinDateKeyForDeviceJdbc(),
                namedParameters, Integer.class);
    }

    /**
     * Returns the first matching row, or null when none match. The query has no ORDER BY, so if
     * several rows share the date and status key, which comes first is up to the database.
     */
    public FactDeviceControllerTime getDeviceControllerTimeByDayAndAsfDeviceStatusKeyAllowEmptyRows(Integer dateKey,
            Long asfDeviceControllerStatusKey) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        SqlParameterSource namedParameters = new MapSqlParameterSource("dateKey", dateKey).addValue(
                "asfDeviceControllerStatusKey", asfDeviceControllerStatusKey);

        List<FactDeviceControllerTime> result = namedParameterJdbcTemplate.query(
                getSelectDeviceTimeForDayAllowEmptyRowsJdbc(), namedParameters, rowMapper);

        if (!result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Columns are read by name, matching the SELECT * of the per-day query; getInt and getLong
     * return 0 for SQL NULL, so a NULL duration, count or no_data arrives as 0.
     */
    private RowMapper<FactDeviceControllerTime> createRowMapper() {
        return new RowMapper<FactDeviceControllerTime>() {
            @Override
            public FactDeviceControllerTime mapRow(ResultSet rs, int rowNum) throws SQLException {
                FactDeviceControllerTime time = new FactDeviceControllerTime();
                time.setId(rs.getLong("id"));
                time.setDateKey(rs.getInt(DATE_KEY));
                time.setBranchKey(rs.getLong(BRANCH_KEY));
                time.setAgentKey(rs.getLong(AGENT_KEY));
                time.setDeviceControllerKey(rs.getLong(DEVICE_CONTROLLER_KEY));
                time.setConnectDuration(rs.getInt(CONNECT_DURATION));
                time.setDisconnectDuration(rs.getInt(DISCONNECT_DURATION));
                time.setNumDisconnects(rs.getInt(NUM_DISCONNECTS));
                time.setAsfDeviceControllerStatusKey(rs.getLong(ASF_DEVICE_CONTROLLER_STATUS_KEY));
                time.setNoData(rs.getInt(NO_DATA));
                return time;
            }
        };
    }

    private String getSelectDeviceTimeForDayAllowEmptyRowsJdbc() {
        if (SELECT_DEVICE_CONTROLLER_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT *");
            sb.append(" FROM ").append(TABLE_NAME);
            sb.append(" WHERE ").append(DATE_KEY).append(" = :dateKey ");
            sb.append(" AND ").append(ASF_DEVICE_CONTROLLER_STATUS_KEY).append(" = :asfDeviceControllerStatusKey ");
            SELECT_DEVICE_CONTROLLER_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC = sb.toString();
        }
        return SELECT_DEVICE_CONTROLLER_EVENT_FOR_DAY_ALLOW_EMPTY_ROWS_JDBC;
    }

    /**
     * No no_data filter, unlike the min query. Example: date keys 5 (no_data 0), 7 (no_data 1) and
     * 9 (no_data 0) for one status key give 7 from the min query but 9 here.
     */
    private String getSelectMaxDateKeyForDeviceIncludeEmptyRowsJdbc() {
        if (SELECT_MAX_DATE_KEY_FOR_DEVICE_CONTROLLER_ALLOW_EMPTY_ROWS == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT max(").append(DATE_KEY).append(") ");
            sb.append(" FROM ").append(TABLE_NAME);
            sb.append(" WHERE ").append(ASF_DEVICE_CONTROLLER_STATUS_KEY).append(" = :asfDeviceControllerStatusKey ");
            SELECT_MAX_DATE_KEY_FOR_DEVICE_CONTROLLER_ALLOW_EMPTY_ROWS = sb.toString();
        }

        return SELECT_MAX_DATE_KEY_FOR_DEVICE_CONTROLLER_ALLOW_EMPTY_ROWS;
    }

    /**
     * Returns null when the status key has no rows at all, since MAX over nothing is NULL.
     */
    public Integer getMaxDateKeyForDeviceCurrentStatusIncludeDummyData(Long asfDeviceStatusKey) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        SqlParameterSource namedParameters = new MapSqlParameterSource("asfDeviceControllerStatusKey",
                asfDeviceStatusKey);
        return namedParameterJdbcTemplate.queryForObject(
                getSelectMaxDateKeyForDeviceIncludeEmptyRowsJdbc(), namedParameters, Integer.class);
    }

}
