/*
 * Gives devices system-level access: reading, writing, listing and deleting global variables
 * through VariableServiceTransformer, and system information through BranchInfoBranchSemaphore.
 * Each method is a single delegation with no checks of its own.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.SystemDeviceResource;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.core.connectors.transformers.VariableServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.semaphore.BranchInfoBranchSemaphore;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SystemDeviceResourceBean extends AbstractDeviceResource implements SystemDeviceResource {

    private VariableServiceTransformer variableServiceTransformer;
    private BranchInfoBranchSemaphore branchInfoBranchSemaphore;

    /**
     * @param branchInfoBranchSemaphore
     *            the branchInfoBranchSemaphore to set
     */
    @Autowired
    public void setBranchInfoBranchSemaphore(BranchInfoBranchSemaphore branchInfoBranchSemaphore) {
        this.branchInfoBranchSemaphore = branchInfoBranchSemaphore;
    }

    /**
     * @param variableServiceTransformer
     *            the variableServiceTransformer to set
     */
    public void setVariableServiceTransformer(VariableServiceTransformer variableServiceTransformer) {
        this.variableServiceTransformer = variableServiceTransformer;
    }

    public GlobalVariable getGlobalVariable(String name) throws QException {
        return variableServiceTransformer.getGlobalVariable(name);
    }

    /**
     * Passes the whole GlobalVariable object to the transformer; no fields are checked or copied
     * here.
     */
    public void setGlobalVariable(GlobalVariable globalVariable) throws QException {
        variableServiceTransformer.setGlobalVariable(globalVariable);
    }

    public List<GlobalVariable> getGlobalVariables() throws QException {
        return variableServiceTransformer.getGlobalVariables();
    }

    public void deleteGlobalVariable(String name) throws QException {
        variableServiceTransformer.deleteGlobalVariable(name);
    }

    public SystemInformation getSystemInformation() throws QException {
        // System information comes from the branch-info semaphore, not from the variable
        // transformer.
        return branchInfoBranchSemaphore.getSystemInformation();
    }
}
