/*
 * Records a branch dimension entry and keeps the branch's link to its reporting agent current.
 * createOrUpdateBranch first writes the branch through DimBranchDAO to get its key. It then either
 * resolves the agent through DimAgentRepository and makes sure the branch's open connection points
 * at that agent's current entry, or, when no agent is given, ends whatever connection the branch
 * has. A changed link is closed with an end date and a new connection row is opened, rather than
 * the old row being edited.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.json.Branch;
import com.raltarel.qp.stat.monitoring.agent.dao.DimBranchAgentDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.agent.dto.DimBranchAgent;

import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimBranchRepository {
	
	private Logger log = LoggerFactory.getLogger(getClass());
	
	private DimBranchDAO branchDao;
	private DimBranchAgentDAO branchAgentDao;
	private DimAgentRepository agentRepository;
	
	public Long createOrUpdateBranch(Long clientId, Branch branch, DimAgent agent) {
		Long branchKey = branchDao.createOrUpdateDimension(clientId, branch);
		if (agent != null) {
			// The agent is replaced by the entry getCreateOrUpdateAgent returns, because a changed
			// host, name or known version closes the old agent row and inserts a new one with a
			// new id; connecting with the received object's id would link the branch to the closed
			// entry.
			agent = agentRepository.getCreateOrUpdateAgent(agent);
			getOrCreateAgentConnection(branchKey, agent);
		} else {
			// No agent was reported, so the branch's open connection, if there is one, is ended at
			// the current time; a branch with no connection is left unchanged.
			DimBranchAgent existingConnection = branchAgentDao.getAgentConnectionForBranch(branchKey);
			if(existingConnection != null) {
				existingConnection.setEndDate(getCurrentTime());
				branchAgentDao.closeConnection(existingConnection);
			}
		}
		return branchKey;
	}
	
	public void deleteBranch(Branch retiredBranch, Long clientId) {
		branchDao.delete(clientId, retiredBranch);
	}
	
	public void evictCache(Long clientId, Long branchId) {
		branchDao.evictCache(clientId, branchId);
	}

	/**
	 * Returns the branch's current agent connection, creating it or replacing it
	 * if it does not reference the given agent.
	 * @param branchKey the branch key
	 * @param agent the agent the branch should be connected to
	 */
	public DimBranchAgent getOrCreateAgentConnection(Long branchKey, DimAgent agent) {
		// Looks up the branch's single current connection; null means the branch has never been
		// linked or its last link was closed.
		DimBranchAgent agentConnection = branchAgentDao.getAgentConnectionForBranch(branchKey);
		if(agentConnection == null) {
			log.debug("Branch '{}' does not have any existing agent connections, creating connection to agent: {}", branchKey, agent);
			agentConnection = createBranchAgent(branchKey, agent.getId());
			agentConnection = branchAgentDao.createNewConnection(agentConnection);
		}
		else if(connectionHasChanged(agentConnection, agent, branchKey)) {
			log.debug("Branch '{}' has new agent reference: {}", branchKey, agent);
			// The old link gets an end date before it is closed so its period stays recorded; the
			// replacement starts from a fresh timestamp taken just after, so for agent key 7
			// replaced by 12 there is one row ending now and one starting now.
			agentConnection.setEndDate(getCurrentTime());
			branchAgentDao.closeConnection(agentConnection);
			DimBranchAgent newConnection = createBranchAgent(branchKey, agent.getId());
			agentConnection = branchAgentDao.createNewConnection(newConnection);
		}
		return agentConnection;
	}

	private DimBranchAgent createBranchAgent(Long branchId, Long agentId) {
		DimBranchAgent agentConnection = new DimBranchAgent();
		agentConnection.setBranchKey(branchId);
		agentConnection.setAgentKey(agentId);
		agentConnection.setStartDate(getCurrentTime());
		return agentConnection;
	}

	/**
	 * @return the current time
	 */
	private Timestamp getCurrentTime() {
		return new Timestamp(new Date().getTime());
	}

	/**
	 * @return true if the connection does not reference the given agent and branch
	 */
	private boolean connectionHasChanged(DimBranchAgent currentConnection, DimAgent agent, Long branchId) {
		// Any difference in agent key or branch key counts as a change: a connection with agent
		// key 7 checked against an agent whose id is 12 gives true, and the caller closes and
		// recreates the link.
		return currentConnection == null || 
			   !currentConnection.getAgentKey().equals(agent.getId()) ||
			   !currentConnection.getBranchKey().equals(branchId);
	}

	@Autowired
	public void setDimBranchDao(DimBranchDAO branchDao) {
		this.branchDao = branchDao;
	}

	@Autowired
	public void setDimBranchAgentDao(DimBranchAgentDAO branchAgentDao) {
		this.branchAgentDao = branchAgentDao;
	}

	@Autowired
	public void setAgentRepository(DimAgentRepository agentRepository) {
		this.agentRepository = agentRepository;
	}

	/**
	 * Resolves the surrogate branch key to the branch's origin id by loading the full branch
	 * entry.
	 */
	public Long getBranchOriginId(Long branchKey) {
		DimBranch branch = getExistingBranch(branchKey);
		return branch.getOriginId();
	}
	
	public DimBranch findByOriginId(Long originId) {
		return branchDao.findByOriginId(originId);
	}

	public DimBranch getExistingBranch(Long branchKey) {
		return branchDao.findById(branchKey);
	}

}
