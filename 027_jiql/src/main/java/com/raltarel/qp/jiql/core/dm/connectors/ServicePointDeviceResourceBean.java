/*
 * Lets a service-point device log staff in and out, manage their branch and service-point sessions
 * and work profiles, and call, serve, mark, transfer and end visits, mostly by handing each call
 * to one collaborator. Calls that change visit, user or service-point state mostly go to the
 * branch semaphores. Lookups, a few removals and the unserved-service sort go straight to the
 * transformers. Login alone has its own logic: it resolves the branch from the device id,
 * authenticates, copies user details into the security session and keeps the subject in
 * DeviceManager state, where logout reads it back. No collaborator is null-checked, so each setter
 * has to have run before the methods that use its field.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.device.ServicePointDeviceResource;
import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.Mark;
import com.raltarel.qp.api.connectors.dto.MarkType;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.UnservedServices;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Variable;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitEvent;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.core.connectors.transformers.QueueServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.TagServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.UserServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VisitServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.semaphore.QueueInfoSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.ServicePointSemaphoreBean;
import com.raltarel.qp.jiql.core.cfm.semaphore.UserBranchSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.VisitBranchSemaphore;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The device field read by login(String) is not declared in this class, so it is inherited from
 * AbstractDeviceResource.
 */
public class ServicePointDeviceResourceBean extends AbstractDeviceResource implements ServicePointDeviceResource {

    /**
     * Named after the runtime class, so a subclass logs under its own name; the only message
     * logged here is the debug line in getCurrentUser.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Transformers are assigned by plain setters and serve the reads, plus the few changes this
     * class does not route through a semaphore.
     */
    private QueueServiceTransformer queueServiceTransformer;
    private TagServiceTransformer tagServiceTransformer;
    private UserServiceTransformer userServiceTransformer;
    private VisitServiceTransformer visitServiceTransformer;
    /**
     * Holds per-device state: assignSessionAttributes writes the security subject here, and logout
     * reads it back under the same key.
     */
    private DeviceManager deviceManager;
    private VisitBranchSemaphore visitBranchSemaphore;
    private UserBranchSemaphore userBranchSemaphore;
    private QueueInfoSemaphore queueInfoSemaphore;
    private ServicePointSemaphoreBean servicePointSemaphore;

    /**
     * @param queueServiceTransformer
     *            the queueServiceTransformer to set
     */
    public void setQueueServiceTransformer(QueueServiceTransformer queueServiceTransformer) {
        this.queueServiceTransformer = queueServiceTransformer;
    }

    /**
     * @param queueInfoSemaphore
     *            the queueInfoSemaphore to set
     */
    @Autowired
    public void setQueueInfoSemaphore(QueueInfoSemaphore queueInfoSemaphore) {
        this.queueInfoSemaphore = queueInfoSemaphore;
    }

    /**
     * @param tagServiceTransformer
     *            the tagServiceTransformer to set
     */
    @Autowired
    public void setTagServiceTransformer(TagServiceTransformer tagServiceTransformer) {
        this.tagServiceTransformer = tagServiceTransformer;
    }

    /**
     * @param deviceManager
     *            the deviceManager to set
     */
    public void setDeviceManager(DeviceManager deviceManager) {
        // Not @Autowired. If this is never called, deviceManager stays null, and the setState call
        // fails with a NullPointerException for any login that gets a subject; logout fails the
        // same way for any non-null device id.
        this.deviceManager = deviceManager;
    }

    /**
     * @param userServiceTransformer
     *            the userServiceTransformer to set
     */
    public void setUserServiceTransformer(UserServiceTransformer userServiceTransformer) {
        // Also not @Autowired; both logins, getCurrentUser, getUserStatus and every user and
        // work-profile lookup depend on this field.
        this.userServiceTransformer = userServiceTransformer;
    }

    /**
     * @param visitServiceTransformer
     *            the visitServiceTransformer to set
     */
    public void setVisitServiceTransformer(VisitServiceTransformer visitServiceTransformer) {
        this.visitServiceTransformer = visitServiceTransformer;
    }

