/*
 * Keeps configuration timestamps in an in-memory map that is filled lazily on top of
 * ConfigurationTimestampDao. A read loads an agent's rows from the database only the first time
 * that agent is requested. Every write or delete calls the DAO first and then adjusts the map, so
 * if the DAO throws, the cache is left untouched. The single bean instance owns the map that all
 * callers share.
 */
package com.raltarel.qp.core.agent;

import com.raltarel.qp.core.domain.agent.ConfigurationTimestampDao;
import com.raltarel.qp.core.domain.agent.ConfigurationTimestampJpa;
import com.raltarel.qp.exception.QException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Singleton;

@Singleton
public class ConfigurationTimestampCacheManagerBean implements ConfigurationTimestampCacheManager {

	private ConfigurationTimestampDao configurationTimestampDao;

	/**
	 * Maps agent id to branch id to configuration group to timestamp string. An agent present here
	 * has been fully loaded, possibly as an empty map, so it is not queried from the database
	 * again.
	 */
	private Map<String, Map<Integer, Map<ConfigurationGroup, String>>> timeStampsPerAgent = new HashMap<>();

	@EJB
	public void setConfigurationTimestampDao(ConfigurationTimestampDao configurationTimestampDao) {
		this.configurationTimestampDao = configurationTimestampDao;
	}

	/* (non-Javadoc)
	 * @see com.raltarel.qp.core.agent.ConfigurationTimestampCacheManager#update(com.raltarel.qp.core.domain.agent.ConfigurationTimestampJpa)
	 */
	@Override
	public void update(ConfigurationTimestampJpa configurationTimestampJpa) throws QException {
		// First update the database
		configurationTimestampDao.update(configurationTimestampJpa);
		// Then update the cache
		Map<Integer, Map<ConfigurationGroup, String>> agentTimeStamps = getTimeStampsForAgent(
				configurationTimestampJpa.getAgentId());

		// agentTimeStamps is the live cached map. If the agent was not cached yet, it was just
		// loaded from the database, which already holds the new row, and the put below rewrites
		// the same value. Creating and inserting a branch map here updates the cache directly.
		Map<ConfigurationGroup, String> branchTimeStamps = agentTimeStamps
				.get(configurationTimestampJpa.getBranchId());
		if (branchTimeStamps == null) {
			branchTimeStamps = new HashMap<ConfigurationGroup, String>();
			agentTimeStamps.put(configurationTimestampJpa.getBranchId(), branchTimeStamps);
		}
		branchTimeStamps.put(configurationTimestampJpa.getConfigurationGroup(), configurationTimestampJpa.getTimestamp());
	}

	/* (non-Javadoc)
	 * @see com.raltarel.qp.core.agent.ConfigurationTimestampCacheManager#getTimeStampsForAgent(java.lang.String)
	 */
	@Override
	public Map<Integer, Map<ConfigurationGroup, String>> getTimeStampsForAgent(String agentId) throws QException {
		// Returns the cached map itself, not a copy, so any change a caller makes to it is seen by
		// later reads.
		Map<Integer, Map<ConfigurationGroup, String>> agentTimeStamps = timeStampsPerAgent.get(agentId);
		if(agentTimeStamps == null) {
			agentTimeStamps = getTimeStampsForAgentFromDb(agentId);
			timeStampsPerAgent.put(agentId, agentTimeStamps);
		}
		return agentTimeStamps;
	}

	/* (non-Javadoc)
	 * @see com.raltarel.qp.core.agent.ConfigurationTimestampCacheManager#deleteConfigurationGroupsForAllBranches(com.raltarel.qp.core.agent.ConfigurationGroup)
	 */
	@Override
	public void deleteConfigurationGroupsForAllBranches(ConfigurationGroup configurationGroup) throws QException {
		// First update the database
		configurationTimestampDao.deleteByConfigurationGroup(configurationGroup);
    	// Then update the cache
		for(Map<Integer, Map<ConfigurationGroup, String>> agentConfig : timeStampsPerAgent.values()){
			// Removes the group from every branch of every cached agent. Agents not yet cached
			// need no change, because they will load from the database, which is already updated.
			for(Map<ConfigurationGroup, String> branchConfig : agentConfig.values()){
    			branchConfig.remove(configurationGroup);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.raltarel.qp.core.agent.ConfigurationTimestampCacheManager#deleteTimestampsForBranch(java.lang.Integer)
	 */
	@Override
	public void deleteTimestampsForBranch(Integer branchId) throws QException {
    	// First update the database
		configurationTimestampDao.deleteTimestampsForBranch(branchId);
    	// Then update the cache
    	for(Map<Integer, Map<ConfigurationGroup, String>> agentConfig : timeStampsPerAgent.values()){
    		// Drops the branch from every cached agent. If the branch id is absent, remove does
    		// nothing.
    		agentConfig.remove(branchId);
    	}
	}

	/* (non-Javadoc)
	 * @see com.raltarel.qp.core.agent.ConfigurationTimestampCacheManager#deleteAllTimeStamps()
	 */
	@Override
	public void deleteAllTimeStamps() throws QException {
    	// First update the database
		configurationTimestampDao.deleteAll();
    	// Then update the cache
		timeStampsPerAgent = new HashMap<String, Map<Integer,Map<ConfigurationGroup,String>>>();
	}

	/**
	 * Builds an agent's map from its DAO rows, treating a null list as no rows. It stores the
	 * result in timeStampsPerAgent itself as well as returning it.
	 */
	private Map<Integer, Map<ConfigurationGroup, String>> getTimeStampsForAgentFromDb(
			String agentId) throws QException {
		List<ConfigurationTimestampJpa> configurationUpdatesByAgent = configurationTimestampDao
				.getConfigurationUpdatesByAgent(agentId);
		Map<Integer, Map<ConfigurationGroup, String>> agentTimeStamps = new HashMap<Integer, Map<ConfigurationGroup,String>>();
		if (configurationUpdatesByAgent != null) {
			for (ConfigurationTimestampJpa configurationUpdate : configurationUpdatesByAgent) {
				addTimeStampsToEachBranch(agentTimeStamps, configurationUpdate);
			}
		}
		timeStampsPerAgent.put(agentId, agentTimeStamps);
		return agentTimeStamps;
	}

	/**
	 * Files one row under its branch id and creates the branch map on first use. A later row with
	 * the same branch and group replaces the earlier timestamp, so among duplicates the last row
	 * the DAO returns wins.
	 */
	private void addTimeStampsToEachBranch(
			Map<Integer, Map<ConfigurationGroup, String>> agentTimeStamps,
			ConfigurationTimestampJpa configurationUpdate) {
		Integer branchId = configurationUpdate.getBranchId();
		Map<ConfigurationGroup, String> branchTimeStamps = agentTimeStamps.get(branchId);
		if(branchTimeStamps == null){
			branchTimeStamps = new HashMap<ConfigurationGroup, String>();
			agentTimeStamps.put(branchId, branchTimeStamps);
		}
		branchTimeStamps.put(configurationUpdate.getConfigurationGroup(), configurationUpdate.getTimestamp());
	}

}
