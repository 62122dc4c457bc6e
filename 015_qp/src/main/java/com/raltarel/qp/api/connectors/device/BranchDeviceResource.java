package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.PathParam;

import org.codehaus.enunciate.jaxrs.TypeHint;

/**
 * Branch lookups and per-branch variables. A variable is addressed by branch id plus name, so the
 * same name can exist in several branches.
 */
public interface BranchDeviceResource extends DeviceResource{

	/**
	 *  Get the list of branches
	 * @return A collection of {@link TinyBranch} of all the branches available on the system
	 */
	List<TinyBranch> getBranches() throws QException;
	
	
	/**
	 * Get a complete information of the branch
	 * @return The information of the branch
	 */
	BranchInformation getBranch(@PathParam("branchId") Integer branchId) throws QException;
	
	/**
     * Sets a branch variable.
     * 
     * @param variable
     *            The variable to set
     */
    void setBranchVariable( Integer branchId, BranchVariable variable ) throws QException;

    /**
     * Retrieves the branch variable with the given name.
     */
    BranchVariable getBranchVariable( Integer branchId, String name ) throws QException;
    
    /**
     * Removes only the named variable of the given branch.
     */
    void deleteBranchVariable( Integer branchId, String name ) throws QException;
    
    /**
     * All variables of one branch. TypeHint names the element type that erasure removes.
     */
    @TypeHint( BranchVariable.class )
    List<BranchVariable> getBranchVariables(Integer branchId) throws QException;
	
}
