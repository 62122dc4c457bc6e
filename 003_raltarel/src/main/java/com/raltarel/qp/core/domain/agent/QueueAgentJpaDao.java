/*
 * Reads and updates queue agent rows in the qp_central persistence unit. The query methods wrap
 * runtime failures in QException, while the connection-status writers log errors and swallow them.
 * getAgents runs one of two native SQL strings built once when the class loads, gives each column
 * alias a type, and maps each row by position through getQAgentDTO. Connection changes take two
 * routes: persistConnectionStatus locks one agent and hands it to QueueAgentParameterUtil, and
 * setAllAgentsDisconnected applies the same disconnect rules to every row except 'central' in a
 * single native UPDATE.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.SQLQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;

@Stateless
@Local({ QueueAgentDao.class })
public class QueueAgentJpaDao extends JpaDao<QueueAgentJpa> implements QueueAgentDao {

	// Both sort orders are built once, and getAgents only chooses between them, so no ORDER BY
	// text is assembled from caller input at query time.
	private static final String GET_AGENTS_ASC_SQL = getAgentSQL(true);
	private static final String GET_AGENTS_DESC_SQL = getAgentSQL(false);
	
	// Supplies the server time string that setAllAgentsDisconnected writes into the disconnect
	// columns.
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	
	// Holds the field-update rules used by persistConnectionStatus; it keeps no state of its own,
	// so one instance per bean is enough.
	private QueueAgentParameterUtil queueAgentParameterUtil = new QueueAgentParameterUtil();

	@Override
	@SuppressWarnings("unchecked")
	public Set<String> getAllQagentIds() throws QException {
		try {
			// Returns every agent id; copying the result list into a HashSet gives the caller set
			// semantics.
			Query q = super.getEntityManager().createQuery("select qe.id from QueueAgentJpa qe");
			return new HashSet<>(q.getResultList());
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<String> getQueueAgentsForBranches(List<Integer> branches) throws QException {
		
		try {
			// A null or empty list returns an empty set without running the query, so no IN clause
			// with zero values is ever sent.
			if (branches == null || branches.size() == 0) { // do not allow no
															// branches
				return new HashSet<>();
			}
			// DISTINCT with the join means an agent linked to several of the given branches
			// appears only once.
			Query q = super.getEntityManager().createQuery("select DISTINCT(qe.id) from QueueAgentJpa qe join qe.branches b WHERE b.id IN (:branches)");
			q.setParameter("branches", branches);
			return new HashSet<>(q.getResultList());
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public List<QAgentDTO> getAgents(boolean asc) throws QException
	{
		try {

			String sql = asc ? GET_AGENTS_ASC_SQL : GET_AGENTS_DESC_SQL;
            Query nativeQuery = entityManager.createNativeQuery(sql);
            // Each alias gets an explicit Hibernate type so profile_id and is_used arrive as
            // Integer, matching the casts in getQAgentDTO. The registration order fixes the array
            // positions that method reads.
            nativeQuery.unwrap(SQLQuery.class)
            .addScalar("agent_id", StringType.INSTANCE)
            .addScalar("agent_name", StringType.INSTANCE)
            .addScalar("jiql_version", StringType.INSTANCE)
            .addScalar("agent_state", StringType.INSTANCE)
            .addScalar("daemon_connect", StringType.INSTANCE)
            .addScalar("jiql_connect", StringType.INSTANCE)
            .addScalar("profile_id", IntegerType.INSTANCE)
            .addScalar("profile_name", StringType.INSTANCE)
            .addScalar("pps", StringType.INSTANCE)
            .addScalar("is_used", IntegerType.INSTANCE);
        
            List<Object[]> agents = (List<Object[]>)nativeQuery.getResultList();
            List<QAgentDTO> agentListDtos = new ArrayList<>();
            for (Object[] agent : agents) {
				QAgentDTO qagentDTO = getQAgentDTO(agent);
				agentListDtos.add(qagentDTO);
            }
			return agentListDtos;
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	// Profile id and name come from correlated subqueries on current_profile_id, so an agent
	// without a current profile gets nulls in both columns. is_used is the number of branch rows
	// that point at the agent.
	private static String getAgentSQL(boolean isAscending) {
		String order = isAscending ? "ASC" : "DESC";
		return
				  "SELECT "
				+   "a.id as agent_id, "
				+   "a.name as agent_name, "
				+   "a.jiql_version as jiql_version, "
				+   "a.agent_state as agent_state, "
				+   "a.daemon_connect as daemon_connect, "
				+   "a.jiql_connect as jiql_connect, "
				+   "(SELECT p.id FROM agent_profiles p WHERE p.id = a.current_profile_id) as profile_id, "
				+   "(SELECT p.name FROM agent_profiles p WHERE p.id = a.current_profile_id) as profile_name, "
				+   "prepared_profile_state as pps, "
				+   "(SELECT count(b.id) FROM branch b WHERE b.queue_agent_id = a.id) as is_used "
				+ "FROM queue_agents a "
				+ " ORDER BY a.name " + order;
	}

	// Maps one row by position, from 0 (agent_id) to 9 (is_used). The two connect columns become
	// booleans by a null check, so any stored timestamp means connected. State strings go through
	// valueOf, so they must equal enum constant names exactly.
	private QAgentDTO getQAgentDTO(Object[] agent) {
		
		QAgentDTO qagentDTO = new QAgentDTO();
		qagentDTO.setId((String)agent[0]);
		qagentDTO.setName((String)agent[1]);
		qagentDTO.setSwVersion(agent[2]!=null?(String)agent[2]:null);
		qagentDTO.setAgentState(agent[3]!=null?AgentState.valueOf((String)agent[3]):null);
		qagentDTO.setDaemonConnected(agent[4]!=null);
		qagentDTO.setJiqlConnected(agent[5]!=null);
		// The profile is built only when its id is present; for example, row values 7 and
		// 'Default' give IdAndNameDTO(7, 'Default').
		qagentDTO.setCurrentProfile(agent[6] != null?new IdAndNameDTO((Integer)agent[6],(String)agent[7]):null);
		qagentDTO.setProfileState(agent[8]!=null?AgentProfileState.valueOf((String)agent[8]):null);
		// is_used holds a branch count: 3 gives true and 0 gives false.
		qagentDTO.setIsUsed(agent[9]!=null && (Integer)agent[9] > 0);

		return qagentDTO;
	}

	@Override
	public int getAgentsCount() throws QException {
		try {
			// The count is read as Number, so the int conversion works whatever numeric type the
			// provider returns.
			TypedQuery<Number> query = entityManager.createQuery("select count(a.id) from QueueAgentJpa a", Number.class);
			Number result = query.getSingleResult();
			return result.intValue();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

    @Override
    public List<QueueAgentJpa> getAgentsById(Set<String> ids) throws QException {
        try { 
            // Loads full entities for the given ids; ids that have no row are simply absent from
            // the returned list.
            TypedQuery<QueueAgentJpa> query = entityManager.createQuery("select a from QueueAgentJpa a where a.id in :ids", QueueAgentJpa.class);
            query.setParameter("ids", ids);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public AgentConnectionsDto getConnections(String agentId) throws QException {
        try {
            // A JPQL constructor expression builds the DTO directly from the two connect columns,
            // and it needs the fully qualified class name.
            String select = "select new " + AgentConnectionsDto.class.getName() + "(a.jiqlConnect, a.daemonConnect)";
            TypedQuery<AgentConnectionsDto> query = entityManager.createQuery(select + " FROM QueueAgentJpa a where a.id = :id", AgentConnectionsDto.class);
            query.setParameter("id", agentId);
            // getSingleResult throws when the id has no row, and the catch below surfaces that as
            // a QException.
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public String getVersion(String agentId) {
        // Any failure, including an unknown id, is logged at debug level and turned into null, so
        // callers cannot tell a missing agent from an agent with no version.
        try {
            return (String) getEntityManager().createQuery("SELECT a.jiqlVersion FROM QueueAgentJpa a WHERE a.id = :id").setParameter("id", agentId).getSingleResult();
        } catch (Throwable t) {
            log.debug("Could not get jiql version for agent id [{}]", agentId);
            return null;
        }
    }

    @Override
    public void setAllAgentsDisconnected() {
        try {
            // One timestamp is bound for both disconnect columns, so every agent disconnected by
            // this call records the same time.
            String timestamp = timeUtilV2.getServerTimeAsString();
            String disconnectQuery = getDisconnectAllAgentsQuery();
            Query setJiqlDisconnected = entityManager.createNativeQuery(disconnectQuery);
            setJiqlDisconnected.setParameter("timestamp", timestamp);
            setJiqlDisconnected.setParameter("state", AgentState.UNKNOWN.toString());
            setJiqlDisconnected.executeUpdate();
            entityManager.flush();
        } catch (Throwable e) {
            log.error("Failed to set all agent connection status to disconnected", e);
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void persistConnectionStatus(String queueAgentId, String name, boolean isConnected, boolean isJiql, String version, AgentState agentState, String timestamp) {
        try {
            QueueAgentJpa queueAgent = findById(queueAgentId);
            if (queueAgent != null) {
                // Refresh reloads the row and takes a pessimistic write lock. Concurrent status
                // updates for the same agent therefore apply one after another on current data,
                // not on a stale copy.
                entityManager.refresh(queueAgent, LockModeType.PESSIMISTIC_WRITE);
                queueAgentParameterUtil.changeFieldsOnAgent(queueAgent, name, isConnected, isJiql, version, agentState, timestamp);
                entityManager.merge(queueAgent);
                entityManager.flush();
            } else {
                log.debug("Could not update connection status for agent {}, it does not exist.", queueAgentId);
            }
        } catch (Throwable e) {
            log.error("Failed to update connection status to {} for {}", new Object[] { isConnected, queueAgentId }, e);
        }
    }

	// Applies the disconnect rules of QueueAgentParameterUtil to every row at once. Both connect
	// columns are cleared, a disconnect time is written only where none exists yet, and the state
	// becomes the bound value. An interrupted profile step is rolled back: synchronizing becomes
	// prepared-for-synchronization, and deploying becomes synchronized.
	private String getDisconnectAllAgentsQuery() {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE queue_agents SET ");
		sb.append("jiql_connect = null, ");
		// An agent that is already disconnected keeps its original disconnect time instead of
		// taking this reset's timestamp.
		sb.append("jiql_disconnect = CASE WHEN jiql_disconnect IS NULL THEN :timestamp ELSE jiql_disconnect END, ");
		sb.append("daemon_connect = null, ");
		sb.append("daemon_disconnect = CASE WHEN daemon_disconnect IS NULL THEN :timestamp ELSE daemon_disconnect END, ");
		sb.append("agent_state = :state, ");
		sb.append("prepared_profile_state = ");
		sb.append("    CASE prepared_profile_state ");
		// Enum names are inlined as SQL literals, so the column must store the constant names as
		// text.
		sb.append("        WHEN '"+AgentProfileState.SYNCHRONIZING+"' THEN '"+AgentProfileState.PREPARED_FOR_SYNCHRONIZATION+"' ");
		sb.append("        WHEN '"+AgentProfileState.DEPLOYING+"' THEN '"+AgentProfileState.SYNCHRONIZED+"' ");
		sb.append("        ELSE prepared_profile_state ");
		sb.append("    END ");
		// The 'central' row is left out and keeps its connection state.
		sb.append("WHERE id != 'central' ");
		return sb.toString();
	}

	// The qp_central persistence context is injected through this setter into the field the
	// queries use.
	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
}
