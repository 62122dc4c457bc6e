/*
 * Serves branch, system and work profile information by delegating to the injected transaction
 * bean, and adds a per-branch in-memory cache of work profile configurations. Branch lookups are
 * mapped into full BranchInformation objects, and a missing branch becomes a QException.
 * getWorkProfileConfiguration fills the cache lazily on first request, and clearCache drops the
 * cached entries of one branch or of all branches.
 */
package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.WorkProfileConfiguration;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.transactions.BranchInfoTransaction;
import com.raltarel.qp.jiql.core.connectors.ConnectorMappingUtil;
import com.raltarel.qp.jiql.core.connectors.transformers.WorkProfileUtil;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class BranchInfoBranchSemaphoreBean implements BranchInfoBranchSemaphore {

    private BranchInfoTransaction branchInfoTransaction;
    private WorkProfileUtil workProfileUtil = new WorkProfileUtil();
    /**
     * Maps branch id to (work profile orig id to configuration); a branch key mapped to null means
     * its cache was cleared and will be rebuilt.
     */
    private Map<Integer, Map<Integer, WorkProfileConfiguration>> branchWorkProfileMap = new HashMap<Integer, Map<Integer, WorkProfileConfiguration>>();

    @Autowired
    public void setBranchInfoTransaction(BranchInfoTransaction branchInfoTransaction) {
        this.branchInfoTransaction = branchInfoTransaction;
    }

    public void setWorkProfileUtil(WorkProfileUtil workProfileUtil) {
        this.workProfileUtil = workProfileUtil;
    }

    @Override
    public List<TinyBranch> getBranches() throws QException {
        return branchInfoTransaction.getBranches();
    }

    @Override
    public BranchInformation getBranch(Integer branchId) throws QException {
        BranchJpa fromBranch = branchInfoTransaction.getBranch(branchId);
        if (fromBranch == null) {
            // E8001 carries the requested branch id as its message argument.
            throw new QException(QExceptionCode.E8001, new String[]{branchId.toString()});
        } else {
            return ConnectorMappingUtil.createFullBranch(fromBranch);
        }
    }

    @Override
    public SystemInformation getSystemInformation() throws QException {
        return branchInfoTransaction.getSystemInformation();
    }

    @Override
    public WorkProfileConfiguration getWorkProfileConfiguration(Integer branchId, Integer workProfileOrigId) throws QException {
        Map<Integer, WorkProfileConfiguration> workProfileConfigurationsForBranch = branchWorkProfileMap.get(branchId);
        // A cleared branch (value null) is treated like an unseen one and gets a fresh empty map.
        if (workProfileConfigurationsForBranch == null) {
            branchWorkProfileMap.put(branchId, new HashMap<Integer, WorkProfileConfiguration>());
        } else {
            WorkProfileConfiguration workProfileConfiguration = workProfileConfigurationsForBranch.get(workProfileOrigId);
            if (workProfileConfiguration != null) {
                return workProfileConfiguration;
            }
        }
        // we need to fetch from DB
        WorkProfileJpa workProfileJpa = branchInfoTransaction.getWorkProfileConfiguration(branchId, workProfileOrigId);
        WorkProfileConfiguration workProfileConfiguration = workProfileUtil.createWorkProfileConfiguration(workProfileJpa);
        // The branch map exists here because it was created above when absent; once stored, later
        // calls for the same ids return this object without touching the transaction.
        branchWorkProfileMap.get(branchId).put(workProfileOrigId, workProfileConfiguration);
        return workProfileConfiguration;
    }

    @Override
    public void clearCache(Integer branchId) {
        if (branchId == null) {
            // Null clears every branch; a specific id resets only that branch, so other branches
            // keep their cached configurations.
            branchWorkProfileMap.clear();
        } else {
            // we keep the entry in the map but set it to null
            branchWorkProfileMap.put(branchId, null);
        }
    }
}
