package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface ServiceDao extends Dao<ServiceJpa>{
	
	/**
	 * Gets a list of all services ordered by internal name.
	 */
	public List<ServiceJpa> getServicesOrderedByInternalName() throws QException;

	/**
	 * Gets a list of services for a branch profile.
	 */
	public List<ServiceJpa> findServicesForBranchProfile(Integer branchProfileId) throws QException;

	/**
	 * Gets service names for the specified branch profile.
	 */
	public List<String> findServicesForBranchProfile(Integer branchProfileId, int maxCount) throws QException;

	/**
	 * Counts the services for a branch profile.
	 */
	public int countServicesForBranchProfile(Integer branchProfileId) throws QException;

	/**
	 * Counts the services in the system.
	 */
	public int countServicesInSystem() throws QException;

	/**
	 * Gets the external name of the specified service.
	 */
	public String getServiceExternalName(Integer serviceId) throws QException;

	/**
	 * Declares QException like every lookup here, so callers must handle failure.
	 */
	public String getServiceInternalName(Integer serviceId) throws QException;

	public Integer getServiceTargetTransactionTime(Integer id) throws QException;

	/**
	 * The argument is used as the name to match, exactly as passed.
	 */
	public ServiceJpa getServiceByInternalName(String internalName) throws QException;

	/**
	 * Returns only ids. getServicesForBranchProfile takes the same kind of argument and returns
	 * full entities.
	 */
	public List<Integer> getBookableServiceIdsForBranchProfile(Integer branchProfileId) throws QException;

	public List<ServiceJpa> getServicesForBranchProfile(Integer id)throws QException ;

}
