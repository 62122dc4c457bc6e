package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

/**
 * Data access for BranchGroupJpa. A grouping unit is a group at the top of a group tree.
 */
public interface BranchGroupDao extends Dao<BranchGroupJpa> {

	List<BranchGroupJpa> getGroupingUnits();

	BranchGroupJpa getGroupingUnit(Integer groupingUnitId);

	BranchGroupJpa getGroupingUnitByName(String name);

	List<BranchGroupJpa> findAllBranchGroupsByName(String name);

	/**
	 * Besides removing the row, the group is detached from its parent and from its users.
	 */
	void deleteBranchGroup(Integer id) throws QException;

	/**
	 * Method used for getting branch ids registered to a branch group.
	 * 
	 * @param groupID
	 *            the id of the branch group
	 * @param includeSubGroups
	 *            true, if the branch ids of sub-groups shall be included
	 * @return the set of branch ids
	 */
	Set<Integer> getBranchIds(Integer groupID, boolean includeSubGroups) throws QException;

	/**
	 * Method used for getting the branch IDs associated with the branch group,
	 * including the branches associated with sub-groups, if specified
	 * 
	 * @param branchGroup
	 *            the BranchGroupJpa
	 * @param result
	 *            the set of branch IDs (resulting set), note that it can
	 *            contain ID's e.g. when called recursively
	 * @param includeSubGroups
	 *            true, if the branch IDs of sub-groups shall be included
	 * @return the given result set with the branch IDs added
	 */
	Set<Integer> getBranchIdsForGroup(BranchGroupJpa branchGroup, Set<Integer> result, boolean includeSubGroups);

    /**
     * The path holds the group's own name first, then its ancestors' names from nearest to root.
     * The result is null when no group matches.
     */
    BranchGroupJpa getBranchGroupByPath(List<String> path);

}