    /**
     * @param visitBranchSemaphore
     *            the visitBranchSemaphore to set
     */
    @Autowired
    public void setVisitBranchSemaphore(VisitBranchSemaphore visitBranchSemaphore) {
        this.visitBranchSemaphore = visitBranchSemaphore;
    }

    /**
     * @param userBranchSemaphore
     *            the userBranchSemaphore to set
     */
    @Autowired
    public void setUserBranchSemaphore(UserBranchSemaphore userBranchSemaphore) {
        this.userBranchSemaphore = userBranchSemaphore;
    }

    /**
     * @param servicePointSemaphore
     *            the servicePointSemaphore to set
     */
    @Autowired
    public void setServicePointSemaphore(ServicePointSemaphoreBean servicePointSemaphore) {
        this.servicePointSemaphore = servicePointSemaphore;
    }

    /**
     * Code-based login for an explicit device. The branch comes from
     * CommonUtil.getBranchId(deviceId), and the transformer's result is cast to a Shiro Subject
     * and handed to assignSessionAttributes. A null deviceId is rejected before any lookup. The
     * method returns null when no subject or no matching user is found. It is final, so
     * login(String) always runs this exact flow.
     */
    public final User login(Long deviceId, String code) throws QException {
        if (deviceId != null) {
            Integer branchId = CommonUtil.getBranchId(deviceId);
            // The password overload passes the same "servicePoint" literal, so the two logins only
            // behave alike if both are changed together.
            Subject subject = (Subject) userServiceTransformer.login(code, "servicePoint", branchId);
            return assignSessionAttributes(deviceId, subject);
        }
        // Reached only when deviceId is null.
        throw new QException(QExceptionCode.E1100, new String[] { "required login parameter device id not set" });
    }

    /**
     * Code-based login for the device this resource is bound to; true when a user was found.
     */
    public Boolean login(String code) throws QException {
        // A missing bound device becomes a null id, so the call ends in the E1100 QException
        // rather than a NullPointerException. Example: a device with id 7 and a code whose subject
        // maps to no user gives false.
        return login(device != null ? device.getId() : null, code) != null;
    }

    /**
     * Same flow as the code login, but authenticates with user name and password; unlike the code
     * variant, it is not final.
     */
    public User login(Long deviceId, String userName, String password) throws QException {
        if (deviceId != null) {
            Integer branchId = CommonUtil.getBranchId(deviceId);
            Subject subject = (Subject) userServiceTransformer.login(userName, password, "servicePoint", branchId);
            return assignSessionAttributes(deviceId, subject);
        }
        throw new QException(QExceptionCode.E1100, new String[] { "required login parameter device id not set" });
    }

    /**
     * Turns an authenticated subject into the User returned by both logins. A null subject stores
     * nothing and yields null. Otherwise the principal's string form is the user lookup key, and
     * the names and id go into the subject's session only when a user is found.
     */
    private User assignSessionAttributes(Long deviceId, Subject subject) throws QException {
        User user = null;
        if (subject != null) {
            user = userServiceTransformer.getUser(subject.getPrincipal().toString());
            if (user != null) {
                subject.getSession().setAttribute("fn", user.getFirstName());
                subject.getSession().setAttribute("ln", user.getLastName());
                subject.getSession().setAttribute("userid", user.getId());
            }
            // Runs even when getUser returned null, so a subject that authenticated without a
            // matching user is still kept for logout.
            deviceManager.setState(deviceId, "__securitySubject", subject);
        }
        return user;
    }

    /**
     * Ends the Shiro subject stored by the last login on this device. A null deviceId or no stored
     * subject makes this a no-op, and no exception is raised.
     */
    public void logout(Long deviceId) {
        if (deviceId != null) {
            Subject subject = (Subject) deviceManager.getState(deviceId, "__securitySubject");
            if (subject != null)
                subject.logout();
        }
    }

    /**
     * Returns null instead of propagating a QException, and the failure is logged only at debug
     * level, so a caller cannot tell "no current user" from an error.
     */
    public User getCurrentUser() {
        User user = null;
        try {
            user = userServiceTransformer.getCurrentUser();
        } catch (QException e) {
            if (log.isDebugEnabled())
                log.debug("Could not get current user : " + e.getMessage(), QException.getQPStackTrace(e));
        }
        return user;
    }

