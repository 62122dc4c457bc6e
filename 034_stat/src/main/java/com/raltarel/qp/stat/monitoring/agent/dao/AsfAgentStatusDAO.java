/*
 * Stores one status row per agent origin in asf_agent_status, split into a daemon half and a jiql
 * half. insert writes all ten columns and reads back the generated id, while updateJiqlStatus and
 * updateDaemonStatus each rewrite only their own four columns, matched by origin_id. The SQL text
 * is built lazily in private getters and kept in static fields, so every instance shares it after
 * the first call. Lookups go through getByOriginId, because the overridden loadById and
 * setParametersForInsert throw, and deletion finds rows by origin id through dim_agent.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.AsfAgentStatus;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class AsfAgentStatusDAO extends EventBaseDAO<AsfAgentStatus>
{

  /**
   * These four SQL texts stay null until their getter first runs; being static, they are shared by
   * every instance.
   */
  private static String INSERT_AGENT_STATUS_JDBC;
  private static String UPDATE_AGENT_KEY_JDBC;
  private static String UPDATE_DAEMON_STATUS_JDBC;
  private static String UPDATE_JIQL_STATUS_JDBC;
  private static final Logger log = LoggerFactory.getLogger(AsfAgentStatusDAO.class);

  @Autowired
  public AsfAgentStatusDAO(DataSource dataSource)
  {
    super(dataSource, AsfAgentStatus.class);
  }

  /**
   * Builds the insert with ten columns and ten named parameters in matching order; each name added
   * here must also get a value in insert, or NamedParameterJdbcTemplate cannot bind it.
   */
  private String getInsertAgentStatusJdbc()
  {
    if (INSERT_AGENT_STATUS_JDBC == null)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("INSERT INTO asf_agent_status (");
      sb.append("agent_key, ");
      sb.append("origin_id, ");
      sb.append("daemon_event_time, ");
      sb.append("daemon_status_key, ");
      sb.append("daemon_status_time, ");
      sb.append("jiql_event_time, ");
      sb.append("jiql_status_key, ");
      sb.append("jiql_status_time, ");
      sb.append("last_daemon_event_type_key, ");
      sb.append("last_jiql_event_type_key ");
      sb.append(" ) VALUES ( ");
      sb.append(":agentKey, ");
      sb.append(":originId, ");
      sb.append(":daemonEventTime, ");
      sb.append(":daemonStatusKey, ");
      sb.append(":daemonStatusTime, ");
      sb.append(":jiqlEventTime, ");
      sb.append(":jiqlStatusKey, ");
      sb.append(":jiqlStatusTime, ");
      sb.append(":lastDaemonEventTypeKey, ");
      sb.append(":lastJiqlEventTypeKey ");
      sb.append(")");
      INSERT_AGENT_STATUS_JDBC = sb.toString();
    }
    return INSERT_AGENT_STATUS_JDBC;
  }

  /**
   * Moves rows to a new agent key; it matches on origin_id, so every row with that origin is
   * changed.
   */
  private String getUpdateAgentKeyJdbc()
  {
    if (UPDATE_AGENT_KEY_JDBC == null)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("UPDATE asf_agent_status SET ");
      sb.append("agent_key = :agentKey ");
      sb.append("WHERE ");
      sb.append("origin_id = :originId ");
      UPDATE_AGENT_KEY_JDBC = sb.toString();
    }
    return UPDATE_AGENT_KEY_JDBC;
  }

  /**
   * Binds all ten fields by name, so the order of addValue calls does not matter. It then runs the
   * insert, asking the driver to return the "id" column, and writes that key back onto the same
   * object before returning it; for example, a generated key of 42 leaves getId() equal to 42L.
   */
  @Override
  /**
   * Inserts a new asfAgentStatus in DB, sets the generated id on the
   * asfAgentStatus and returns it
   */
  public AsfAgentStatus insert(AsfAgentStatus asfAgentStatus)
  {
    NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());
    KeyHolder keyHolder = new GeneratedKeyHolder();
    String[] columnNames = {"id"};
    SqlParameterSource namedParameters = new MapSqlParameterSource()
        .addValue("agentKey", asfAgentStatus.getAgentKey())
        .addValue("originId", asfAgentStatus.getOriginId())
        .addValue("jiqlStatusKey", asfAgentStatus.getJiqlStatusKey())
        .addValue("daemonStatusKey", asfAgentStatus.getDaemonStatusKey())
        .addValue("lastJiqlEventTypeKey", asfAgentStatus.getLastJiqlEventTypeKey())
        .addValue("lastDaemonEventTypeKey", asfAgentStatus.getLastDaemonEventTypeKey())
        .addValue("jiqlStatusTime", asfAgentStatus.getJiqlStatusTime())
        .addValue("daemonStatusTime", asfAgentStatus.getDaemonStatusTime())
        .addValue("jiqlEventTime", asfAgentStatus.getJiqlEventTime())
        .addValue("daemonEventTime", asfAgentStatus.getDaemonEventTime());

    namedParameterJdbcTemplate.update(getInsertAgentStatusJdbc(), namedParameters, keyHolder, columnNames);
    // keyHolder must hold exactly one numeric key, which is widened to Long with longValue().
    Long id = keyHolder.getKey().longValue();

    asfAgentStatus.setId(id);

    return asfAgentStatus;
  }

  /**
   * Builds the jiql-only update and caches it in the static field UPDATE_DAEMON_STATUS_JDBC;
   * daemon columns and agent_key are left untouched.
   */
  private String getUpdateJiqlStatusJdbc()
  {
    if (UPDATE_DAEMON_STATUS_JDBC == null)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("UPDATE asf_agent_status SET ");
      sb.append("jiql_status_key=:jiqlStatusKey, ");
      sb.append("last_jiql_event_type_key=:lastJiqlEventTypeKey, ");
      sb.append("jiql_status_time=:jiqlStatusTime, ");
      sb.append("jiql_event_time=:jiqlEventTime ");
      sb.append("WHERE origin_id=:originId");
      UPDATE_DAEMON_STATUS_JDBC = sb.toString();
    }
    return UPDATE_DAEMON_STATUS_JDBC;
  }

  /**
   * Builds the daemon-only counterpart and caches it in UPDATE_JIQL_STATUS_JDBC; the two getters
   * use separate fields, so neither text overwrites the other.
   */
  private String getUpdateDaemonStatusJdbc()
  {
    if (UPDATE_JIQL_STATUS_JDBC == null)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("UPDATE asf_agent_status SET ");
      sb.append("daemon_status_key=:daemonStatusKey, ");
      sb.append("last_daemon_event_type_key=:lastDaemonEventTypeKey, ");
      sb.append("daemon_status_time=:daemonStatusTime, ");
      sb.append("daemon_event_time=:daemonEventTime ");
      sb.append("WHERE origin_id=:originId");
      UPDATE_JIQL_STATUS_JDBC = sb.toString();
    }
    return UPDATE_JIQL_STATUS_JDBC;
  }

  /**
   * Points the row or rows for origin_id at newAgentKey; the update count is discarded, so a call
   * that matches no row goes unnoticed.
   */
  public void updateAgentKey(String origin_id, Long newAgentKey)
  {
    NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

    SqlParameterSource namedParameters = new MapSqlParameterSource()
        .addValue("agentKey", newAgentKey)
        .addValue("originId", origin_id);

    namedParameterJdbcTemplate.update(getUpdateAgentKeyJdbc(), namedParameters);

  }

  /**
   * Writes only the four jiql fields of the given status to the row with its origin id; the
   * object's daemon fields are ignored, so one side can change without reading the other.
   */
  public void updateJiqlStatus(AsfAgentStatus asfAgentStatus)
  {
    NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

    SqlParameterSource namedParameters = new MapSqlParameterSource()
        .addValue("jiqlStatusKey", asfAgentStatus.getJiqlStatusKey())
        .addValue("lastJiqlEventTypeKey", asfAgentStatus.getLastJiqlEventTypeKey())
        .addValue("jiqlStatusTime", asfAgentStatus.getJiqlStatusTime())
        .addValue("jiqlEventTime", asfAgentStatus.getJiqlEventTime())
        .addValue("originId", asfAgentStatus.getOriginId());
    namedParameterJdbcTemplate.update(getUpdateJiqlStatusJdbc(), namedParameters);

  }

  /**
   * Does the same as updateJiqlStatus for the four daemon fields, leaving the jiql columns as they
   * were.
   */
  public void updateDaemonStatus(AsfAgentStatus asfAgentStatus)
  {
    NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

    SqlParameterSource namedParameters = new MapSqlParameterSource()
        .addValue("daemonStatusKey", asfAgentStatus.getDaemonStatusKey())
        .addValue("lastDaemonEventTypeKey", asfAgentStatus.getLastDaemonEventTypeKey())
        .addValue("daemonStatusTime", asfAgentStatus.getDaemonStatusTime())
        .addValue("daemonEventTime", asfAgentStatus.getDaemonEventTime())
        .addValue("originId", asfAgentStatus.getOriginId());
    namedParameterJdbcTemplate.update(getUpdateDaemonStatusJdbc(), namedParameters);

  }

  /**
   * Takes an origin id, not a row id; rows are removed by agent key, looked up in dim_agent,
   * rather than by this table's origin_id column.
   */
  public void deleteById(String originId)
  {
    log.debug("Deleting {} with orig_id {}", this.getClass(), originId);
    NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());

    SqlParameterSource namedParameters = new MapSqlParameterSource()
        .addValue("originId", originId);

    namedParameterJdbcTemplate.update(getDeleteByIdQuery(), namedParameters);

  }

  /**
   * Produces "DELETE FROM asf_agent_status WHERE agent_key IN ( SELECT id FROM dim_agent WHERE
   * origin_id=:originId )"; every dim_agent row with that origin contributes its id, so the status
   * rows for all of them are deleted.
   */
  protected String getDeleteByIdQuery()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("DELETE FROM ").append(getTableName());
    builder.append(" WHERE agent_key IN ( SELECT id FROM dim_agent WHERE origin_id=:originId )");
    return builder.toString();
  }

  @Override
  protected String getTableName()
  {
    return "asf_agent_status";
  }

  /**
   * Lists the same ten columns as the hand-written insert SQL.
   */
  @Override
  protected String[] getColumns()
  {
    return new String[]
    {
      "agent_key",
      "origin_id",
      "daemon_event_time",
      "daemon_status_key",
      "daemon_status_time",
      "jiql_event_time",
      "jiql_status_key",
      "jiql_status_time",
      "last_daemon_event_type_key",
      "last_jiql_event_type_key"
    };
  }

  /**
   * Offers only origin_id as the select column, matching getByOriginId, which passes an origin id
   * to the base lookup.
   */
  @Override
  protected String[] getSelectColumns()
  {
    return new String[]
    {
      "origin_id"
    };
  }

  /**
   * Calls the base implementation directly, because this class's own loadById override throws.
   */
  public AsfAgentStatus getByOriginId(String originId)
  {
    return super.loadById(originId);
  }

  /**
   * Blocks id-based lookup so that callers use getByOriginId.
   */
  @Override
  public AsfAgentStatus loadById(Object id)
  {
    throw new IllegalArgumentException("Find by ID not implemented for this DAO, use findByOrigId");
  }

  /**
   * Throws whenever it is called; rows are inserted through the overridden insert and its own SQL
   * instead.
   */
  @Override
  protected void setParametersForInsert(Map<String, Object> parameters, AsfAgentStatus entity)
  {
    throw new IllegalArgumentException("Insert for this DAO this method has not been implemented");
  }
}
