/*
 * Declares the operations a service-point client performs in a branch: signing a user in and out,
 * opening and closing sessions, choosing a work profile, calling, ending and transferring visits,
 * and editing a visit's services, delivered services, outcomes, marks and customers. Most
 * visit-changing calls return a UserStatus, so the caller can refresh from one result; the
 * transfers and removeVisit return nothing. Nearly all methods take branchId first, and visit ids
 * are Long while queue, service, service point and user ids are Integer.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.Mark;
import com.raltarel.qp.api.connectors.dto.MarkType;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.UnservedServices;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitEvent;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import org.codehaus.enunciate.jaxrs.TypeHint;

public interface ServicePointDeviceResource extends DeviceResource {

    /**
     * Overloads differ by argument types: device id plus credentials, or device id plus login
     * code. Both take Long ids, unlike the Integer ids used elsewhere here.
     */
    User login(Long deviceId, String userName, String password) throws QException;
	
    User login(Long deviceId, String code) throws QException;

    /**
     * Unlike both login overloads, logout declares no QException, so callers are not forced to
     * handle a checked failure here.
     */
    void logout(Long deviceId);

    /**
     * Takes no arguments and declares no checked exception, so the user it returns must come from
     * state the implementation keeps for the caller.
     */
    User getCurrentUser();

    UserStatus getUserStatus() throws QException;

    /**
     * The session pair names the user by userName within a branch, not by a numeric user id.
     */
    UserStatus startUserSession(Integer branchId, String userName) throws QException;

    UserStatus endUserSession(Integer branchId, String userName) throws QException;

    UserStatus startUserServicePointSession(Integer branchId, Integer servicePointId, String userName) throws QException;

    UserStatus endUserServicePointSession(Integer branchId, Integer servicePointId, String userName) throws QException;

    List<WorkProfile> getWorkProfiles(Integer branchId) throws QException;

    /**
     * The second argument is the user name, while CFMInformationDeviceResource has the same
     * signature but names that argument servicePointName.
     */
    UserStatus setWorkProfile(Integer branchId, String userName, Integer workProfileId) throws QException;

    WorkProfile getWorkProfile(Integer branchId, String userName) throws QException;

    /**
     * Calls the next visit to the given service point and reports the new status.
     */
    UserStatus nextVisit(Integer branchId, Integer servicePointId) throws QException;
    
    /**
     * endVisit and noShowVisit pick the visit by id alone, with no service point argument, unlike
     * recallVisit, which takes a service point and no visit id.
     */
    UserStatus endVisit(Integer branchId, Long visitId) throws QException;

    UserStatus noShowVisit(Integer branchId, Long visitId) throws QException;

    UserStatus recallVisit(Integer branchId, Integer servicePointId) throws QException;

    @TypeHint(TinyQueue.class)
    List<TinyQueue> getQueues(Integer branchId) throws QException;

    TinyQueue getQueue(Integer branchId, Integer queueId) throws QException;

    @TypeHint(Service.class)
    List<Service> getServices(Integer branchId) throws QException;

    Service getService(Integer branchId, Integer serviceId) throws QException;

    Visit getCurrentVisit(Integer branchId) throws QException;

    Visit getVisit(Integer branchId, Long visitId) throws QException;

    /**
     * Parameters arrive as a flat string map, and unlike most visit changes this returns the Visit
     * rather than a UserStatus.
     */
    Visit updateVisitParameters(Integer branchId, Long visitId, Map<String, String> parameters) throws QException;

    List<User> getUsersOnServicePoint(Integer branchId, Integer servicePointLogicId) throws QException;

    /**
     * Overloaded with the String public id version below, and Java picks by static type:
     * callVisit(1, 2, 7L) binds here, callVisit(1, 2, "x") binds there, and a bare null third
     * argument fails to compile as ambiguous.
     */
    UserStatus callVisit(Integer branchId, Integer servicePointId, Long visitId) throws QException;

    UserStatus callVisit(Integer branchId, Integer servicePointId, String publicVisitId) throws QException;

    UserStatus callAppointment(Integer branchId, Integer servicePointId, Integer appointmentId) throws QException;

    UserStatus recycleVisit(Integer branchId, Integer servicePointId) throws QException;

    UserStatus createVisitAtServicePoint(Integer branchId, Integer servicePointId, VisitParameters visitParameters) throws QException;

    UserStatus cancelWaitForVisit(Integer branchId, Integer servicePointId) throws QException;

    UserStatus confirmVisit(Integer branchId, Long visitToConfirmId) throws QException;

    /**
     * Marks can be added by id, or by mark type name and code; both take the service point id.
     */
    UserStatus addMark(Integer branchId, Long visitId, Integer markId, Integer servicePointId) throws QException;

    UserStatus addMarkByCode(Integer branchId, Long visitId, String markTypeName, Integer code, Integer servicePointId) throws QException;

    /**
     * Takes a Long visitMarkId, not the Integer markId that addMark accepts.
     */
    UserStatus removeMark(Integer branchId, Long visitId, Long visitMarkId, Integer servicePointId) throws QException;

    UserStatus addCustomerToVisit(Integer branchId, Long visitId, Long customerId) throws QException;

    UserStatus removeCustomerFromVisit(Integer branchId, Long visitId, Long customerId) throws QException;

    List<VisitEvent> getVisitHistory(Integer branchId, Long visitId) throws QException;

    List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueId) throws QException;

    List<Mark> getMarks(Integer branchId, Integer markTypeId) throws QException;

    List<MarkType> getMarkTypes(Integer branchId) throws QException;

    /**
     * Each key maps to a list, so one filter name can carry several values, in the shape of
     * multi-valued query parameters.
     */
    List<TinyVisit> findVisits(Integer branchId, Map<String, List<String>> parameters) throws QException;

    /**
     * The pool calls name the visit explicitly, and the user-pool form also takes a userId.
     */
    UserStatus callVisitFromServicePointPool(Integer branchId, Integer servicePointLogicId, Long visitId) throws QException;

    UserStatus callVisitFromUserPool(Integer branchId, Integer servicePointId, Integer userId, Long visitId) throws QException;

    @TypeHint(DeliveredService.class)
    List<DeliveredService> getDeliverableServices(Integer branchId, Integer serviceId) throws QException;

    /**
     * Takes a visit service id and the id of the delivered service to add, whereas
     * removeDeliveredService and setOutcomeForDeliveredService take the id of a delivered service
     * of the visit. These ids are not interchangeable.
     */
    UserStatus addDeliveredService(Integer branchId, Long visitId, Long visitServiceId, Integer deliveredServiceId) throws QException;

    UserStatus removeDeliveredService(Integer branchId, Long visitId, Long deliveredServiceId) throws QException;

    UserStatus setOutcomeForDeliveredService(Integer branchId, Long visitId, Long deliveredServiceId, Integer outcomeCode) throws QException;

    /**
     * Sets the outcome on the visit service itself, keyed by visitServiceId rather than by a
     * delivered service id.
     */
    UserStatus setOutcomeForService(Integer branchId, Long visitId, Long visitServiceId, Integer outcomeCode) throws QException;

    /**
     * Takes Integer service and delivered service ids, not the Long visit-scoped ids used by the
     * outcome setters above.
     */
    List<Outcome> getOutcomesForDeliveredService(Integer branchId, Integer serviceId, Integer deliveredServiceId) throws QException;

    @TypeHint(Outcome.class)
    List<Outcome> getOutcomesForService(Integer branchId, Integer serviceId) throws QException;

    UserStatus startWrapup(Integer branchId, Long visitId) throws QException;

    /**
     * Transfers return nothing. The target is passed by id; the rest is carried in TransferParams.
     */
    void transferVisitToServicePointPool(Integer branchId, Integer servicePointId, TransferParams params) throws QException;

    void transferVisitToUserPool(Integer branchId, Integer userId, TransferParams params) throws QException;

    void transferVisitToQueue(Integer branchId, Integer queueId, TransferParams params) throws QException;

    /**
     * removeService, serveService and endService take a Long visitServiceId for an entry on the
     * visit, while addService takes an Integer serviceId naming the service to add.
     */
    UserStatus removeService(Integer branchId, Long visitId, Long visitServiceId) throws QException;

    UserStatus addService(Integer branchId, Long visitId, Integer serviceId) throws QException;

    UserStatus serveService(Integer branchId, Long visitId, Long visitServiceId) throws QException;

    UserStatus endService(Integer branchId, Long visitId, Long visitServiceId) throws QException;

    UserStatus sortUnservedService(Integer branchId, Long visitId, UnservedServices unservedServices) throws QException;

    void removeVisit(Integer branchId, Integer servicePointId, Long visitId) throws QException;
    
    /**
     * Overloads removeVisit by Long id versus String visitCode, so as with callVisit a null
     * literal third argument is ambiguous.
     */
    void removeVisit(Integer branchId, Integer servicePointId, String visitCode) throws QException;
}