    @Override
    public String getResourceName() {
        // Identifies this resource as "SERVICE_POINT"; the surface resource uses "SURFACE".
        return "SERVICE_POINT";
    }

    @Override
    public UserStatus getUserStatus() throws QException {
        return userServiceTransformer.getUserStatus();
    }

    /**
     * Starting and ending a branch session take the user name and go to userBranchSemaphore, which
     * supplies the returned UserStatus.
     */
    public UserStatus startUserSession(Integer branchId, String userName) throws QException {
        return userBranchSemaphore.startUserSession(branchId, userName);
    }

    @Override
    public UserStatus endUserSession(Integer branchId, String userName) throws QException {
        return userBranchSemaphore.endUserSession(branchId, userName);
    }

    /**
     * Uses the semaphore's logout-based forced end rather than endUserSession.
     */
    public UserStatus forceEndUserSession(Integer branchId, String userName) throws QException {
        return userBranchSemaphore.forceEndUserSessionByLogout(branchId, userName);
    }

    @Override
    public UserStatus startUserServicePointSession(Integer branchId, Integer servicePointId, String userName)
            throws QException {
        // The userName argument is not forwarded: the semaphore gets only the branch and service
        // point ids. endUserServicePointSession below does the same.
        return userBranchSemaphore.startUserServicePointSession(branchId, servicePointId);
    }

    public UserStatus endUserServicePointSession(Integer branchId, Integer servicePointId, String userName)
            throws QException {
        return userBranchSemaphore.endUserServicePointSession(branchId, servicePointId);
    }

    @Override
    public List<WorkProfile> getWorkProfiles(Integer branchId) throws QException {
        return userServiceTransformer.getWorkProfiles(branchId);
    }

    @Override
    public UserStatus setWorkProfile(Integer branchId, String userName, Integer workProfileId) throws QException {

        // Changing the work profile goes through the semaphore, while getWorkProfiles and
        // getWorkProfile only read through the user transformer.
        return userBranchSemaphore.setWorkProfile(branchId, userName, workProfileId);
    }

    @Override
    public WorkProfile getWorkProfile(Integer branchId, String userName) throws QException {

        return userServiceTransformer.getWorkProfile(branchId, userName);
    }

    @Override
    public UserStatus nextVisit(Integer branchId, Integer servicePointId) throws QException {
        // Calling the next visit is keyed by service point, whereas endVisit and noShowVisit below
        // are keyed by visit id.
        return visitBranchSemaphore.nextVisit(branchId, servicePointId);
    }

    public UserStatus endVisit(Integer branchId, Long visitId) throws QException {
        return visitBranchSemaphore.endVisit(branchId, visitId);
    }

    public UserStatus noShowVisit(Integer branchId, Long visitId) throws QException {
        return visitBranchSemaphore.noShowVisit(branchId, visitId);
    }

    @Override
    public UserStatus recallVisit(Integer branchId, Integer servicePointId) throws QException {
        // Keyed by service point with no visit id, like nextVisit.
        return visitBranchSemaphore.recallVisit(branchId, servicePointId);
    }

    /**
     * Queue, service and visit reads from here pass the branch id straight to a transformer.
     */
    public List<TinyQueue> getQueues(Integer branchId) throws QException {
        return queueServiceTransformer.getQueues(branchId);
    }

    public TinyQueue getQueue(Integer branchId, Integer queueId) throws QException {
        // Forwards to getQueueData, the transformer's single-queue lookup.
        return queueServiceTransformer.getQueueData(branchId, queueId);
    }

    public List<Service> getServices(Integer branchId) throws QException {
        return tagServiceTransformer.getServices(branchId);
    }

    public Service getService(Integer branchId, Integer serviceId) throws QException {
        return tagServiceTransformer.getService(branchId, serviceId);
    }

    public Visit getCurrentVisit(Integer branchId) throws QException {
        return visitServiceTransformer.getCurrentVisit(branchId);
    }

    public Visit getVisit(Integer branchId, Long visitId) throws QException {
        return visitServiceTransformer.getVisit(branchId, visitId);
    }

