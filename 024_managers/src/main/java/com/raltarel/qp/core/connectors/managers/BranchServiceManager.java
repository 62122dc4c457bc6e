package com.raltarel.qp.core.connectors.managers;

import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Branch and system lookups, returning connector DTOs.
 */
public interface BranchServiceManager {

    /**
     * @return all branches in a short form
     *
     * @throws QException
     */
    public List<TinyBranch> getBranches() throws QException;

    /**
     * Gets details of the branch with the given id.
     *
     * @param branchId id of the branch
     * @return the branch details
     * @throws QException
     */
    public BranchInformation getBranch(Integer branchId) throws QException;

    /**
     * Returns licensee name, product name, version, release name and default language.
     */
    public SystemInformation getSystemInformation() throws QException;

}
