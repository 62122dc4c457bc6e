/*
 * Base class for both management information service versions. Most methods forward a per-branch
 * request through the inherited processRequest and turn the JSON result into DTOs with JsonUtil.
 * Two methods list branches differently: getTinyBranches returns central TinyBranch records
 * filtered for the "mi" module, while getBranchData gathers full Branch records by sending the
 * current REST request to each queue engine that holds an allowed branch. uriInfo and request,
 * used by getBranchData, come from ProxyUtil.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.ServicePointData;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.VisitData;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.connectors.managers.BranchServiceManager;
import com.raltarel.qp.core.connectors.managers.UserCentralServiceManager;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.util.BranchMapperUtil;
import com.raltarel.qp.core.util.CommandFactory;
import com.raltarel.qp.core.util.ProxyUtil;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Management Information connector.
 *
 */
public abstract class ManagementInformationCentralServiceAbstractBean extends ProxyUtil {

    /**
     * Public and static, so subclasses share one logger, which is named after this base class.
     */
    public static final Logger log = LoggerFactory.getLogger(ManagementInformationCentralServiceAbstractBean.class);

    /**
     * Branch source for getBranchData, separate from the branchServiceManager used by
     * getTinyBranches.
     */
    @EJB
    private BranchManager branchManager;
    /**
     * Maps branch ids to the ids of the queue engines that hold them.
     */
    @EJB
    private AgentManager queueEngineManager;
    /**
     * Gives the central TinyBranch list and the system information.
     */
    @EJB
    private BranchServiceManager branchServiceManager; 
    @EJB
    private UserCentralServiceManager userCentralServiceManager;

    /**
     * Example: with central branches 1, 2 and 3 and "mi" access to 1 and 3, only the TinyBranch
     * entries for 1 and 3 are returned.
     */
    public List<TinyBranch> getTinyBranches() throws QException {
        List<TinyBranch> branches = branchServiceManager.getBranches();
        return BranchMapperUtil.toTinyBranchList(LdapUtil.getFilteredBranches("mi", BranchMapperUtil.toIdList(branches)), branches);
    }

    /**
     * The branch ids come from branchManager and are filtered by user access for the "mi" module. Each queue
     * engine holding any of them is asked once, and only these branches are kept from its results.
     */
    public List<Branch> getBranchData() throws QException {
        List<Integer> branchIds = new ArrayList<Integer>();
        List<Branch> branchList = new ArrayList<Branch>();
        // The full branch list is loaded first so that LdapUtil can filter its ids.
        List<TinyBranch> tinyBranches = branchManager.getBranches();       
        for(TinyBranch tb: BranchMapperUtil.toTinyBranchList(LdapUtil.getFilteredBranches("mi", BranchMapperUtil.toIdList(tinyBranches)), tinyBranches)) {
            branchIds.add(tb.getId());
        }

        // Go fetch information from all queue engines containing the branches
        Set<String> queueEngines = queueEngineManager.getQueueEngines(branchIds);
        for (String queueEngineId : queueEngines) {
            try {
                // Reuses the incoming request's path and HTTP method, so each queue engine gets
                // the same REST call this bean received, with both remaining arguments null.
                Command cmd = CommandFactory.createRESTProxyCommand(uriInfo.getPath(), request.getMethod(),null,null);
                Serializable result = forwardToProxy(cmd, queueEngineId);
                // An engine may host branches the user cannot access; example: allowed ids 1 and
                // 2, engine returns 1, 2 and 5, so only 1 and 2 are kept.
                for (Branch branch : JsonUtil.convertArrayResult(result, Branch[].class, Branch.class)) {
                    if (branchIds.contains(branch.getId())) {
                        branchList.add(branch);
                    }
                }
            } catch (Exception e) {
                // A failing engine is logged and skipped, so the result can be partial, and if
                // every engine fails an empty list is returned instead of an exception.
                log.warn("Could not retrieve branch data from QueueEngine [{}] : {}", queueEngineId, e.getMessage());
            }
        }
        // The order follows the engine Set's iteration and each engine's answer, so callers should
        // not rely on it.
        return branchList;
    }

    /**
     * The branch id is the only argument passed to processRequest; the answer is read as one
     * Branch object.
     */
    public Branch getBranch(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Branch.class);
    }
    
    /**
     * Queue statistics for the branch are read as a JSON array of Queue.
     */
    public List<Queue> getQueueData(Integer branchId) throws QException {        
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Queue[].class, Queue.class);
    }

    /**
     * Visits are read as a VisitData array for the given branch.
     */
    public List<VisitData> getVisitData(Integer branchId, Integer queueId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, VisitData[].class, VisitData.class);
    }

    public List<ServicePointData> getServicePointData(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, ServicePointData[].class, ServicePointData.class);
    }
    
    /**
     * One user's work profile is read back as a single JSON object.
     */
    public WorkProfile getProfile(Integer branchId, String userName) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, WorkProfile.class);
    }

    public List<WorkProfile> getWorkProfiles(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, WorkProfile[].class, WorkProfile.class);
    }

    /**
     * Setting a work profile forwards the call and ignores any result.
     */
    public void setWorkProfile(Integer branchId, String username, Integer workProfileId) throws QException {
        processRequest(branchId);
    }

    public List<User> getCurrentLoggedInUsers(Integer branchId, Long servicePoint) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, User[].class, User.class);
    }

    /**
     * Answered centrally, without contacting a queue engine.
     */
    public SystemInformation getSystemInformation() throws QException {
        return branchServiceManager.getSystemInformation();
    }

}
