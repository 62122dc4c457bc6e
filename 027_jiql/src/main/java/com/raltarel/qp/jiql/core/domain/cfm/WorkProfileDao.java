/*
 * Declares lookups for work profile entities on top of the generic Dao contract: by name, by
 * branch (optionally narrowed to a queue or loaded with calling rules), by branch plus original
 * id, single-profile loads, and a query returning Integer values for unused profiles; every method
 * may throw QException.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface WorkProfileDao extends Dao<WorkProfileJpa> {

	List<WorkProfileJpa> findByName(String name) throws QException;

	List<WorkProfileJpa> findByBranch(Integer branchId) throws QException;
	List<WorkProfileJpa> findShallowWorkProfilesByBranch(Integer branchId) throws QException;
	List<WorkProfileJpa> findShallowWorkProfilesByBranchAndQueue(Integer branchId,Integer queueId) throws QException;
	WorkProfileJpa getTinyWorkProfile(Integer id) throws QException;
	List<Integer> findUnusedWorkProfiles() throws QException;
	WorkProfileJpa findByBranchAndOrigId(Integer branchId, Integer origId) throws QException;
	List<WorkProfileJpa> findByBranchWithCallingRules(Integer branchId) throws QException;
	WorkProfileJpa getWorkProfileConfiguration(Integer branchId,Integer origId) throws QException;

}
