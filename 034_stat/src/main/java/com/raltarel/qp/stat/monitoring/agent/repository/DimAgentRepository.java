package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.monitoring.agent.dao.DimAgentDAO;
import com.raltarel.qp.stat.monitoring.agent.dao.DimBranchAgentDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.agent.dto.DimBranchAgent;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps one current agent dimension entry per origin id and caches it. A changed host, name or
 * known version closes that entry and opens a new one. Filling in a version that is still unknown
 * updates the entry in place.
 */
@Component
public class DimAgentRepository {
	
	private Logger log = LoggerFactory.getLogger(getClass());
	
	DimAgentDAO agentDao;
	private DimBranchAgentDAO branchAgentDao;
	private AsfAgentStatusRepository agentCurrentStatusRepository;
	private FactAgentTimeRepository agentTimeRepository;
	private final EntityCache<String, DimAgent> cache = new EntityCache<>();

	@Autowired
	public void setDimAgentDao(DimAgentDAO dimAgentDao) {
		this.agentDao = dimAgentDao;
	}

	@Autowired
	public void setDimBranchAgentDao(DimBranchAgentDAO branchAgentDao) {
		this.branchAgentDao = branchAgentDao;
	}

	@Autowired
	public void setAgentCurrentStatusRepository(AsfAgentStatusRepository agentCurrentStatusRepository) {
		this.agentCurrentStatusRepository = agentCurrentStatusRepository;
	}

	@Autowired
	public void setAgentTimeRepository(FactAgentTimeRepository agentTimeRepository) {
		this.agentTimeRepository = agentTimeRepository;
	}
	
	/**
	 * Creates an agent if it does not exist.
	 * If it exists but host or name has changed, or an already known jiql and/or daemon version differs, create a new entry and update references to the new entry
	 * If the historic entry has null version keys and the changes contain versions for them, these will be updated
	 * Otherwise the current entry will be returned un-changed
	 *
	 * @param changes The received agent data
	 * @return the current agent entry
	 */
	public DimAgent getCreateOrUpdateAgent(DimAgent changes) {
		
		// Comes from the cache when present, so the checks below compare against the cached entry.
		DimAgent persistedAgent = getAgent(changes.getOriginId());
		
		// Order matters: a new entry wins over an in-place update. A payload that changes the host
		// and also supplies a missing version yields a new entry carrying both.
		if(persistedAgent == null) {
			//New agent must create new entry
			return createNewAgent(changes);
		} else if(shouldNewAgentEntryBeCreated(persistedAgent, changes)) {
			//Create new entry and update agent references
			return createNewAgentAndUpdateReferences(persistedAgent, changes);
		} else if(updateAgentEntry(persistedAgent, changes)) {
			//Set already known versions if changed entry has nulls
			setKnownVersionsIfChangedVersionsAreNull(changes, persistedAgent);
			//Update the entry
			return updateAgentUnknownVersions(changes);
		}
		// Also reached when the received data is all nulls or equal to the entry; nothing is
		// written.
		return persistedAgent;
	}

	/**
	 * If no agent can be found in the cache for the received agent id 
	 * attempt to load an agent from db.
	 * 
	 * @param agentOrigId - the agent orig id
	 * @return the agent found or null.
	 */
	public DimAgent getAgent(String agentOrigId) {
		// Only hits are cached, so an unknown origin id goes to the database on every call.
		DimAgent agent = cache.get(agentOrigId);
		if (agent == null) {
			log.debug("No cached agent found for [{}], checking DB", agentOrigId);
			agent = agentDao.loadById(agentOrigId);
			if (agent == null) {
				log.debug("No agent found for: {} in the db", agentOrigId);
			} else {
				cache.store(agentOrigId, agent);
			}
		} else {
			log.debug("Found agent [{}] in cache.", agentOrigId);
		}
		return agent;
	}
	
	public List<DimBranchAgent> getAgentBranches(String agentOrigId) {
		DimAgent agent = cache.get(agentOrigId);
		if (agent == null) {
			log.debug("No cached agent found for [{}], checking DB", agentOrigId);
			agent = agentDao.loadById(agentOrigId);
			if (agent == null) {
				log.debug("No agent found for: {} in the db", agentOrigId);
			} else {
				cache.store(agentOrigId, agent);
			}
		} else {
			log.debug("Found agent [{}] in cache.", agentOrigId);
		}
		if (agent == null) {
			return new ArrayList<>();
		}
		return branchAgentDao.getBranchConnectionsForAgent(agent.getId());
	}
	
	/**
	 * Set the known versions if the received versions are null
	 * 
	 * @param changes The new received agent data
	 * @param persistedAgent The agent entry the new data is attempted to be fitted into
	 */
	private void setKnownVersionsIfChangedVersionsAreNull(DimAgent changes, DimAgent persistedAgent) {
		//Set known versions if changes has none
		if(persistedAgent.getDaemonVersionKey() != null && changes.getDaemonVersionKey() == null){
			changes.setDaemonVersionKey(persistedAgent.getDaemonVersionKey());
		}
		if(persistedAgent.getJiqlVersionKey() != null && changes.getJiqlVersionKey() == null){
			changes.setJiqlVersionKey(persistedAgent.getJiqlVersionKey());
		}
	}

