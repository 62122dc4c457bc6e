/*
 * Query and delete contract for EntryPointJpa rows, all scoped by branch id, with failures
 * reported as QException.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface EntryPointDao extends Dao<EntryPointJpa> {

    List<EntryPointJpa> getEntryPoints(Integer branchId) throws QException;

    List<EntryPointJpa> getEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException;

    void deleteEntryPoints(Integer branchId) throws QException;

    List<EntryPointJpa> findByBranchAndOrigId(Integer branchId, Integer origId) throws QException;

    /**
     * Returns one entry point, not a list, for the branch, origId and logicId combination.
     */
    EntryPointJpa findByBranchOrigIdAndLogicId(Integer branchId, Integer origId, Integer logicId) throws QException;
}