    public Visit updateVisitParameters(Integer branchId, Long visitId, Map<String, String> parameters)
            throws QException {
        // Changes the visit through the semaphore but, unlike most calls here, returns the Visit
        // rather than a UserStatus.
        return visitBranchSemaphore.updateVisitParameters(branchId, visitId, parameters);
    }

    public List<User> getUsersOnServicePoint(Integer branchId, Integer servicePointLogicId) throws QException {
        return userServiceTransformer.getUsersOnServicePoint(branchId, servicePointLogicId);
    }

    public UserStatus callAppointment(Integer branchId, Integer servicePointId, Integer appointmentId)
            throws QException {
        return visitBranchSemaphore.callAppointment(branchId, servicePointId, appointmentId);
    }

    /**
     * Overloaded with the String ticket-id version below; the argument type picks which semaphore
     * method runs, so a Long visit id and a ticket string never reach the same one.
     */
    public UserStatus callVisit(Integer branchId, Integer servicePointId, Long visitId) throws QException {
        return visitBranchSemaphore.callVisit(branchId, servicePointId, visitId);
    }

    public UserStatus callVisit(Integer branchId, Integer servicePointId, String ticketId) throws QException {
        return visitBranchSemaphore.callVisit(branchId, servicePointId, ticketId);
    }

    public UserStatus recycleVisit(Integer branchId, Integer servicePointId) throws QException {
        return visitBranchSemaphore.recycleVisit(branchId, servicePointId);
    }

    public UserStatus createVisitAtServicePoint(Integer branchId, Integer servicePointId, VisitParameters params)
            throws QException {
        return visitBranchSemaphore.createVisitAtServicePoint(branchId, servicePointId, params);
    }

    public UserStatus cancelWaitForVisit(Integer branchId, Integer servicePointId) throws QException {
        // The only call-related method routed to userBranchSemaphore instead of the visit
        // semaphore.
        return userBranchSemaphore.cancelWaitForVisit(branchId, servicePointId);
    }

    public UserStatus confirmVisit(Integer branchId, Long visitId) throws QException {
        return visitBranchSemaphore.confirmVisit(branchId, visitId);
    }

    public UserStatus addMark(Integer branchId, Long visitId, Integer markId, Integer servicePointId)
            throws QException {
        return visitBranchSemaphore.addMark(branchId, visitId, markId, servicePointId);
    }

    /**
     * The two mark-by-code overloads differ only in naming the mark type by String name or by
     * Integer orig id. A literal null in that position matches both, so such a call does not
     * compile.
     */
    public UserStatus addMarkByCode(Integer branchId, Long visitId, String markTypeName, Integer code,
            Integer servicePointId) throws QException {
        return visitBranchSemaphore.addMarkByCode(branchId, visitId, markTypeName, code, servicePointId);
    }

    public UserStatus addMarkByCode(Integer branchId, Long visitId, Integer markTypeOrigId, Integer code,
            Integer servicePointId) throws QException {
        return visitBranchSemaphore.addMarkByCode(branchId, visitId, markTypeOrigId, code, servicePointId);
    }

    public UserStatus removeMark(Integer branchId, Long visitId, Long visitMarkId, Integer servicePointId)
            throws QException {

        // Mark removal is keyed by the visit mark id, not by the mark id that addMark takes.
        return visitBranchSemaphore.removeMark(branchId, visitId, visitMarkId, servicePointId);

    }

    public UserStatus addCustomerToVisit(Integer branchId, Long visitId, Long customerId) throws QException {
        return visitBranchSemaphore.addCustomerToVisit(branchId, visitId, customerId);
    }

    public UserStatus removeCustomerFromVisit(Integer branchId, Long visitId, Long customerId) throws QException {
        // Removal goes directly to the transformer's removeCustomerFromVist, bypassing the
        // semaphore that addCustomerToVisit uses.
        return visitServiceTransformer.removeCustomerFromVist(branchId, visitId, customerId);
    }

    public List<Mark> getMarks(Integer branchId, Integer markTypeId) throws QException {
        return tagServiceTransformer.getMarks(branchId, markTypeId);
    }

    public List<MarkType> getMarkTypes(Integer branchId) throws QException {
        return tagServiceTransformer.getMarkTypes(branchId);
    }

