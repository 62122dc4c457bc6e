/*
 * Declares a local contract for timestamps keyed first by agent id, then branch id, then
 * ConfigurationGroup. It offers one update and three delete scopes: a single group across all
 * branches, a single branch, or everything.
 */
package com.raltarel.qp.core.agent;

import com.raltarel.qp.core.domain.agent.ConfigurationTimestampJpa;
import com.raltarel.qp.exception.QException;

import java.util.Map;

import javax.ejb.Local;

@Local
public interface ConfigurationTimestampCacheManager {

	void update(ConfigurationTimestampJpa configurationTimestampJpa) throws QException;

	Map<Integer, Map<ConfigurationGroup, String>> getTimeStampsForAgent(String agentId) throws QException;

	void deleteConfigurationGroupsForAllBranches(ConfigurationGroup configurationGroup) throws QException;

	void deleteTimestampsForBranch(Integer branchId) throws QException;

	void deleteAllTimeStamps() throws QException;

}
