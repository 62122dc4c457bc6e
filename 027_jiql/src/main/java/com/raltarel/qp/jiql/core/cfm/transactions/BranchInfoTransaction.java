package com.raltarel.qp.jiql.core.cfm.transactions;

import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;

import java.util.List;

/**
 * Read-only lookups of branches, system information and work profile configuration. Every method
 * reports lookup failures as QException instead of returning a partial result.
 */
public interface BranchInfoTransaction {

    /**
     * Get all branches
     *
     * @return
     * @throws com.raltarel.qp.exception.QException
     */
    public List<TinyBranch> getBranches() throws QException;

    /**
     * Get a specific branch
     *
     * @param branchId
     * @return
     * @throws com.raltarel.qp.exception.QException
     */
    public BranchJpa getBranch(Integer branchId) throws QException;

    /**
     * Get System Information
     *
     * @return @throws QException
     */
    public SystemInformation getSystemInformation() throws QException;

    /**
     * Get a specific work profile configuration
     *
     * @param branchId
     * @param workProfileOrigId
     * @return
     * @throws QException
     */
    public WorkProfileJpa getWorkProfileConfiguration(Integer branchId, Integer workProfileOrigId) throws QException;

}
