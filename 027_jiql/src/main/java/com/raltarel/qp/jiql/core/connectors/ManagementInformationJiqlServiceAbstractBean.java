/*
 * Builds the management-information views of branches, queues, visits, service points, logged-in
 * users and work profiles, for subclasses that implement the REST interfaces. Branch data is
 * merged from BranchManager entities and live figures in ManagementInformationCache. The branch
 * list is read from BranchInfoBranchSemaphore and narrowed through LdapUtil. Work-profile reads go
 * through SessionManager and WorkProfileManager, while changes go through UserBranchSemaphore.
 * Every collaborator is a field filled by a setter, so all of them must be set before any public
 * method runs.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.ServicePointData;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.VisitData;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.transformers.QueueServiceTransformer;
import com.raltarel.qp.core.util.BranchMapperUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.cfm.semaphore.BranchInfoBranchSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.UserBranchSemaphore;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.mi.ManagementInformationCache;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;

public  abstract class ManagementInformationJiqlServiceAbstractBean {
    Request request;
    UriInfo uriInfo;
    HttpHeaders headers;
    QueueManager queueManager;
    QueueServiceTransformer queueServiceTransformer;
    BranchManager branchManager;
    ManagementInformationCache managementInformationCache;
    SessionManager sessionManager;
    WorkProfileManager workProfileManager;
	private BranchInfoBranchSemaphore branchInfoBranchSemaphore;
	private UserBranchSemaphore userBranchSemaphore;

	
    public List<TinyBranch> getTinyBranches() throws QException {
    	// The semaphore supplies the full branch list, and it is read once so the same list serves
    	// both the id extraction and the final mapping.
    	List<TinyBranch> branches = branchInfoBranchSemaphore.getBranches(); 
		// The branch ids go to LdapUtil.getFilteredBranches with the key "mi". BranchMapperUtil
		// then maps the ids it returns back onto the TinyBranch objects fetched above.
		return BranchMapperUtil.toTinyBranchList(LdapUtil.getFilteredBranches("mi", BranchMapperUtil.toIdList(branches)),branches);
	}
    
    public Branch getBranch(Integer branchId) throws QException {
        BranchJpa branchJpa = branchManager.getBranch(branchId);
        return createBranchDTO(branchJpa);
    }

    public List<Branch> getBranchData() throws QException{
        List<Branch> retList = new ArrayList<Branch>();
        // Only the branches that BranchManager returns for the current security user's name are
        // included, each converted in list order.
        List<BranchJpa> branches = branchManager.getFullBranches(SecurityUtil.getCurrentUserName());
        for (BranchJpa branch: branches) {
            Branch b = createBranchDTO(branch);
            retList.add(b);
        }
        return retList;
        
    }
    
    private Branch createBranchDTO(BranchJpa branch){
        Branch b = new Branch();
        b.setId(branch.getId());
        b.setName(branch.getName());
        b.setParameters(getStringParameterMap(branch.getParameterMap()));
        // The entity description is put after the parameter map is built. A parameter that is
        // itself named "description" is therefore overwritten by the entity's description.
        b.getParameters().put("description", branch.getDescription());
        // Each figure is looked up in the cache separately by branch id, so the six values come
        // from six cache calls rather than one snapshot.
        b.setAverageWaitingTime(managementInformationCache.getAverageWaitingTime(branch.getId()));
        b.setCustomersBeingServed(managementInformationCache.getCustomersBeingServed(branch.getId()));
        b.setCustomersWaiting(managementInformationCache.getCustomersWaiting(branch.getId()));
        b.setMaxWaitingTime(managementInformationCache.getMaxWaitingTime(branch.getId()));
        b.setOpenServicePoints(managementInformationCache.getOpenServicePoints(branch.getId()));
        b.setTotalWaitingTime(managementInformationCache.getTotalWaitingTime(branch.getId()));
        return b;
    }

    private Map<String, String> getStringParameterMap(Map<String, Serializable> parameters) {
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, Serializable> entry : parameters.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Every parameter value must be a String, because the cast throws a ClassCastException
            // for any other Serializable type.
            map.put(key, (String) value);
        }
        return map;
    }

    public List<Queue> getQueueData(Integer branchId) throws QException{
        return queueServiceTransformer.getQueueData(branchId);
    }

    public List<WorkProfile> getWorkProfiles(Integer branchId) throws QException {
        List<WorkProfileJpa> workProfilesJpa = workProfileManager.getWorkProfiles(branchId);
        List<WorkProfile> workProfiles = new ArrayList<WorkProfile>();
        // A null or empty result from the manager both give an empty list, so callers never
        // receive null.
        if (workProfilesJpa == null || workProfilesJpa.size() == 0) {
            return workProfiles;
        }
        for (WorkProfileJpa jpa : workProfilesJpa) {
            WorkProfile wp = new WorkProfile();
            // The DTO id is the entity's origId, not its own id.
            wp.setId(jpa.getOrigId());
            wp.setName(jpa.getName());
            workProfiles.add(wp);
        }
        return workProfiles;
    }

    public WorkProfile getProfile(Integer branchId, String userName) throws QException {
        SessionJpa user = sessionManager.findByUserName(userName);
        // A session that is not at a service point has no active profile, so the method returns
        // null instead of failing.
        if (user.getServicePointId() == null) {
            return null;
        }
        if (user.getWorkProfileId() == null) {
            // A session at a service point but without a work profile id is treated as an error
            // and raises E8010.
            throw new QException(QExceptionCode.E8010);
        }
        WorkProfileJpa workProfile = workProfileManager.getWorkProfile(user.getWorkProfileId());
        // A profile id that no longer resolves to an entity also yields null.
        if (workProfile == null) {
            return null;
        }

        WorkProfile wp = new WorkProfile();
        wp.setId(workProfile.getOrigId());
        wp.setName(workProfile.getName());
        return wp;
    }

    public void setWorkProfile(Integer branchId, String username, Integer workProfileId) throws QException {
        // The change is applied through the semaphore for another user's session, identified by
        // branch and username.
        userBranchSemaphore.setWorkProfileForOtherUser(branchId, username, workProfileId);
    }

    public List<VisitData> getVisitData(Integer branchId, Integer queueTemplateOrigId) throws QException {
        // The cache is keyed by the queue id that CommonUtil.calculateQueueId derives from the
        // branch id and the queue template's orig id, not by the template id itself.
        return managementInformationCache.getVisitData(branchId, CommonUtil.calculateQueueId(branchId, queueTemplateOrigId));
    }

    public List<ServicePointData> getServicePointData(Integer branchId) throws QException {
        return managementInformationCache.getServicePointData(branchId);
    }

    public List<User> getCurrentLoggedInUsers(Integer branchId, Long servicePoint) throws QException {
        return sessionManager.getUsersWithStartedSessions(branchId, servicePoint);
    }

	public SystemInformation getSystemInformation() throws QException {
		return branchInfoBranchSemaphore.getSystemInformation();
	}
    
    public void setRequest(Request request) {
        this.request = request;
    }

    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    public void setQueueManager(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void setManagementInformationCache(ManagementInformationCache managementInformationCache) {
        this.managementInformationCache = managementInformationCache;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setWorkProfileManager(WorkProfileManager workProfileManager) {
        this.workProfileManager = workProfileManager;
    }

    public void setQueueServiceTransformer(QueueServiceTransformer queueServiceTransformer) {
        this.queueServiceTransformer = queueServiceTransformer;
    }
    
	@Autowired
	public void setBranchInfoBranchSemaphore(BranchInfoBranchSemaphore branchInfoBranchSemaphore) {
		this.branchInfoBranchSemaphore = branchInfoBranchSemaphore;
	}
	
	@Autowired
	public void setUserBranchSemaphore(UserBranchSemaphore userBranchSemaphore) {
		this.userBranchSemaphore = userBranchSemaphore;
	}
}
