/*
 * Declares the branch operations. They cover listing all branches or ids, per-user branch views in
 * a light TinyBranch or full BranchJpa form, lookup by id, name or prefix, updating a branch, and
 * named per-branch variables with get, set and delete. They also cover reading a branch's
 * configuration version, time zone and name. Most methods declare QException.
 * getBranchConfigurationVersion does not, so an implementation must deal with lookup failures
 * itself.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.BranchVariable;
import com.raltarel.qp.jiql.core.domain.BranchVariableJpa;

import java.util.List;

public interface BranchManager {

    List<Branch> findAllBranches() throws QException;

    List<Integer> findAllBranchIds() throws  QException;

    /**
     * Resolves the branches visible to the named user rather than taking ids directly.
     */
    List<TinyBranch> getBranches(String userName) throws QException;

    List<BranchJpa> getFullBranches(String userName) throws QException;

    List<TinyBranch> getBranches(List<Integer> branchIds) throws  QException;

    BranchJpa getBranch(Integer id) throws QException;

    BranchJpa getBranch(String name) throws QException;

    Branch getBranchByPrefix(String shortName) throws QException;

    BranchVariable getBranchVariable(Integer branchId, String varName) throws QException;

    List<BranchVariable> getBranchVariables(Integer branchId) throws QException;

    BranchVariableJpa setBranchVariable(Integer branchId, String varName, String varValue) throws QException;

    Branch update(Branch branch) throws QException;

    void deleteBranchVariable(Integer branchId, String name) throws QException;

	Integer getBranchConfigurationVersion(Integer branchId);

    String getTimeZoneForBranch(Integer branchId) throws QException;

	String getBranchName(Integer entityId) throws QException;
}
