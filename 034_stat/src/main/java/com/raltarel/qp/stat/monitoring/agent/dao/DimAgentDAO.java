/*
 * Reads and writes agent rows in dim_agent, where a row with a null end_date is the agent's
 * current, non-retired record. General insert and lookup go through EventBaseDAO, which is fed the
 * column list, the insert parameter map and a custom row mapper installed in the constructor. The
 * extra queries list open agents or their ids and set the version keys on an agent's open row.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class DimAgentDAO extends EventBaseDAO<DimAgent>
{

  protected final String TABLE_NAME = "dim_agent";
  public static final String JIQL_VERSION_KEY = "jiql_version_key";
  public static final String DAEMON_VERSION_KEY = "daemon_version_key";
  public static final String HOST = "host";
  /**
   * Filled on first use by getAllNonRetiredAgentIdsJdbc and then shared by all instances.
   */
  private static String SELECT_ALL_NON_RETIRED_AGENT_IDS;
  private final Logger log = LoggerFactory.getLogger(DimAgentDAO.class);

  @Autowired
  public DimAgentDAO(DataSource dataSource)
  {
    super(dataSource, DimAgent.class);
    // Installs the mapper in the constructor, before any query can run.
    super.setCustomRowMapper(createRowMapper());
  }

  @Override
  protected String getTableName()
  {
    return TABLE_NAME;
  }

  @Override
  protected String[] getColumns()
  {
    return new String[]
    {
      "origin_id",
      "name",
      "host",
      JIQL_VERSION_KEY,
      DAEMON_VERSION_KEY,
      HOST,
      "start_date",
      "end_date"
    };
  }

  @Override
  public String[] getSelectColumns()
  {
    return new String[]
    {
      "origin_id",
      "end_date"
    };
  }

  /**
   * The keys must match the names in getColumns; HOST equals "host", so the second put replaces
   * the first with the same value.
   */
  @Override
  protected void setParametersForInsert(Map<String, Object> parameters, DimAgent entity)
  {
    parameters.put("origin_id", entity.getOriginId());
    parameters.put("name", entity.getName());
    parameters.put("host", entity.getHost());
    parameters.put(JIQL_VERSION_KEY, entity.getJiqlVersionKey());
    parameters.put(DAEMON_VERSION_KEY, entity.getDaemonVersionKey());
    parameters.put(HOST, entity.getHost());
    parameters.put("start_date", entity.getStartDate());
    parameters.put("end_date", entity.getEndDate());
  }

  /**
   * Wraps the origin id in a one-element array for the base class's loadById.
   */
  public DimAgent getByOriginId(String originId)
  {
    return loadById(new Object[]
    {
      originId
    });
  }

  private RowMapper<DimAgent> createRowMapper()
  {
    return new RowMapper<DimAgent>()
    {

      @Override
      public DimAgent mapRow(ResultSet rs, int rowNum) throws SQLException
      {
        DimAgent agent = new DimAgent();
        // rs.getLong gives 0, not null, when the column is SQL NULL.
        agent.setId(rs.getLong(getIdColumnName()));
        agent.setOriginId(rs.getString("origin_id"));
        agent.setName(rs.getString("name"));
        agent.setHost(rs.getString(HOST));
        // Reads the version keys through the inherited getLong helper rather than rs.getLong.
        agent.setJiqlVersionKey(getLong(rs, JIQL_VERSION_KEY));
        agent.setDaemonVersionKey(getLong(rs, DAEMON_VERSION_KEY));
        agent.setStartDate(rs.getTimestamp("start_date"));
        agent.setEndDate(rs.getTimestamp("end_date"));
        return agent;
      }
    };
  }

  private String getAllNonRetiredAgentIdsJdbc()
  {
    if (SELECT_ALL_NON_RETIRED_AGENT_IDS == null)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT id ");
      sb.append("FROM dim_agent ");
      sb.append("WHERE end_date IS NULL");
      SELECT_ALL_NON_RETIRED_AGENT_IDS = sb.toString();
    }
    return SELECT_ALL_NON_RETIRED_AGENT_IDS;
  }

  public List<Long> getAllNonRetiredAgentIds()
  {
    NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getDataSource());
    // Passes an empty parameter map because the query has no placeholders; each row's id becomes
    // one Long, and when no agent is open the list is empty.
    return namedParameterJdbcTemplate.queryForList(getAllNonRetiredAgentIdsJdbc(), new HashMap<String, String>(), Long.class);
  }

  public List<DimAgent> getAllNonRetiredAgents()
  {
    // Builds, for example, "SELECT * FROM dim_agent WHERE end_date IS NULL"; it takes no
    // arguments, so the argument array is empty.
    String sql = "SELECT * FROM " + getTableName() + " WHERE " + "end_date IS NULL";

    return getJdbcTemplate().query(sql, new Object[]
    {
    }, getRowMapper());
  }

  private static String UPDATE_AGENT_UNKNOWN_VERSIONS;

  private String getUpdateAgentUnknownVersionsSql()
  {
    if (UPDATE_AGENT_UNKNOWN_VERSIONS == null)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("UPDATE ").append(getTableName());
      sb.append(" SET ").append(JIQL_VERSION_KEY).append("=:jiqlVersionKey,");
      sb.append(" ").append(DAEMON_VERSION_KEY).append("=:daemonVersionKey");
      sb.append(" WHERE origin_id=:originId AND end_date IS NULL");
      UPDATE_AGENT_UNKNOWN_VERSIONS = sb.toString();
    }
    return UPDATE_AGENT_UNKNOWN_VERSIONS;
  }

  /**
   * Sets both version keys on the open row for originId. A count other than 1 is only logged,
   * never thrown: 0 means the origin has no open row, and 2 means two open rows were both changed.
   */
  public void updateUnknownVersions(String originId, Long jiqlVersion, Long daemonVersion)
  {
    NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(getDataSource());
    SqlParameterSource parameters = new MapSqlParameterSource("originId", originId).
      addValue("jiqlVersionKey", jiqlVersion).
      addValue("daemonVersionKey", daemonVersion);

    int updateResult = template.update(getUpdateAgentUnknownVersionsSql(), parameters);
    if (updateResult != 1)
    {
      log.error("Unexpected result when updating versions, result : {}, expected 1", updateResult);
    }
  }
}
