/*
 * Stores and reads one status row per device in the asf_device_status table, following the same
 * pattern as the controller status DAO, with an extra unit key. insert writes a full row and
 * stores the generated id on the entity. update and updateDeviceKey find rows by origin id, while
 * updateLatestDeviceEvent uses that generated id. Statement text is built lazily and cached in
 * static fields, reusing the column constants. Reads go through the base class by origin id, or
 * filter by agent key and optionally keep only devices with an open dim_device row.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.unitevent.dto.AsfDeviceStatus;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class AsfDeviceStatusDAO extends EventBaseDAO<AsfDeviceStatus> {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Lazily built statement text, shared by all instances; each getter fills its field once and
     * returns the cached string on every later call.
     */
    private static String INSERT_ASF_DEVICE_STATUS_JDBC = null;
    private static String UPDATE_ASF_DEVICE_STATUS_JDBC = null;
    private static String UPDATE_DEVICE_KEY_JDBC = null;
    private static String UPDATE_LATEST_EVENT_SQL = null;

    /**
     * Column names used by the SQL builders and getColumns; the placeholder names in the
     * statements are separate camel-case strings that must match the parameter keys.
     */
    public static final String TABLE_NAME = "asf_device_status";
    public static final String ORIGIN_ID = "origin_id";
    public static final String DEVICE_KEY = "device_key";
    public static final String DEVICE_STATUS_KEY = "device_status_key";
    public static final String BRANCH_KEY = "branch_key";
    public static final String AGENT_KEY = "agent_key";
    public static final String UNIT_KEY = "unit_key";
    public static final String LAST_DEVICE_EVENT_TYPE_KEY = "last_device_event_type_key";
    public static final String DEVICE_STATUS_TIME = "device_status_time";
    public static final String DEVICE_EVENT_TIME = "device_event_time";

    @Autowired
    public AsfDeviceStatusDAO(DataSource dataSource) {
        // Unlike the controller DAO, the constructor installs no custom row mapper; reads below
        // rely on the row mapping the base class provides.
        super(dataSource, AsfDeviceStatus.class);
    }

    /**
     * Nine columns pair by position with nine placeholders; adding a column means adding it here,
     * in getColumns and in the parameters of insert and update.
     */
    protected String getInsertDeviceStatusJdbc() {
        if (INSERT_ASF_DEVICE_STATUS_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ").append(TABLE_NAME).append("(");
            sb.append(ORIGIN_ID).append(", ");
            sb.append(DEVICE_KEY).append(", ");
            sb.append(DEVICE_STATUS_KEY).append(", ");
            sb.append(BRANCH_KEY).append(", ");
            sb.append(AGENT_KEY).append(", ");
            sb.append(UNIT_KEY).append(", ");
            sb.append(LAST_DEVICE_EVENT_TYPE_KEY).append(", ");
            sb.append(DEVICE_STATUS_TIME).append(", ");
            sb.append(DEVICE_EVENT_TIME).append(" ");
            sb.append(" ) VALUES ( ");
            sb.append(":originId, ");
            sb.append(":deviceKey, ");
            sb.append(":deviceStatusKey, ");
            sb.append(":branchKey, ");
            sb.append(":agentKey, ");
            sb.append(":unitKey, ");
            sb.append(":lastDeviceEventTypeKey, ");
            sb.append(":deviceStatusTime, ");
            sb.append(":deviceEventTime ");
            sb.append(")");
            INSERT_ASF_DEVICE_STATUS_JDBC = sb.toString();
        }
        return INSERT_ASF_DEVICE_STATUS_JDBC;
    }

    /**
     * Writes only last_device_event_type_key and device_event_time, matched on the generated id
     * rather than origin_id.
     */
    protected String getUpdateLatestEventTypeAndLatestEventTimeSQL() {
        if (UPDATE_LATEST_EVENT_SQL == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append(TABLE_NAME);
            sql.append(" SET ")
                    .append(LAST_DEVICE_EVENT_TYPE_KEY).append("=:lastDeviceEventTypeKey");
            sql.append(", ").append(DEVICE_EVENT_TIME).append("=:deviceEventTime");
            sql.append(" WHERE id=:id");
            UPDATE_LATEST_EVENT_SQL = sql.toString();
        }
        return UPDATE_LATEST_EVENT_SQL;
    }

    @Override
    public AsfDeviceStatus insert(AsfDeviceStatus asfDeviceStatus) {

        NamedParameterJdbcTemplate namedParameterJdbcTemplate
                = new NamedParameterJdbcTemplate(getDataSource());

        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Requests the id column back from the driver so it can be read from keyHolder after the
        // insert.
        final String[] columnNames = {"id"};

        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("originId", asfDeviceStatus.getOriginId())
                .addValue("deviceKey", asfDeviceStatus.getDeviceKey())
                .addValue("deviceStatusKey", asfDeviceStatus.getDeviceStatusKey())
                .addValue("branchKey", asfDeviceStatus.getBranchKey())
                .addValue("agentKey", asfDeviceStatus.getAgentKey())
                .addValue("unitKey", asfDeviceStatus.getUnitKey())
                .addValue("lastDeviceEventTypeKey", asfDeviceStatus.getLastDeviceEventTypeKey())
                .addValue("deviceStatusTime", asfDeviceStatus.getDeviceStatusTime())
                .addValue("deviceEventTime", asfDeviceStatus.getDeviceEventTime());

        namedParameterJdbcTemplate.update(getInsertDeviceStatusJdbc(), namedParameters, keyHolder, columnNames);
        // A single generated key is expected; if none is returned, longValue throws
        // NullPointerException before setId runs.
        Long id = keyHolder.getKey().longValue();
        asfDeviceStatus.setId(id);
        return asfDeviceStatus;
    }

    /**
     * origin_id appears only in the WHERE clause, so update cannot change a row's origin id; all
     * other columns, unit_key included, are replaced even by nulls.
     */
    protected String getUpdateDeviceStatusJdbc() {
        if (UPDATE_ASF_DEVICE_STATUS_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
            sb.append(DEVICE_KEY).append("=:deviceKey, ");
            sb.append(DEVICE_STATUS_KEY).append("=:deviceStatusKey, ");
            sb.append(BRANCH_KEY).append("=:branchKey, ");
            sb.append(AGENT_KEY).append("=:agentKey, ");
            sb.append(UNIT_KEY).append("=:unitKey, ");
            sb.append(LAST_DEVICE_EVENT_TYPE_KEY).append("=:lastDeviceEventTypeKey, ");
            sb.append(DEVICE_STATUS_TIME).append("=:deviceStatusTime, ");
            sb.append(DEVICE_EVENT_TIME).append("=:deviceEventTime ");
            sb.append("WHERE ");
            sb.append(ORIGIN_ID).append("=:originId ");
            UPDATE_ASF_DEVICE_STATUS_JDBC = sb.toString();
        }
        return UPDATE_ASF_DEVICE_STATUS_JDBC;
    }

    public void update(AsfDeviceStatus asfDeviceStatus) {

        NamedParameterJdbcTemplate namedParameterJdbcTemplate
                = new NamedParameterJdbcTemplate(getDataSource());

        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("originId", asfDeviceStatus.getOriginId())
                .addValue("deviceKey", asfDeviceStatus.getDeviceKey())
                .addValue("deviceStatusKey", asfDeviceStatus.getDeviceStatusKey())
                .addValue("branchKey", asfDeviceStatus.getBranchKey())
                .addValue("agentKey", asfDeviceStatus.getAgentKey())
                .addValue("unitKey", asfDeviceStatus.getUnitKey())
                .addValue("lastDeviceEventTypeKey", asfDeviceStatus.getLastDeviceEventTypeKey())
                .addValue("deviceStatusTime", asfDeviceStatus.getDeviceStatusTime())
                .addValue("deviceEventTime", asfDeviceStatus.getDeviceEventTime());

        // The returned row count is dropped: a missing origin id updates nothing without error,
        // and duplicate origin ids would all be rewritten.
        namedParameterJdbcTemplate.update(getUpdateDeviceStatusJdbc(), namedParameters);
    }

    /**
     * Changes only device_key on rows with the given origin id, leaving every other column
     * untouched.
     */
    public void updateDeviceKey(Long origin_id, Long newDeviceKey) {

        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("deviceKey", newDeviceKey)
                .addValue("originId", origin_id);

        namedParameterJdbcTemplate.update(getUpdateDeviceKeyJdbc(), namedParameters);
    }

    private String getUpdateDeviceKeyJdbc() {
        if (UPDATE_DEVICE_KEY_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
            sb.append(DEVICE_KEY).append("=:deviceKey ");
            sb.append(" WHERE ");
            sb.append(ORIGIN_ID).append("=:originId ");
            UPDATE_DEVICE_KEY_JDBC = sb.toString();
        }
        return UPDATE_DEVICE_KEY_JDBC;
    }
    /**
     * Passes the origin id to the base class loadById and returns its result unchanged.
     */
    public AsfDeviceStatus getByOriginId(Long originId) {
        return super.loadById(originId);
    }

    public AsfDeviceStatus getByOriginIdAndAgent(Long originId, Long agentKey) {
        String sql = "SELECT * FROM " + getTableName() + " WHERE "
                + AGENT_KEY + " = ? AND " + ORIGIN_ID + " = ?";
        // Arguments bind by position, agentKey then originId, as the SQL lists them; an empty
        // result becomes null, but multiple matches still throw
        // IncorrectResultSizeDataAccessException.
        try {
            return getJdbcTemplate().queryForObject(sql, new Object[]{agentKey, originId}, getRowMapper());
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Same nine columns, in insert order, without the generated id.
     */
    @Override
    protected String[] getColumns() {
        return new String[]{
            ORIGIN_ID,
            DEVICE_KEY,
            DEVICE_STATUS_KEY,
            BRANCH_KEY,
            AGENT_KEY,
            UNIT_KEY,
            LAST_DEVICE_EVENT_TYPE_KEY,
            DEVICE_STATUS_TIME,
            DEVICE_EVENT_TIME,};
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[]{
            ORIGIN_ID
        };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, AsfDeviceStatus entity) {
        // Throws on every call; the insert method above builds its own parameter source instead.
        throw new IllegalArgumentException("Insert for this DAO this method has not been implemented");
    }

    /**
     * Example: updateLatestDeviceEvent(12L, 5L, t) sets last_device_event_type_key to 5 and
     * device_event_time to t on the row with id 12.
     */
    public void updateLatestDeviceEvent(Long currentStatusId, Long eventTypeId, Timestamp eventTime) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("lastDeviceEventTypeKey", eventTypeId)
                .addValue("deviceEventTime", eventTime)
                .addValue("id", currentStatusId);

        namedParameterJdbcTemplate.update(getUpdateLatestEventTypeAndLatestEventTimeSQL(), namedParameters);
    }

    public List<AsfDeviceStatus> getStatusesForActiveAgentDevices(Long agentKey) {

        // Returns the agent's rows whose origin id has at least one dim_device row with a null
        // end_date; EXISTS keeps each status row at most once, and no match yields an empty list.
        String sql = "SELECT *  "
                + "FROM " + getTableName() + " ads "
                + " WHERE ads." + AGENT_KEY + " = :agentKey "
                + " AND EXISTS (SELECT 1 FROM " + "dim_device" + " dd "
                + "             WHERE dd." + "end_date" + " IS NULL "
                + "             AND dd." + "origin_id" + " = ads." + ORIGIN_ID + ")";

        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());
        SqlParameterSource namedParameters = new MapSqlParameterSource("agentKey", agentKey);
        return namedParameterJdbcTemplate.query(sql, namedParameters, rowMapper);
    }
}
