/*
 * Shared implementation of read-only queue-management queries for the two versioned information
 * resources. Each query goes to one of five injected collaborators: user and visit transformers, a
 * management service, and two semaphores. The class implements no device interface. Subclasses add
 * the interface, resource name and branch listing, and override the setters to autowire them.
 * Every setter must have run before the matching query is called.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitEvent;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.api.connectors.rest.ManagementInformationService;
import com.raltarel.qp.core.connectors.transformers.UserServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VisitServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.semaphore.QueueInfoSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.UserBranchSemaphore;

import java.util.List;

public class CFMInformationDeviceResourceAbstractBean {

    /**
     * Answers user, work-profile and service-point user queries.
     */
    private UserServiceTransformer userServiceTransformer;
    /**
     * Answers visit lookups, visit history and pool contents.
     */
    private VisitServiceTransformer visitServiceTransformer;
    private ManagementInformationService managementInformationService;
    /**
     * Used only to change a user's work profile.
     */
    private UserBranchSemaphore userBranchSemaphore;
    /**
     * Used only for queue contents.
     */
    private QueueInfoSemaphore queueInfoSemaphore;

    public void setQueueInfoSemaphore(QueueInfoSemaphore queueInfoSemaphore) {
        this.queueInfoSemaphore = queueInfoSemaphore;
    }

    public void setManagementInformationService(
            ManagementInformationService managementInformationService) {
        this.managementInformationService = managementInformationService;
    }

    public void setUserServiceTransformer(UserServiceTransformer userServiceTransformer) {
        this.userServiceTransformer = userServiceTransformer;
    }

    public void setVisitServiceTransformer(VisitServiceTransformer visitServiceTransformer) {
        this.visitServiceTransformer = visitServiceTransformer;
    }
    
    public void setUserBranchSemaphore(UserBranchSemaphore userBranchSemaphore) {
        this.userBranchSemaphore = userBranchSemaphore;
    }
    

    /**
     * onlyServicePoints is passed as a string and interpreted by the transformer.
     */
    public List<User> getLoggedInUsers(Integer branchId, String onlyServicePoints) throws QException {
        return userServiceTransformer.getUsers(branchId, onlyServicePoints);
    }

    public List<User> getUsersOnServicePoint(Integer branchId, Integer servicePointLogicId)
            throws QException {
        return userServiceTransformer.getUsersOnServicePoint(branchId, servicePointLogicId);
    }

    public Visit getVisit(Integer branchId, Long visitId) throws QException {
        return visitServiceTransformer.getVisit(branchId, visitId);
    }

    public List<VisitEvent> getVisitHistory(Integer branchId, Long visitId) throws QException {
        return visitServiceTransformer.getVisitHistory(branchId, visitId);
    }

    public List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueId)
            throws QException {
        // Queue contents come from the semaphore, while the two pool queries below use the visit
        // transformer.
        return queueInfoSemaphore.getTinyVisitsInQueue(branchId, queueId);
    }

    public List<TinyVisitInQueue> getVisitsInServicePointPool(Integer branchId,
            Integer servicePointId) throws QException {
        return visitServiceTransformer.getVisitsInServicePointPool(branchId, servicePointId);
    }

    public List<TinyVisitInQueue> getVisitsInUserPool(Integer branchId, Integer userId)
            throws QException {
        return visitServiceTransformer.getVisitsInUserPool(branchId, userId);
    }

    public List<WorkProfile> getWorkProfiles(Integer branchId) throws QException {
        return userServiceTransformer.getWorkProfiles(branchId);
    }

    public UserStatus setWorkProfile(Integer branchId, String userName, Integer workProfileId) throws QException {
        // The only state-changing call here; it returns the user's resulting status rather than
        // the profile.
        return userBranchSemaphore.setWorkProfile(branchId, userName, workProfileId);
    }

    public WorkProfile getWorkProfile(Integer branchId, String userName) throws QException {
        return userServiceTransformer.getWorkProfile(branchId, userName);
    }

    /**
     * Queue data comes from the management service set on this base class, not a subclass's copy.
     */
    public List<Queue> getQueues(Integer branchId) throws QException {
        return managementInformationService.getQueueData(branchId);
    }

}
