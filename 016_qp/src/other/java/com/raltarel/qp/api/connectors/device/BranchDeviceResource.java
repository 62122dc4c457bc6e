/*
 * Declares a device resource that sets, reads, deletes and lists named variables within a branch.
 * Each variable is addressed by a branch id and a name.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.exception.QException;

import java.util.List;

import org.codehaus.enunciate.jaxrs.TypeHint;

public interface BranchDeviceResource extends DeviceResource{
	
	public void setBranchVariable(Integer branchId, BranchVariable variable) throws QException;

	public BranchVariable getBranchVariable(Integer branchId, String name) throws QException;
	
	public void deleteBranchVariable(Integer branchId, String name) throws QException;
	
	@TypeHint(BranchVariable.class)
	public List<BranchVariable> getBranchVariables(Integer branchId) throws QException;
}
