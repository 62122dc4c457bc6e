package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

/**
 * Holds one timestamp per branch and configuration group.
 */
public interface ConfigurationTimestampDao extends Dao<ConfigurationTimestampJpa> {

	/**
	 * Fetches a ConfigurationTimestampJpa for the given branch and configuration group.
	 * 
	 * @param branchId
	 * @param configurationGroup
	 * @return the ConfigurationTimestampJpa if it is found for the branch, null otherwise.
	 * @throws com.raltarel.qp.exception.QException in case of fault/error.
	 */
	public ConfigurationTimestampJpa getConfigurationUpdatesByBranchAndGroup(Integer branchId, ConfigurationGroup configurationGroup) throws QException;

	/**
	 * Deletes all the timestamps for a branch
	 * 
	 * @param branchId
	 * @throws com.raltarel.qp.exception.QException in case of fault/error.
	 */
	public void deleteTimestampsByBranch(Integer branchId) throws QException;
}