	/**
	 * Update the versions of the agent entry that has unknown jiql and/or daemon versions
	 * @param changes The agent data that should be used to update the persisted agent entry
	 * @return	The persisted agent entry
	 */
	private DimAgent updateAgentUnknownVersions(DimAgent changes) {
		// Reloads after the update and caches the reloaded row rather than the received object.
		agentDao.updateUnknownVersions(changes.getOriginId(), changes.getJiqlVersionKey(), changes.getDaemonVersionKey());
		DimAgent persistedAgent = agentDao.loadById(changes.getOriginId());
		cache.store(persistedAgent.getOriginId(), persistedAgent);
		return persistedAgent;
	}
	
	/**
	 * Opens one connection per branch key to the new entry's id. An empty set still calls the DAO
	 * with an empty list.
	 */
	private void createNewBranchConnections(DimAgent newAgent, Set<Long> branchKeysToConnect) {
		List<DimBranchAgent> agentBranchConnections = new ArrayList<>();
		for(Long branchKey : branchKeysToConnect) {
			DimBranchAgent branchAgent = new DimBranchAgent();
			branchAgent.setBranchKey(branchKey);
			branchAgent.setAgentKey(newAgent.getId());
			branchAgent.setStartDate(getCurrentTimeAsSqlDate());
			agentBranchConnections.add(branchAgent);
		}
		branchAgentDao.createNewConnections(agentBranchConnections);
	}

	/**
	 * The old entry is closed and evicted before the insert, so the cache ends up holding only the
	 * new entry. Branch keys are read from the old connections before those are closed, then
	 * reopened against the new id. Current status and fact times are repointed last.
	 */
	private DimAgent createNewAgentAndUpdateReferences(DimAgent persistedAgent, DimAgent changes) {
		closeAgent(persistedAgent);
		DimAgent newAgent = createNewAgent(persistedAgent, changes);
		Set<Long> branchKeys = getAgentBranchKeys(persistedAgent.getId());
		closeOldAgentBranchConnections(persistedAgent.getId());
		createNewBranchConnections(newAgent, branchKeys);
		updateAsfAgentStatus(newAgent);
		updateFactAgentTimes(persistedAgent, newAgent);
		return newAgent;
	}

	private DimAgent createNewAgent(DimAgent persistedAgent, DimAgent changes) {
		// Mutates and inserts the received object itself, so callers see the merged values
		// afterwards.
		changes.setStartDate(getCurrentTimeAsSqlDate());
		//Transfer some static data
		if(changes.getHost() == null && persistedAgent.getHost() != null) {
			changes.setHost(persistedAgent.getHost());
		}
		if(changes.getName() == null && persistedAgent.getName() != null) {
			changes.setName(persistedAgent.getName());
		}
		//Transfer known versions if they are null on the changes entry
		if(changes.getJiqlVersionKey() == null && persistedAgent.getJiqlVersionKey() != null){
			changes.setJiqlVersionKey(persistedAgent.getJiqlVersionKey());
		}
		if(changes.getDaemonVersionKey() == null && persistedAgent.getDaemonVersionKey() != null){
			changes.setDaemonVersionKey(persistedAgent.getDaemonVersionKey());
		}
		DimAgent newAgent = agentDao.insert(changes);
		// Cached under the origin id, replacing the entry that closeAgent evicted.
		cache.store(newAgent.getOriginId(), newAgent);
		return newAgent;
	}
	
	/**
	 * Update all fact agent time entries to reference new agent
	 * 
	 * @param oldAgent - The agent that should be replaced
	 * @param newAgent - The agent that should replace oldAgent
	 */
	private void updateFactAgentTimes(DimAgent oldAgent, DimAgent newAgent) {
		agentTimeRepository.updateAgentKey(oldAgent, newAgent);
	}

	/**
	 * Update asf entry to reference new agent
	 * @param newAgent - The agent that current status should reference
	 */
	private void updateAsfAgentStatus(DimAgent newAgent) {
		agentCurrentStatusRepository.updateAgentKey(newAgent.getOriginId(), newAgent.getId());
	}

	private void closeOldAgentBranchConnections(Long agentId) {
		// Every connection returned for the old id gets the current time as end date and is closed
		// in one DAO call.
		List<DimBranchAgent> oldConnections = branchAgentDao.getBranchConnectionsForAgent(agentId);
		for(DimBranchAgent branchAgent : oldConnections) {
			branchAgent.setEndDate(getCurrentTimeAsSqlDate());
		}
		branchAgentDao.closeConnections(oldConnections);
	}

	/**
	 * Get an agent info by id
	 * @param id - The id on the agent
	 * @return All information about the agent
	 */
	public DimAgent getById(Long id) {
		// throwValidationError always throws, so a null id never reaches the DAO.
		if(id == null) {
			throwValidationError("id of agent to load must be specified");
		}
		return agentDao.getByAutoGeneratedId(id);
	}
	
