/*
 * Manages links between branches and agents in dim_branch_agent, where each link has a start date
 * and stays open until end_date is set. New links are validated as a whole list and then inserted
 * one by one through the base insert. Open links can be read back for an agent or for a branch,
 * and links are closed by one JDBC batch that writes each link's end date by id. The single-item
 * create and close methods wrap their argument in a one-element list and reuse the list versions.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.DimBranchAgent;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimBranchAgentDAO extends EventBaseDAO<DimBranchAgent>
{

  public static final String START_DATE = "start_date";
  public static final String AGENT_KEY = "agent_key";
  public static final String BRANCH_KEY = "branch_key";

  private Logger log = LoggerFactory.getLogger(this.getClass());

  @Override
  protected String getTableName()
  {
    return "dim_branch_agent";
  }

  @Autowired
  public DimBranchAgentDAO(DataSource dataSource)
  {
    super(dataSource, DimBranchAgent.class);
    setCustomRowMapper(createRowMapper());
  }

  @Override
  protected String[] getColumns()
  {
    return new String[]
    {
      BRANCH_KEY,
      AGENT_KEY,
      START_DATE,
      "end_date"
    };
  }

  @Override
  protected String[] getSelectColumns()
  {
    return new String[]
    {
      BRANCH_KEY,
      AGENT_KEY,
      "end_date"
    };
  }

  @Override
  protected void setParametersForInsert(Map<String, Object> parameters, DimBranchAgent entity)
  {
    parameters.put(BRANCH_KEY, entity.getBranchKey());
    parameters.put(AGENT_KEY, entity.getAgentKey());
    parameters.put(START_DATE, entity.getStartDate());
    parameters.put("end_date", entity.getEndDate());
  }

  /**
   * Returns every open link of the agent; an agent with none gives an empty list.
   */
  public List<DimBranchAgent> getBranchConnectionsForAgent(Long agentKey)
  {
    String sql = new StringBuilder().
      append("SELECT * FROM ").append(getTableName()).
      append(" WHERE ").append(AGENT_KEY).append(" = ?").
      append(" AND ").append("end_date").append(" IS NULL").
      toString();
    return getJdbcTemplate().query(sql, new Object[]
      {
        agentKey
      }, getRowMapper());
  }


  public DimBranchAgent getAgentConnectionForBranch(Long branchKey)
  {
    String sql = new StringBuilder().
      append("SELECT * FROM ").append(getTableName()).
      append(" WHERE ").append(BRANCH_KEY).append(" = ?").
      append(" AND ").append("end_date").append(" IS NULL").
      toString();

    List<DimBranchAgent> connections = getJdbcTemplate().query(sql, new Object[]
      {
        branchKey
      }, getRowMapper());
    
    // With several open links for the branch, the first row the database returns is used; with
    // none, the result is null.
    DimBranchAgent foundConnection = null;
    if (connections != null && connections.size() != 0)
    {
      if (connections.size() > 1 && log.isDebugEnabled())
      {
        // This warning appears only when debug logging is on, because of the isDebugEnabled guard.
        log.warn("There is more than one agent connection for branch: {}", branchKey);
      }
      foundConnection = connections.get(0);
    }
    return foundConnection;
  }

  private RowMapper<DimBranchAgent> createRowMapper()
  {
    return new RowMapper<DimBranchAgent>()
    {
      @Override
      public DimBranchAgent mapRow(ResultSet rs, int rowNum) throws SQLException
      {
        DimBranchAgent branchAgent = new DimBranchAgent();
        branchAgent.setId(rs.getLong(getIdColumnName()));
        // rs.getLong gives 0 for NULL keys rather than null.
        branchAgent.setAgentKey(rs.getLong(AGENT_KEY));
        branchAgent.setBranchKey(rs.getLong(BRANCH_KEY));
        branchAgent.setStartDate(rs.getTimestamp(START_DATE));
        branchAgent.setEndDate(rs.getTimestamp("end_date"));
        return branchAgent;
      }
    };
  }

  /**
   * Validation runs over the whole list before the loop, so one invalid element stops the call
   * before any row is inserted. Elements are then inserted in list order, and the objects returned
   * by the base insert are collected in that same order.
   */
  public List<DimBranchAgent> createNewConnections(List<DimBranchAgent> agentBranchConnections)
  {
    validateNewConnectionProperties(agentBranchConnections);
    List<DimBranchAgent> newConnections = new ArrayList<>();
    for (DimBranchAgent connection : agentBranchConnections)
    {
      newConnections.add(super.insert(connection));
      if (log.isDebugEnabled())
      {
        log.debug("Created new branch agent connection: " + connection);
      }
    }
    return newConnections;
  }

  public void closeConnection(DimBranchAgent branchAgentConnection)
  {
    closeConnections(Arrays.asList(branchAgentConnection));
  }

  /**
   * Validates first, then sends one UPDATE per link in a single batch; a link with id 7 and end
   * date T runs "UPDATE dim_branch_agent SET end_date=? WHERE id=?" with T and 7. An empty list
   * passes validation and sends an empty batch.
   */
  public void closeConnections(final List<DimBranchAgent> agentBranchConnections)
  {
    validateConnectionPropertiesForClosing(agentBranchConnections);
    String sql = new StringBuilder().
      append("UPDATE ").append(getTableName()).
      append(" SET ").append("end_date").append("=? WHERE id=?").
      toString();
    int[] updates = getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter()
    {
      @Override
      public void setValues(PreparedStatement setter, int index) throws SQLException
      {
        // index runs from 0 to getBatchSize()-1, so list order fixes both the order of statements
        // and the order of the returned counts.
        DimBranchAgent connection = agentBranchConnections.get(index);
        setter.setTimestamp(1, connection.getEndDate());
        // setLong needs a non-null id, which the earlier validation guarantees.
        setter.setLong(2, connection.getId());
        if (log.isDebugEnabled())
        {
          log.debug("Closing branch agent connection: " + connection);
        }
      }

      @Override
      public int getBatchSize()
      {
        return agentBranchConnections.size();
      }
    });

    // Each entry of updates is the row count for the link at the same index; any value other than
    // 1 is reported, and only at debug level.
    if (log.isDebugEnabled())
    {
      for (int index = 0; index < updates.length; index++)
      {
        if (updates[index] != 1)
        {
          //Expected one update per agent/branch connection.
          log.debug(">> Updated " + getTableName() + " but not all updates ended up in 1 update per agent branch connection.");
          log.debug(">> Connections updated: {}", Arrays.toString(agentBranchConnections.toArray(new DimBranchAgent[0])));
          log.debug(">> The following agent branch connection was updated '{}' times: {}",
            updates[index],
            agentBranchConnections.get(index));
        }
      }
    }
  }

  /**
   * Closing needs the row id to match on and the end date to write; a null list is rejected at
   * once.
   */
  private void validateConnectionPropertiesForClosing(List<DimBranchAgent> connections)
  {
    if (connections == null)
    {
      throw new IllegalArgumentException("DimBranchAgent collection must not be null");
    }
    for (DimBranchAgent connection : connections)
    {
      if (connection.getId() == null)
      {
        throw new IllegalArgumentException("Agent branch connection id must not be null (" + getTableName() + ".id)");
      }
      if (connection.getEndDate() == null)
      {
        throw new IllegalArgumentException("End date must be specified for branch connection");
      }
    }
  }

  /**
   * New links need an agent key, a branch key and a start date; end_date may stay null, which
   * leaves the link open.
   */
  private void validateNewConnectionProperties(List<DimBranchAgent> connections)
  {
    if (connections == null)
    {
      throw new IllegalArgumentException("DimBranchAgent collection must not be null");
    }
    for (DimBranchAgent connection : connections)
    {
      validateMandatoryFields(connection);
      if (connection.getStartDate() == null)
      {
        throw new IllegalArgumentException("Start date must be specified for branch connection");
      }
    }
  }

  private void validateMandatoryFields(DimBranchAgent branchAgentConnection)
  {
    if (branchAgentConnection.getAgentKey() == null)
    {
      throw new IllegalArgumentException("Agent key must be specified for branch connection");
    }
    if (branchAgentConnection.getBranchKey() == null)
    {
      throw new IllegalArgumentException("Branch key must be specified for branch connection");
    }
  }

  /**
   * createNewConnections returns one entry per input, so the single inserted link is what comes
   * back here.
   */
  public DimBranchAgent createNewConnection(DimBranchAgent agentConnection)
  {
    List<DimBranchAgent> newConnections = createNewConnections(Arrays.asList(agentConnection));
    if (newConnections != null && newConnections.size() == 1)
    {
      return newConnections.get(0);
    }
    return null;
  }
}
