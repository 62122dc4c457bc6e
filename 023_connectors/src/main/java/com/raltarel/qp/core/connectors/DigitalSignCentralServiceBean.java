/*
 * Serves the digital signage connector API. Branch-scoped reads and writes of queues, visits,
 * presentation points, service point status and branch variables go through processRequest,
 * inherited from ProxyUtil, and come back through JsonUtil. Global variables are handled by
 * VariableCentralServiceManager without processRequest. The branch list is filtered under the
 * "presentationPoint" module. Logout is refused every time with a QException.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.PresentationPoint;
import com.raltarel.qp.api.connectors.dto.ServicePointStatus;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.rest.DigitalSignageService;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.connectors.managers.BranchServiceManager;
import com.raltarel.qp.core.connectors.managers.UserCentralServiceManager;
import com.raltarel.qp.core.connectors.managers.VariableCentralServiceManager;
import com.raltarel.qp.core.util.BranchMapperUtil;
import com.raltarel.qp.core.util.ProxyUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(DigitalSignageService.class)
public class DigitalSignCentralServiceBean extends ProxyUtil implements DigitalSignageService {

    @EJB
    private BranchServiceManager branchServiceManager;
    @EJB
    private UserCentralServiceManager userCentralServiceManager;
    @EJB
    private VariableCentralServiceManager variableCentralServiceManager;

    @Override
    public List<TinyBranch> getBranches() throws QException {
        // Ids are filtered by LdapUtil under the "presentationPoint" module and then mapped back
        // onto the original TinyBranch objects. Branches not allowed for that module therefore
        // drop out of the list.
        List<TinyBranch> branches = branchServiceManager.getBranches();
        // Apply LDAP filtering to the branches
        return BranchMapperUtil.toTinyBranchList(LdapUtil.getFilteredBranches("presentationPoint", BranchMapperUtil.toIdList(branches)),
                branches);
    }

    @Override
    public List<TinyQueue> getQueues(Integer branchId) throws QException {
        // Only branchId goes to processRequest. convertArrayResult turns the Serializable result
        // into a list of the element type it is given.
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyQueue[].class, TinyQueue.class);
    }

    @Override
    public List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueId) throws QException {
        // queueId is not passed on here; the result from processRequest is converted into a list
        // of TinyVisitInQueue.
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyVisitInQueue[].class, TinyVisitInQueue.class);
    }

    @Override
    public List<PresentationPoint> getPresentationPointsByDeviceType(Integer branchId, String deviceType) throws QException {
        // deviceType is not passed on here; the result is converted into PresentationPoint
        // objects.
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, PresentationPoint[].class, PresentationPoint.class);
    }

    @Override
    public ServicePointStatus getServicePointStatusForDisplay(Integer branchId, String unitId) throws QException {
        // The result is converted into a single ServicePointStatus, not a list.
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, ServicePointStatus.class);
    }

    @Override
    public UserStatus logout() throws QException {
        // Every call throws E3450 with "logout" as its only argument, so this method never returns
        // a UserStatus.
        throw new QException(QExceptionCode.E3450, new String[] { "logout" });
    }

    @Override
    public void setBranchVariable(Integer branchId, BranchVariable branchVariable) throws QException {
        // The variable is serialized to JSON and sent through the two-argument processRequest
        // overload. This is the only write in the class that goes through processRequest.
        String jsonPayload = JsonUtil.convert(branchVariable);
        processRequest(branchId, jsonPayload);
    }

    @Override
    public BranchVariable getBranchVariable(Integer branchId, String name) throws QException {
        // name is not passed on here; the result is converted into a single BranchVariable.
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, BranchVariable.class);
    }

    @Override
    public List<BranchVariable> getBranchVariables(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, BranchVariable[].class, BranchVariable.class);
    }

    @Override
    public GlobalVariable getGlobalVariable(String name) throws QException {
        // Global variables are not tied to any branch, so they go to VariableCentralServiceManager
        // instead of processRequest.
        return variableCentralServiceManager.getGlobalVariable(name);
    }

    @Override
    public void setGlobalVariable(GlobalVariable globalVariable) throws QException {
        variableCentralServiceManager.setGlobalVariable(globalVariable);
    }

    @Override
    public List<GlobalVariable> getGlobalVariables() throws QException {
        return variableCentralServiceManager.getGlobalVariables();
    }

    @Override
    public void deleteGlobalVariable(String name) throws QException {
        variableCentralServiceManager.deleteGlobalVariable(name);
    }

    @Override
    public SystemInformation getSystemInformation() throws QException {
        // Returned directly from BranchServiceManager, the same source the other connector beans
        // use.
        return branchServiceManager.getSystemInformation();
    }

}
