/*
 * Stores and reads one status row per device controller in the asf_dc_status table. insert writes
 * a full row and copies the database-generated id back onto the entity. update and
 * updateDeviceControllerKey find rows by origin id, while updateLatestDeviceEvent finds its row by
 * that generated id, so a row must be inserted or loaded before its id can be used there. Each SQL
 * statement is built once, on first use, and cached in a static field shared by all instances; it
 * reuses the column-name constants so the statements, the row mapper and getColumns stay aligned.
 * Reads either go through the base class by origin id or filter by agent key, optionally keeping
 * only controllers with an open dim_dc row.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.unitevent.dto.AsfDeviceControllerStatus;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class AsfDeviceControllerStatusDAO extends EventBaseDAO<AsfDeviceControllerStatus> {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Statement text cache, filled by the matching getter on its first call and shared by every
     * instance; the text depends only on constants, so building it again gives the same string.
     */
    private static String INSERT_ASF_DEVICE_CONTROLLER_STATUS_JDBC = null;
    private static String UPDATE_ASF_DEVICE_CONTROLLER_STATUS_JDBC = null;
    private static String UPDATE_DEVICE_CONTROLLER_KEY_JDBC = null;
    private static String UPDATE_LATEST_EVENT_SQL = null;

    /**
     * Column names used by the row mapper, the SQL builders and getColumns alike, so changing a
     * constant here changes all of them together.
     */
    public static final String TABLE_NAME = "asf_dc_status";
    public static final String ORIGIN_ID = "origin_id";
    public static final String DEVICE_CONTROLLER_KEY = "dc_key";
    public static final String DEVICE_CONTROLLER_STATUS_KEY = "dc_status_key";
    public static final String BRANCH_KEY = "branch_key";
    public static final String AGENT_KEY = "agent_key";
    public static final String LAST_DEVICE_CONTROLLER_EVENT_TYPE_KEY = "last_dc_event_type_key";
    public static final String LAST_STATUS_TIME = "last_status_time";
    public static final String LAST_EVENT_TIME = "last_event_time";

    @Autowired
    public AsfDeviceControllerStatusDAO(DataSource dataSource) {
        super(dataSource, AsfDeviceControllerStatus.class);
        // Hands this class's mapper to the base class, so inherited queries build entities with
        // the same column mapping as the queries below.
        super.setCustomRowMapper(getRowMapper());
    }

    @Override
    protected RowMapper<AsfDeviceControllerStatus> getRowMapper() {
        return new RowMapper<AsfDeviceControllerStatus>() {
            @Override
            public AsfDeviceControllerStatus mapRow(ResultSet rs, int rowNum) throws SQLException {
                AsfDeviceControllerStatus entity = new AsfDeviceControllerStatus();
                entity.setId(rs.getLong("id"));
                entity.setOriginId(rs.getLong(ORIGIN_ID));
                entity.setDeviceControllerKey(rs.getLong(DEVICE_CONTROLLER_KEY));
                entity.setDeviceControllerStatusKey(rs.getLong(DEVICE_CONTROLLER_STATUS_KEY));
                entity.setBranchKey(rs.getLong(BRANCH_KEY));
                entity.setAgentKey(rs.getLong(AGENT_KEY));
                entity.setLastDeviceControllerEventTypeKey(rs.getLong(LAST_DEVICE_CONTROLLER_EVENT_TYPE_KEY));
                entity.setLastStatusTime(rs.getTimestamp(LAST_STATUS_TIME));
                entity.setLastEventTime(rs.getTimestamp(LAST_EVENT_TIME));
                return entity;
            }
        };
    }

    /**
     * Eight columns pair by position with eight named placeholders; every placeholder name must
     * also be a key in the parameters built by insert, or NamedParameterJdbcTemplate fails for
     * lack of a value.
     */
    protected String getInsertDeviceStatusJdbc() {
        if (INSERT_ASF_DEVICE_CONTROLLER_STATUS_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ").append(TABLE_NAME).append("(");
            sb.append(ORIGIN_ID).append(", ");
            sb.append(DEVICE_CONTROLLER_KEY).append(", ");
            sb.append(DEVICE_CONTROLLER_STATUS_KEY).append(", ");
            sb.append(BRANCH_KEY).append(", ");
            sb.append(AGENT_KEY).append(", ");
            sb.append(LAST_DEVICE_CONTROLLER_EVENT_TYPE_KEY).append(", ");
            sb.append(LAST_STATUS_TIME).append(", ");
            sb.append(LAST_EVENT_TIME).append(" ");
            sb.append(" ) VALUES ( ");
            sb.append(":originId, ");
            sb.append(":deviceControllerKey, ");
            sb.append(":deviceControllerStatusKey, ");
            sb.append(":branchKey, ");
            sb.append(":agentKey, ");
            sb.append(":lastDeviceControllerEventTypeKey, ");
            sb.append(":lastStatusTime, ");
            sb.append(":lastEventTime ");
            sb.append(")");
            INSERT_ASF_DEVICE_CONTROLLER_STATUS_JDBC = sb.toString();
        }
        return INSERT_ASF_DEVICE_CONTROLLER_STATUS_JDBC;
    }

    /**
     * Changes only the event type and event time, matched on the generated id column, not on
     * origin_id.
     */
    protected String getUpdateLatestEventTypeAndLatestEventTimeSQL() {
        if (UPDATE_LATEST_EVENT_SQL == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append(TABLE_NAME);
            sql.append(" SET ")
                    .append(LAST_DEVICE_CONTROLLER_EVENT_TYPE_KEY).append("=:lastDeviceControllerEventTypeKey");
            sql.append(", ").append(LAST_EVENT_TIME).append("=:lastEventTime");
            sql.append(" WHERE id=:id");
            UPDATE_LATEST_EVENT_SQL = sql.toString();
        }
        return UPDATE_LATEST_EVENT_SQL;
    }

    @Override
    public AsfDeviceControllerStatus insert(AsfDeviceControllerStatus dimDeviceCurrentStatus) {

        NamedParameterJdbcTemplate namedParameterJdbcTemplate
                = new NamedParameterJdbcTemplate(getDataSource());

        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Asks the driver to report the generated id column so keyHolder can return it after the
        // insert.
        final String[] columnNames = {"id"};

        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("originId", dimDeviceCurrentStatus.getOriginId())
                .addValue("deviceControllerKey", dimDeviceCurrentStatus.getDeviceControllerKey())
                .addValue("deviceControllerStatusKey", dimDeviceCurrentStatus.getDeviceControllerStatusKey())
                .addValue("branchKey", dimDeviceCurrentStatus.getBranchKey())
                .addValue("agentKey", dimDeviceCurrentStatus.getAgentKey())
                .addValue("lastDeviceControllerEventTypeKey", dimDeviceCurrentStatus.getLastDeviceControllerEventTypeKey())
                .addValue("lastStatusTime", dimDeviceCurrentStatus.getLastStatusTime())
                .addValue("lastEventTime", dimDeviceCurrentStatus.getLastEventTime());

        namedParameterJdbcTemplate.update(getInsertDeviceStatusJdbc(), namedParameters, keyHolder, columnNames);
        // getKey expects exactly one generated key; if the driver reports none, longValue throws
        // NullPointerException and the entity keeps its previous id.
        Long id = keyHolder.getKey().longValue();
        dimDeviceCurrentStatus.setId(id);
        return dimDeviceCurrentStatus;
    }

    /**
     * origin_id is only the match key and is never overwritten; every other mapped column takes
     * the entity's value, nulls included.
     */
    protected String getUpdateDeviceStatusJdbc() {
        if (UPDATE_ASF_DEVICE_CONTROLLER_STATUS_JDBC == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
            sb.append(DEVICE_CONTROLLER_KEY).append("=:deviceControllerKey, ");
            sb.append(DEVICE_CONTROLLER_STATUS_KEY).append("=:deviceControllerStatusKey, ");
            sb.append(BRANCH_KEY).append("=:branchKey, ");
            sb.append(AGENT_KEY).append("=:agentKey, ");
            sb.append(LAST_DEVICE_CONTROLLER_EVENT_TYPE_KEY).append("=:lastDeviceControllerEventTypeKey, ");
            sb.append(LAST_STATUS_TIME).append("=:lastStatusTime, ");
            sb.append(LAST_EVENT_TIME).append("=:lastEventTime ");
            sb.append("WHERE ");
            sb.append(ORIGIN_ID).append("=:originId ");
            UPDATE_ASF_DEVICE_CONTROLLER_STATUS_JDBC = sb.toString();
        }
        return UPDATE_ASF_DEVICE_CONTROLLER_STATUS_JDBC;
    }

    public void update(AsfDeviceControllerStatus dimDeviceCurrentStatus) {

        NamedParameterJdbcTemplate namedParameterJdbcTemplate
                = new NamedParameterJdbcTemplate(getDataSource());

        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("originId", dimDeviceCurrentStatus.getOriginId())
                .addValue("deviceControllerKey", dimDeviceCurrentStatus.getDeviceControllerKey())
                .addValue("deviceControllerStatusKey", dimDeviceCurrentStatus.getDeviceControllerStatusKey())
                .addValue("branchKey", dimDeviceCurrentStatus.getBranchKey())
                .addValue("agentKey", dimDeviceCurrentStatus.getAgentKey())
                .addValue("lastDeviceControllerEventTypeKey", dimDeviceCurrentStatus.getLastDeviceControllerEventTypeKey())
                .addValue("lastStatusTime", dimDeviceCurrentStatus.getLastStatusTime())
                .addValue("lastEventTime", dimDeviceCurrentStatus.getLastEventTime());

        // The affected row count is ignored, so an origin id with no row changes nothing and
        // raises no error, and several rows sharing one origin id would all be overwritten.
        namedParameterJdbcTemplate.update(getUpdateDeviceStatusJdbc(), namedParameters);
    }

    /**
     * Rewrites only dc_key on rows with the given origin id; status keys, agent, branch and times
     * stay as they were.
     */
    public void updateDeviceControllerKey(Long origin_id, Long newDeviceControllerKey) {

        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("deviceControllerKey", newDeviceControllerKey)
                .addValue("originId", origin_id);

        namedParameterJdbcTemplate.update(getUpdateDeviceControllerKeyJdbc(), namedParameters);
    }

    private String getUpdateDeviceControllerKeyJdbc() {
        if (UPDATE_DEVICE_CONTROLLER_KEY_JDBC == null) {

            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
            sb.append(DEVICE_CONTROLLER_KEY).append("=:deviceControllerKey ");
            sb.append(" WHERE ");
            sb.append(ORIGIN_ID).append("=:originId ");
            UPDATE_DEVICE_CONTROLLER_KEY_JDBC = sb.toString();
        }
        return UPDATE_DEVICE_CONTROLLER_KEY_JDBC;
    }

    /**
     * Passes the origin id to the base class loadById and returns whatever it returns.
     */
    public AsfDeviceControllerStatus getByOriginId(Long originId) {
        return super.loadById(originId);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Same eight columns in the same order as the insert statement; the generated id is not among
     * them.
     */
    @Override
    protected String[] getColumns() {
        return new String[]{
            ORIGIN_ID,
            DEVICE_CONTROLLER_KEY,
            DEVICE_CONTROLLER_STATUS_KEY,
            BRANCH_KEY,
            AGENT_KEY,
            LAST_DEVICE_CONTROLLER_EVENT_TYPE_KEY,
            LAST_STATUS_TIME,
            LAST_EVENT_TIME,};
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[]{
            ORIGIN_ID
        };
    }

    /**
     * Throws on every call; rows are inserted through insert above, which binds its own parameters
     * instead.
     */
    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, AsfDeviceControllerStatus entity) {
        throw new IllegalArgumentException("Insert for this DAO this method has not been implemented");
    }

    /**
     * Example: updateLatestDeviceEvent(7L, 3L, t) sets last_dc_event_type_key to 3 and
     * last_event_time to t on the row whose id is 7; an unknown id updates nothing.
     */
    public void updateLatestDeviceEvent(Long currentStatusId, Long eventTypeId, Timestamp eventTime) {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("lastDeviceControllerEventTypeKey", eventTypeId)
                .addValue("lastEventTime", eventTime)
                .addValue("id", currentStatusId);

        namedParameterJdbcTemplate.update(getUpdateLatestEventTypeAndLatestEventTimeSQL(), namedParameters);
    }

    public AsfDeviceControllerStatus getByOriginIdAndAgent(Long originId, Long agentKey) {
        String sql = "SELECT * FROM " + getTableName() + " WHERE "
                + AGENT_KEY + " = ? AND " + ORIGIN_ID + " = ?";
        // Positional arguments go agentKey first, then originId, matching the order of the ?
        // marks; no match becomes null here, but more than one match still throws
        // IncorrectResultSizeDataAccessException.
        try {
            return getJdbcTemplate().queryForObject(sql, new Object[]{agentKey, originId}, getRowMapper());
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    public List<AsfDeviceControllerStatus> getActiveAgentDeviceControllers(Long agentKey) {

        // Keeps the agent's rows whose origin id has at least one dim_dc row with a null end_date;
        // EXISTS returns each status row at most once even when several such dim_dc rows match.
        String sql = "SELECT * FROM " + getTableName() + " ads "
                + "WHERE ads." + AGENT_KEY + " = :agentKey "
                + "AND EXISTS (SELECT 1 FROM " + "dim_dc" + " dd "
                + "            WHERE dd." + "end_date" + " IS NULL "
                + "            AND dd." + "origin_id" + " = ads." + ORIGIN_ID + ")";

        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());
        SqlParameterSource namedParameters = new MapSqlParameterSource("agentKey", agentKey);
        // Uses the inherited rowMapper field; no matching rows gives an empty list.
        return namedParameterJdbcTemplate.query(sql, namedParameters, rowMapper);
    }

}
