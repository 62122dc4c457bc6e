/*
 * Declares the local EJB contract for branches. It lists them in several views (BranchDTO,
 * TinyBranch, BranchListBranch, BranchPublishBranch), creates, reads, updates and deletes them by
 * id or name, reads branch units and unit identifiers scoped by profile ids, and reads and updates
 * branch parameters. Every method but the two sendBranchStatMessage-style and user-name lookups
 * declares QException.
 */
package com.raltarel.qp.cfm.api;

import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.BranchListBranch;
import com.raltarel.qp.api.connectors.dto.BranchParameter;
import com.raltarel.qp.api.connectors.dto.BranchPublishBranch;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.SimpleBranch;
import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface BranchManager {

	List<BranchDTO> getAllBranches() throws QException;

	List<TinyBranch> getBranches() throws QException;

	List<TinyBranch> findBranches(String filter) throws QException;

	List<BranchDTO> getAllBranchesForCurrentUser() throws QException;
	
	/**
	 * Returns a BranchDTO rather than void, so callers should take the saved state from the
	 * result.
	 */
	BranchDTO saveBranch(BranchDTO branch) throws QException;
	
	BranchDTO getBranch(Integer id) throws QException;

	List<BranchDTO> searchBranches(String searchString) throws QException;

	/**
	 * One of two delete variants; deleteBranchAndRemoveFromAssignedUsers also covers the users
	 * assigned to the branch.
	 */
	void deleteBranch(Integer id) throws QException;

	void deleteBranchAndRemoveFromAssignedUsers(Integer id) throws QException;

	List<BranchDTO> findBranchesByBranchProfile(Integer branchProfileId) throws QException;
	
	/**
	 * Both profile ids are passed alongside the branch id, so units are resolved against a given
	 * branch profile and equipment profile.
	 */
	List<BranchUnitDTO> getBranchUnits(Integer branchId, Integer branchProfileId, Integer equipmentProfileId) throws QException;

	List<UnitIdentifierDTO> getBranchUnitIdentifiers(Integer branchId, Integer equipmentProfileId, UnitType type) throws QException;
	
	/**
	 * Takes no branch and returns BranchParameterDTO, unlike the overload further down that takes
	 * a branch id and returns BranchParameter.
	 */
	List<BranchParameterDTO> getBranchParameters() throws QException;

	/**
	 * Overloads getBranches(): takes a user name, returns a set of integers instead of a list, and
	 * declares no QException.
	 */
	Set<Integer> getBranches(String username);

	/**
	 * The SimpleBranch methods form a separate create, read and update path beside the BranchDTO
	 * one used by saveBranch and getBranch.
	 */
	SimpleBranch createBranch(SimpleBranch branch) throws QException;

	SimpleBranch getSimpleBranch(Integer id) throws QException;

	SimpleBranch updateBranch(SimpleBranch branch) throws QException;

	BranchUnitDTO updateBranchUnit(Integer branchId, BranchUnitDTO unit) throws QException;

	Boolean isMobileEnabled(Integer branchId) throws QException;
	
	String getBranchName(Integer branchId) throws QException;

	/**
	 * Same signature as the method of this name in BranchGroupManager.
	 */
	void sendBranchStatMessage(BranchJpa branch, Boolean delete);

	List<BranchListBranch> findBranchListBranchesByBranchProfile(Integer branchProfileId) throws QException;
	
	List<BranchListBranch> findBranchListBranches() throws QException;

	List<BranchPublishBranch> findBranchPublishBranches() throws QException;
	
	BranchDTO getBranchByName(String name) throws QException;
	
	/**
	 * Removes every branch, with no filter or id.
	 */
	void deleteAllBranches() throws QException;
	
	List<BranchParameter> getBranchParameters(Integer branchId) throws QException;
	
	void updateBranchParameter(Integer branchId, BranchParameter parameter) throws QException;
	
}
