package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.TimeZone;

/**
 * Database operations on objects of class BranchJpa
 * 
 */
public interface BranchDao extends Dao<BranchJpa> {

	/**
	 * Retrieves branch with selected name
	 * 
	 * @param name
	 * @return
	 */
	BranchJpa getBranch(String name);

	/**
	 * Retrieves branch names with branch ids from list
	 * 
	 * @param branchIds
	 * @return
	 * @throws QException
	 */
	List getBranchNames(List<Integer> branchIds) throws QException;

	/**
	 * Gets the branch by prefix.
	 * 
	 * @param prefix
	 *            the prefix to match
	 * @return The branch whose prefix string match.
	 */
	BranchJpa getBranchByPrefix(String prefix) throws QException;

	/**
	 * Gets the configuration version of a branch
	 * 
	 * @param branchId
	 *            The database id of the branch.
	 * @return The configuration version of the supplied branch.
	 * @throws QException
	 */
	Integer getBranchConfigurationVersion(Integer branchId) throws QException;

	/**
	 * Returns the time zone of the given branch.
	 */
	TimeZone getTimeFromBranch(Integer branchId) throws QException;
	
	/**
	 * Two variants: one takes a single branch id, the other takes no argument.
	 */
	void clearTimeZoneCache (Integer branchId) throws QException;
	
	void clearTimeZoneCache () throws QException;

	/**
	 * Retrieves the name of the selected branch
	 * 
	 * @param branchId
	 * @return
	 * @throws QException
	 */
	String getBranchName(Integer branchId) throws QException;

	/**
	 * Takes a list of branch ids, like getBranchNames, but returns the branches rather than their
	 * names.
	 */
	List getBranches(List<Integer> branchIds) throws QException;

	/**
	 * Retrieves all branch ids
	 * 
	 * @return
	 * @throws QException
	 */
	List<Integer> getAllBranchIds() throws QException;

	/**
	 * Retrieves all time zones
	 * 
	 * @return
	 * @throws QException
	 */
	List<TimeZone> getAllTimeZones() throws QException;

}
