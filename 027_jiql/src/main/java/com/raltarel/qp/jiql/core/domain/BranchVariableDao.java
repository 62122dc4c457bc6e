package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * DAO interface for persistence of key-value pairs for a given branch.
 */
public interface BranchVariableDao extends Dao<BranchVariableJpa> {

    /**
     * List a single configuration value for a given branch.
     */
    public BranchVariable getBranchVariable(Integer branchId, String variableName) throws QException;

    /**
     * List all configuration values for a given branch.
     */
    public List <BranchVariable> getBranchVariables(Integer branchId) throws QException;

    /**
     * Delete a single value for a given branch.
     */
    public void deleteBranchVariable(Integer branchId, String variableName) throws QException;

}
