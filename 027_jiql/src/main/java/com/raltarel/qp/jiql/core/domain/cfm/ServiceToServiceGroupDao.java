/*
 * Declares storage for links between a branch's services and service groups: bulk removal by
 * branch or by group, and lookup of the group a branch's service belongs to.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

public interface ServiceToServiceGroupDao extends Dao<ServiceToServiceGroupJpa> {

	void deleteByBranch(Integer branchId) throws QException;

	ServiceGroupJpa findByBranchAndService(Integer branchId, Integer serviceOrigId) throws QException;

	void deleteByServiceGroup(Integer serviceGroupId) throws QException;
}
