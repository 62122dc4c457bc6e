package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.WorkProfileConfiguration;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Read access to branches and system data. Work profile configurations may be cached until
 * clearCache is called.
 */
public interface BranchInfoBranchSemaphore {

    List<TinyBranch> getBranches() throws QException;

    BranchInformation getBranch(Integer branchId) throws QException;

    SystemInformation getSystemInformation() throws QException;

    WorkProfileConfiguration getWorkProfileConfiguration(Integer branchId, Integer workProfileOrigId) throws QException;

    /**
     * Clears the cache of information (like work profile configurations) for the branch.
     * If branchId is null the whole cache will be cleared.
     *
     * @param branchId
     */
    void clearCache(Integer branchId);
}
