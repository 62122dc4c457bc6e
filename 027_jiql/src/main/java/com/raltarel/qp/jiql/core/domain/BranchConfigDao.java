package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

/**
 * Database operations on objects of class BranchConfigJpa
 * 
 */
public interface BranchConfigDao extends Dao<BranchConfigJpa> {

	/**
	 * Retrieves version number for selected branch
	 * 
	 * @param branchId
	 * @return
	 * @throws QException
	 */
	public Integer getVersion(Integer branchId) throws QException;

	/**
	 * Deletes all data from BranchConfigJpa table for selected branch
	 * 
	 * @param branchId
	 * @throws QException
	 */
	void deleteByBranch(Integer branchId) throws QException;

	/**
	 * Adds new branch publish entry
	 * 
	 * @param id
	 * @param version
	 * @param branchConfigurationTimestamps
	 * @param widgetVersions
	 * @throws QException
	 */
	void addBranchPublish(Integer id, Integer version, String branchConfigurationTimestamps, String widgetVersions)
			throws QException;

	/**
	 * Gets first stored branchPublish task
	 * 
	 * @return
	 */
	BranchPublishJpa getBranchPublishTask();

	/**
	 * Removes stored entry for selected branchPublish id
	 * 
	 * @param id
	 * @return
	 */
	boolean deleteBranchPublishTask(Integer id);
}