    public List<TinyVisit> findVisits(Integer branchId, Map<String, List<String>> parameters) throws QException {
        // The search map, from a parameter name to its list of values, is passed through
        // unchanged.
        return visitServiceTransformer.findVisits(branchId, parameters);
    }

    public UserStatus callVisitFromServicePointPool(Integer branchId, Integer servicePointLogicId, Long visitId)
            throws QException {
        // Calls a specific visit from a service point's pool, named by its logic id; the next
        // method does the same from a user's pool.
        return visitBranchSemaphore.callVisitFromServicePointPool(branchId, servicePointLogicId, visitId);
    }

    public UserStatus callVisitFromUserPool(Integer branchId, Integer servicePointId, Integer userId, Long visitId)
            throws QException {
        return visitBranchSemaphore.callVisitFromUserPool(branchId, servicePointId, userId, visitId);
    }

    public List<DeliveredService> getDeliverableServices(final Integer branchId, final Integer serviceId)
            throws QException {
        // Lists the delivered services for one service through the transformer's
        // getDeliveredServices.
        return tagServiceTransformer.getDeliveredServices(branchId, serviceId);
    }

    public UserStatus addDeliveredService(Integer branchId, Long visitId, Long visitServiceId, Integer deliveredServiceId)
            throws QException {
        return visitBranchSemaphore.addDeliveredService(branchId, visitId, visitServiceId, deliveredServiceId);
    }

    public UserStatus removeDeliveredService(Integer branchId, Long visitId, Long visitDeliveredServiceId)
            throws QException {
        // Removal goes to the transformer tagged UnitType.SERVICE_POINT, while adding and setting
        // outcomes for delivered services go through the semaphore.
        return visitServiceTransformer.removeDeliveredService(branchId, visitId, visitDeliveredServiceId,
                UnitType.SERVICE_POINT);
    }

    public UserStatus setOutcomeForDeliveredService(Integer branchId, Long visitId, Long visitDeliveredServiceId,
            Integer outcomeCode) throws QException {
        return visitBranchSemaphore.setOutcomeForDeliveredService(branchId, visitId, visitDeliveredServiceId,
                outcomeCode);
    }

    public UserStatus setOutcomeForService(Integer branchId, Long visitId, Long visitServiceId, Integer outcomeCode)
            throws QException {
        return visitBranchSemaphore.setOutcomeForService(branchId, visitId, visitServiceId, outcomeCode);
    }

    public List<Outcome> getOutcomesForDeliveredService(Integer branchId, Integer serviceId, Integer deliveredServiceId)
            throws QException {
        // Outcome lists are reads from the tag transformer, for a delivered service or for a whole
        // service.
        return tagServiceTransformer.getOutcomesForDeliveredService(branchId, serviceId, deliveredServiceId);
    }

    public List<Outcome> getOutcomesForService(Integer branchId, Integer serviceId) throws QException {
        return tagServiceTransformer.getOutcomesForService(branchId, serviceId);
    }

    public void transferVisitToServicePointPool(Integer branchId, Integer servicePointId, TransferParams parameter)
            throws QException {
        // The three transfers return nothing and each passes UnitType.SERVICE_POINT with the
        // target id and the TransferParams.
        visitBranchSemaphore.transferVisitToServicePointPool(branchId, servicePointId, UnitType.SERVICE_POINT,
                parameter);
    }

    public void transferVisitToUserPool(Integer branchId, Integer userId, TransferParams parameter) throws QException {
        visitBranchSemaphore.transferVisitToUserPool(branchId, userId, UnitType.SERVICE_POINT, parameter);
    }

    public void transferVisitToQueue(Integer branchId, Integer queueId, TransferParams parameter) throws QException {
        visitBranchSemaphore.transferVisitToQueue(branchId, queueId, UnitType.SERVICE_POINT, parameter);
    }

