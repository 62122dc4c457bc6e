/*
 * Declares the local EJB contract for branch groups: reading them as TinyBranchGroup or
 * BranchGroupDTO views, creating sub-groups under a parent id, updating and deleting groups, and
 * adding or removing branches by id. It also saves whole hierarchies and sends stat and
 * hierarchy-update messages.
 */
package com.raltarel.qp.cfm.api;

import com.raltarel.qp.api.connectors.dto.TinyBranchGroup;
import com.raltarel.qp.cfm.api.dto.BranchGroupDTO;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface BranchGroupManager {
	
	List<TinyBranchGroup> getBranchGroups() throws QException;
	
	TinyBranchGroup getBranchGroup(Integer branchGroupId) throws QException;
	
	TinyBranchGroup createSubGroup(Integer parentGroupId, TinyBranchGroup subGroup) throws QException;
	
	TinyBranchGroup updateBranchGroup(Integer branchGroupId, TinyBranchGroup branchGroup) throws QException;
	
	void deleteBranchGroup(Integer branchGroupId) throws QException;

	TinyBranchGroup addBranchToBranchGroup(Integer branchGroupId, Integer branchId) throws QException;
	
	TinyBranchGroup removeBranchFromBranchGroup(Integer branchGroupId, Integer branchId) throws QException;
	
	List<BranchGroupDTO> getBranchGroupDtos() throws QException;
	
	List<BranchGroupDTO> getBranchGroupDtosForCurrentUser() throws QException;
	
	void saveBranchGroup(BranchGroupDTO branchGroup) throws QException;

	/**
	 * Overload of saveBranchGroup that takes and returns the entity instead of a DTO, so callers
	 * get the saved entity back.
	 */
	BranchGroupJpa saveBranchGroup(BranchGroupJpa branchGroup) throws QException;
	
	/**
	 * Returns a Set<String>, the same type sendEventBranchHierarchyUpdate takes, so the result can
	 * be passed straight on to it.
	 */
	Set<String> saveBranchHierarchy(List<BranchGroupDTO> rootBranchGroup) throws QException;
	
	 void sendBranchStatMessage(BranchJpa branch, Boolean delete);

	  void sendBranchGroupStatMessageAfterImport()
			    throws QException;

	  void sendEventBranchHierarchyUpdate(Set<String> affectedUsers)
			    throws QException;
}
