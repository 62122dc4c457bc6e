/*
 * Declares reading, setting and deleting variables at two scopes. Branch variables are keyed by
 * branch id and name, and global variables by name alone.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface VariableServiceTransformer {

    BranchVariable getBranchVariable(Integer branchId, String variableName) throws QException;

    List<BranchVariable> getBranchVariables(Integer branchId) throws QException;

    /**
     * Set takes the whole BranchVariable object, while get and delete identify it by name only.
     */
    void setBranchVariable(Integer branchId, BranchVariable branchVariable) throws QException;    

    void deleteBranchVariable(Integer branchId, String variableName) throws QException;

    /**
     * The global calls mirror the branch calls without a branch id.
     */
    void setGlobalVariable(GlobalVariable globalVariable) throws QException;

    GlobalVariable getGlobalVariable(String variableName) throws QException;

    List<GlobalVariable> getGlobalVariables() throws QException;

    void deleteGlobalVariable(String variableName) throws QException;
}
