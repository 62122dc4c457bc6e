/*
 * Contract for reading, writing and removing a configuration timestamp string kept for each branch
 * and configuration group.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.exception.QException;

public interface ConfigurationTimestampManager {

	String getTimeStampByBranchAndGroup(Integer branchId, ConfigurationGroup configurationGroup) throws QException;

	void updateTimestamp(Integer branchId, ConfigurationGroup configurationGroup, String timestamp) throws QException;

	void deleteTimestampsForBranch(Integer branchId) throws QException;

}