	/**
	 * Closes an agent entry by setting an end date
	 * @param agentToChange - The agent entry to close
	 */
	public void closeAgent(DimAgent agentToChange) {
		agentDao.updateEndDate(agentToChange, getCurrentTimeAsSqlDate());
		// Evicted after the end date is written, so the next lookup reloads instead of returning
		// the closed entry.
		cache.remove(agentToChange.getOriginId());
	}

	/**
	 * Get the keys of all branches related to an agent
	 * @param agentId - The agent id
	 * @return The keys of all branches connected to the agent
	 */
	private Set<Long> getAgentBranchKeys(Long agentId) {
		List<DimBranchAgent> agentBranches = branchAgentDao.getBranchConnectionsForAgent(agentId);
		// A set, so a branch listed by several connections is reconnected only once.
		Set<Long> branchIds = new HashSet<>();
		for(DimBranchAgent branchAgent : agentBranches) {
			branchIds.add(branchAgent.getBranchKey());
		}
		return branchIds;
	}

	/**
	 * Determines if a new agent entry should be created or the current one 
	 * should be used.
	 * 
	 * @param persistedAgent The current agent entry
	 * @param changes The changes to the agent to be applied if new entry is to be created
	 * @return True if entry should be created else false
	 */
	private boolean shouldNewAgentEntryBeCreated(DimAgent persistedAgent, DimAgent changes) {
		// Host and name also count as changed when the persisted value is null. A newly known
		// version does not; updateAgentEntry handles that case.
		if (valueHasChanged(persistedAgent.getHost(), changes.getHost())) {
			return true;
		}
		if(valueHasChanged(persistedAgent.getName(), changes.getName())) {
			return true;
		}
		if (versionHasChanged(persistedAgent.getJiqlVersionKey(), changes.getJiqlVersionKey())) {
			return true;
		}
		if (versionHasChanged(persistedAgent.getDaemonVersionKey(), changes.getDaemonVersionKey())) {
			return true;
		}
		
		return false;
	}

	/**
	 * A value has changed if the received value is set and differs from the persisted one
	 * (a missing persisted value counts as different).
	 */
	private boolean valueHasChanged(Object persisted, Object changes) {
		// A null received value is never a change, so a payload without host or name keeps the
		// current entry.
		if(persisted == null && changes != null) {
			return true;
		}
		else if(persisted != null && changes != null && !persisted.equals(changes)) {
			return true;
		}
		return false;
	}
	
	private boolean versionHasChanged(Object persisted, Object changes) {
		// Example: persisted 3, received 4 is a change. Persisted null, received 4 is not a change
		// here.
		if (persisted != null && changes != null && !persisted.equals(changes)) {
			return true;
		}
		return false;
	}

	/**
	 * True if the changes contain a version that is still unknown on the persisted entry
	 */
	protected boolean updateAgentEntry(DimAgent persisted, DimAgent changes) {
		//If the persisted entry already has versions, dont try to update
		if (persisted.getJiqlVersionKey() == null && changes.getJiqlVersionKey() != null) {
			return true;
		}
		if (persisted.getDaemonVersionKey() == null && changes.getDaemonVersionKey() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Creates an agent info entry and populate local cache with the generated agent info. Synchronized; returns the existing entry if found instead of creating
	 * a duplicate entry.
	 * @param agent - The agent to be added to db
	 * @return The inserted agent entry
	 */
	private synchronized DimAgent createNewAgent(DimAgent agent) {
		// Checked again under the lock, so two threads that both missed in getCreateOrUpdateAgent
		// insert only one entry for an origin id.
		DimAgent persistedAgent = getAgent(agent.getOriginId());
		if(persistedAgent == null) {
			agent.setStartDate(getCurrentTimeAsSqlDate());
			persistedAgent = agentDao.insert(agent);
			cache.store(persistedAgent.getOriginId(), persistedAgent);
		}
		return persistedAgent;
	}

	/**
	 * Construct an sql.Timestamp from current time
	 * @return the current time
	 */
	private Timestamp getCurrentTimeAsSqlDate() {
		return new Timestamp(new Date().getTime());
	}
	
	/**
	 * Throws an IllegalArgumentException containing the received message
	 * @param message the exception message
	 */
	protected void throwValidationError(String message) {
		throw new IllegalArgumentException(message);		
	}

	public List<Long> getAllNonRetiredAgentIds() {
		return agentDao.getAllNonRetiredAgentIds();
	}

	public DimAgent loadById(String originId) {
		return agentDao.loadById(originId);
	}
	
	public List<DimAgent> getAllNonRetiredAgents() {
		return agentDao.getAllNonRetiredAgents();
	}

	public void evictCache(String agentId) {
		// Drops only the cached entry; the next getAgent reloads it from the database.
		cache.remove(agentId);
	}

	protected void evictCache() {
		cache.clear();
	}
	
}
