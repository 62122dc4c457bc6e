/*
 * Local EJB contract for service groups. It lists groups per branch profile, deletes groups in
 * bulk by id, and finds the services, queue agent ids and branch ids linked to groups.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface ServiceGroupDao extends Dao<ServiceGroupJpa> {

	List<ServiceGroupJpa> getServiceGroupsForBranchProfile(Integer branchProfileId) throws QException;

	List<Integer> getAllServicesUsedInAnyServiceGroup() throws QException;

	void deleteByIds(Set<Integer> serviceGroupIds) throws QException;

    List<String> getQAgentIdsWhereServicesAreUsed(List<Integer> serviceIds) throws QException;

	List<Integer> getBranchIdsWhereServicesAreUsed(List<Integer> serviceIds) throws QException;

}