    public UserStatus removeService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        // Service removal goes to the transformer and addService to the semaphore, both tagged
        // UnitType.SERVICE_POINT.
        return visitServiceTransformer.removeService(branchId, visitId, visitServiceId, UnitType.SERVICE_POINT);
    }

    public UserStatus addService(Integer branchId, Long visitId, Integer serviceId) throws QException {
        return visitBranchSemaphore.addService(branchId, visitId, serviceId, UnitType.SERVICE_POINT);
    }

    public UserStatus sortUnservedService(Integer branchId, Long visitId, UnservedServices unservedServices)
            throws QException {
        // The new order arrives as an UnservedServices object and goes to the transformer
        // unchanged.
        return visitServiceTransformer.sortUnservedService(branchId, visitId, unservedServices,
                UnitType.SERVICE_POINT);
    }

    public UserStatus serveService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        // Serving and ending are keyed by the visit service id within the visit.
        return visitBranchSemaphore.serveService(branchId, visitId, visitServiceId);
    }

    public UserStatus endService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        return visitBranchSemaphore.endService(branchId, visitId, visitServiceId);
    }

    public List<VisitEvent> getVisitHistory(Integer branchId, Long visitId) throws QException {
        return visitServiceTransformer.getVisitHistory(branchId, visitId);
    }

    public UserStatus startWrapup(Integer branchId, Long visitId) throws QException {
        // Forwards to the semaphore method spelled startWrapUp.
        return visitBranchSemaphore.startWrapUp(branchId, visitId);
    }

    public List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueId) throws QException {
        // The only read served by queueInfoSemaphore rather than a transformer.
        return queueInfoSemaphore.getTinyVisitsInQueue(branchId, queueId);
    }

    public void removeVisit(Integer branchId, Integer servicePointId, Long visitId) throws QException {
        // The semaphore takes visitId before servicePointId, so the order of these two arguments
        // flips here. The ticket-id overload below flips it the same way.
        visitBranchSemaphore.removeVisit(branchId, visitId, servicePointId, UnitType.SERVICE_POINT);
    }

    public void removeVisit(Integer branchId, Integer servicePointId, String ticketId) throws QException {
        visitBranchSemaphore.removeVisit(branchId, ticketId, servicePointId, UnitType.SERVICE_POINT);
    }

    public List<WorkProfile> getWorkProfilesForQueue(Integer branchId, Integer queueOrigId) throws QException {
        // The queue is given by its orig id when looking up work profiles.
        return userServiceTransformer.getWorkProfilesForBranchAndQueue(branchId, queueOrigId);
    }

    public List<TinyUserStatus> getUsersWithWorkProfile(Integer branchId, Integer workProfileOrigId)
            throws QException {
        return userServiceTransformer.getUsersWithWorkProfile(branchId, workProfileOrigId);
    }

    public Map<String, Serializable> getUserSessionVariables(Integer branchId, String userName) throws QException {
        // Session variables come back as a map from name to a Serializable value.
        return userServiceTransformer.getUserSessionVariables(branchId, userName);
    }

    public void setUserSessionParameter(Integer branchId, String userName, Variable variable) throws QException {
        userServiceTransformer.setUserSessionParameter(branchId, userName, variable);
    }

    public void addGenericVisitEvent(Integer branchId, Integer servicePointId, Long visitId, String eventName,
            Map<String, String> parameters) throws QException {
        // With a service point, the event is tagged UnitType.SERVICE_POINT; the overload below
        // takes no service point and sends no unit type.
        visitBranchSemaphore.addGenericVisitEvent(branchId, servicePointId, visitId, eventName, parameters,
                UnitType.SERVICE_POINT);
    }

    public void addGenericVisitEvent(Integer branchId, Long visitId, String eventName, Map<String, String> parameters)
            throws QException {
        visitBranchSemaphore.addGenericVisitEvent(branchId, visitId, eventName, parameters);
    }

    public void addGenericStaffEvent(Integer branchId, String userName, String eventName,
            Map<String, String> parameters) throws QException {
        // Staff events go to userBranchSemaphore, keyed by user name.
        userBranchSemaphore.addGenericStaffEvent(branchId, userName, eventName, parameters);
    }

    public void addGenericServicePointEvent(Integer branchId, Integer servicePointLogicId, String eventName,
            Map<String, String> parameters) throws QException {
        // The only use of servicePointSemaphore; the service point is given by its logic id.
        servicePointSemaphore.addGenericServicePointEvent(branchId, servicePointLogicId, eventName, parameters);
    }
}
