/*
 * Declares branch lookups and named per-branch variables, each method declaring QException. A
 * variable is stored as a whole BranchVariable but read or deleted by branch id and name.
 */
package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface BranchConnector {

	public List<TinyBranch> getBranches() throws QException;
	
	public BranchInformation getBranch(Integer branchId) throws QException;
	
	public void setBranchVariable(Integer branchId, BranchVariable variable) throws QException;
	
	public BranchVariable getBranchVariable(Integer branchId, String variableName) throws QException;
	
	public void deleteBranchVariable(Integer branchId, String variableName) throws QException;
	
	/**
	 * Returns every variable of one branch, the bulk form of getBranchVariable.
	 */
	public List<BranchVariable> getBranchVariables(Integer branchId) throws QException;

}
