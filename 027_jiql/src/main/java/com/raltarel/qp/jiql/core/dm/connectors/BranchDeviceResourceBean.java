/*
 * Exposes branch data and branch variables to devices under the derived name BRANCH. Branch reads
 * go through BranchInfoBranchSemaphore and are restricted by the servicePoint permission: the list
 * is filtered, and a single branch is checked first. Variable reads and writes are passed to
 * VariableServiceTransformer unchanged.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.BranchDeviceResource;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.transformers.VariableServiceTransformer;
import com.raltarel.qp.core.util.BranchMapperUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.semaphore.BranchInfoBranchSemaphore;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BranchDeviceResourceBean extends AbstractDeviceResource implements BranchDeviceResource {

    private VariableServiceTransformer variableServiceTransformer;
    private BranchInfoBranchSemaphore branchInfoBranchSemaphore;
    /**
     * Not annotated, unlike the semaphore setter, so this dependency must be wired explicitly.
     */
    public void setVariableServiceTransformer(VariableServiceTransformer variableServiceTransformer) {
        this.variableServiceTransformer = variableServiceTransformer;
    }
    @Autowired
    public void setBranchInfoBranchSemaphore(BranchInfoBranchSemaphore branchInfoBranchSemaphore) {
        this.branchInfoBranchSemaphore = branchInfoBranchSemaphore;
    }


    @Override
    public List<TinyBranch> getBranches() throws QException {
        // The semaphore's list serves twice. Its ids are filtered through LdapUtil for the
        // servicePoint module, and the surviving ids are mapped back to entries from the same
        // list. The result therefore holds only branches the current user may see.
        List<TinyBranch> branchList = branchInfoBranchSemaphore.getBranches();
        return BranchMapperUtil.toTinyBranchList(LdapUtil.getFilteredBranches("servicePoint",
                BranchMapperUtil.toIdList(branchList)), branchList);
    }


    @Override
    public BranchInformation getBranch(Integer branchId) throws QException {
        try {
            // Permission is checked before the branch is loaded, so a denied user never reaches
            // the semaphore.
            SecurityUtil.checkPermission("servicePoint", branchId);
        } catch (AAAException e) {
            // The AAAException becomes E1094, carrying the user name, the module and the branch id
            // as a string, for example "12".
            throw new QException(QExceptionCode.E1094,
                    new String[]{e.getCurrentUserName(), e.getModule(), branchId + ""});
        }
        return branchInfoBranchSemaphore.getBranch(branchId);
    }
    
    @Override
    public void setBranchVariable(Integer branchId, BranchVariable branchVariable) throws QException  {
        // Writes are passed through without a permission check, unlike getBranch.
        variableServiceTransformer.setBranchVariable(branchId, branchVariable);
    }
    
    @Override
    public BranchVariable getBranchVariable(Integer branchId, String name) throws QException {
        return variableServiceTransformer.getBranchVariable(branchId, name);
    }
    
    @Override
    public void deleteBranchVariable(Integer branchId, String name) throws QException {
        variableServiceTransformer.deleteBranchVariable(branchId, name);
    }

    @Override
    public List<BranchVariable> getBranchVariables(Integer branchId) throws QException {
        return variableServiceTransformer.getBranchVariables(branchId);
    }
}
