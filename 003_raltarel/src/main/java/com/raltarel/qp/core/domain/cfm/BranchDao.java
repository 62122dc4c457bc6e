/*
 * Declares the branch lookups the persistence layer offers on top of the generic Dao operations
 * for BranchJpa. It covers single branches by id, name or prefix, and lists by free text, profile
 * or id list. It also covers branch parameters and projections into connector DTOs such as
 * TinyBranch, BranchListBranch, BranchPublishBranch and BranchIdAndTimeZone. All methods except
 * getAllBranchIds, getAllEnabledBranchIds and getBranchList declare QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.connectors.dto.BranchListBranch;
import com.raltarel.qp.api.connectors.dto.BranchPublishBranch;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.core.domain.publish.BranchPublishState;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

public interface BranchDao extends Dao<BranchJpa> {

	List<BranchJpa> getAllBranches() throws QException;

	/**
	 * Neither id set declares QException, unlike the entity lookups around them, so any failure
	 * here can only reach callers as an unchecked exception.
	 */
	Set<Integer> getAllBranchIds();
	Set<Integer> getAllEnabledBranchIds();

	BranchJpa getBranch(Integer id) throws QException;

	BranchJpa getBranchByName(String name) throws QException;
	List<BranchJpa> findByFreeText(String freeText) throws QException;

	List<BranchJpa> findBranchesBranchProfile(Integer branchProfileId) throws QException;

	Integer getBranchProfileIdByBranchId(Integer branchId) throws QException;

	List<BranchParameterJpa> getAllBranchParameters() throws QException;

	BranchParameterJpa findBranchParameter(String name) throws QException;

	BranchJpa findByBranchPrefix(String branchPrefix) throws QException;

	/**
	 * maxResults bounds the returned list, while countBranchesForEquipmentProfile below returns an
	 * int count for the same profile id.
	 */
	List<String> findBranchesForEquipmentProfile(Integer id, int maxResults) throws QException;

	int countBranchesForEquipmentProfile(Integer id) throws QException;

    /**
     * from and to select the rows from index from up to, but not including, index to (all rows
     * when from is not below to), and orderByColumn with isAscending sets the sort applied before
     * paging.
     */
    List<BranchPublishState> getBranchList(int from, int to, String orderByColumn, boolean isAscending, String typedText);

    Boolean isMobileEnabled(Integer branchId) throws QException;

	String getBranchName(Integer branchId) throws QException;

	List<BranchJpa> getBranches(List<Integer> branchIds) throws QException;

    List<TinyBranch> getTinyBranches(String userId) throws QException;

    /**
     * Overload of the method above that adds searchCriteria to the same user-scoped lookup.
     */
    List<TinyBranch> getTinyBranches(String userId, String searchCriteria) throws QException;

	List<BranchListBranch> findBranchListBranches(Integer branchProfileId) throws QException;

	List<BranchPublishBranch> findBranchPublishBranches() throws QException;

	List<BranchIdAndTimeZone> getIdAndTimeZoneForAllBranches() throws QException;
}
