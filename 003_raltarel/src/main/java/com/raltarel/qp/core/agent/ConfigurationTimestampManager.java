/*
 * Declares the local contract for recording when agent-wide or branch configuration groups change.
 * It also reads the resulting timestamps merged per agent or per branch, and deletes per branch or
 * in full.
 */
package com.raltarel.qp.core.agent;

import com.raltarel.qp.exception.QException;

import java.util.Map;

import javax.ejb.Local;

@Local
public interface ConfigurationTimestampManager {

	void agentConfigurationUpdated(String agentId, ConfigurationGroup configurationGroup) throws QException;

	void branchConfigurationUpdated(Integer branchId, ConfigurationGroup configurationGroup) throws QException;

	Map<ConfigurationGroup, String> getTimeStampsForAgent(String agentId) throws QException;

	Map<ConfigurationGroup, String> getTimeStampsForBranch(String agentId, Integer branchId) throws QException;

	void deleteTimestampsForBranch(Integer branchId) throws QException;

	void deleteAllTimeStamps() throws QException;

	/**
	 * Variant of the two-argument branchConfigurationUpdated that takes the update time from the
	 * caller.
	 */
	void branchConfigurationUpdated(Integer branchId, ConfigurationGroup configurationGroup, String updateTime) throws QException;

}
