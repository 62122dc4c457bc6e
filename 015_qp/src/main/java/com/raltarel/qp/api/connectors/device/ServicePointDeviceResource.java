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

/**
 * Actions a service point performs for its user: sessions, calling and ending visits, marks,
 * services and transfers. Most state-changing calls return the resulting UserStatus, so callers
 * can refresh without a second request.
 */
public interface ServicePointDeviceResource extends DeviceResource {

    /**
     * Overloads differ by argument types: branch plus credentials, or service point plus work
     * profile name. Both take Long ids, unlike the Integer ids used elsewhere here.
     */
    User login(Long branchId, String username, String password) throws QException;
	
    User login(Long servicePointId, String workprofileName) throws QException;

    /**
     * Neither logout nor getCurrentUser declares QException.
     */
    void logout(Long servicePointId);

    User getCurrentUser();

    UserStatus getUserStatus() throws QException;

    UserStatus startUserSession(Integer branchId, String userName) throws QException;

    UserStatus endUserSession(Integer branchId, String userName) throws QException;

    UserStatus startUserServicePointSession(Integer servicePointId, Integer queueId, String servicePointName) throws QException;

    UserStatus endUserServicePointSession(Integer servicePointId, Integer queueId, String servicePointName) throws QException;

    List<WorkProfile> getWorkProfiles(Integer branchId) throws QException;

    UserStatus setWorkProfile(Integer branchId, String servicePointName, Integer workProfileId) throws QException;

    WorkProfile getWorkProfile(Integer branchId, String servicePointName) throws QException;

    /**
     * Calls the next visit from the given queue and reports the new status.
     */
    UserStatus nextVisit(Integer branchId, Integer queueId) throws QException;
    
    UserStatus endVisit(Integer branchId, Long visitId) throws QException;

    UserStatus noShowVisit(Integer branchId, Long visitId) throws QException;

    UserStatus recallVisit(Integer branchId, Integer queueId) throws QException;

    @TypeHint(TinyQueue.class)
    List<TinyQueue> getQueues(Integer branchId) throws QException;

    TinyQueue getQueue(Integer branchId, Integer queueId) throws QException;

    @TypeHint(Service.class)
    List<Service> getServices(Integer branchId) throws QException;

    Service getService(Integer branchId, Integer serviceId) throws QException;

    Visit getCurrentVisit(Integer branchId) throws QException;

    Visit getVisit(Integer branchId, Long visitId) throws QException;

    /**
     * Parameters are plain string pairs, not the VisitParameters type used by
     * createVisitAtServicePoint.
     */
    Visit updateVisitParameters(Integer branchId, Long visitId, Map<String, String> VisitParameters) throws QException;

    List<User> getUsersOnServicePoint(Integer branchId, Integer queueId) throws QException;

    /**
     * Overloaded on the visit identifier: Long internal id or String public id. A null literal as
     * the last argument is ambiguous and needs a cast.
     */
    UserStatus callVisit(Integer branchId, Integer queueId, Long visitId) throws QException;

    UserStatus callVisit(Integer branchId, Integer queueId, String publicVisitId) throws QException;

    UserStatus callAppointment(Integer branchId, Integer queueId, Integer appointmentId) throws QException;

    UserStatus recycleVisit(Integer branchId, Integer queueId) throws QException;

    UserStatus createVisitAtServicePoint(Integer branchId, Integer queueId, VisitParameters visitParameters) throws QException;

    UserStatus cancelWaitForVisit(Integer branchId, Integer queueId) throws QException;

    UserStatus confirmVisit(Integer branchId, Long visitToConfirmId) throws QException;

    /**
     * Marks can be added by type and id, or by code with explicit unit and user ids.
     */
    UserStatus addMark(Integer branchId, Long visitId, Integer markType, Integer markId) throws QException;

    UserStatus addMarkByCode(Integer branchId, Long visitId, String markCode, Integer unit, Integer user) throws QException;

    /**
     * The mark id is Long here but Integer in addMark.
     */
    UserStatus removeMark(Integer branchId, Long visitId, Long markId, Integer markTypeId) throws QException;

    UserStatus addCustomerToVisit(Integer branchId, Long visitId, Long privilegeCardId) throws QException;

    UserStatus removeCustomerFromVisit(Integer branchId, Long visitId, Long privilegeCardId) throws QException;

    List<VisitEvent> getVisitHistory(Integer branchId, Long visitId) throws QException;

    List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueId) throws QException;

    List<Mark> getMarks(Integer branchId, Integer servicePointId) throws QException;

    List<MarkType> getMarkTypes(Integer branchId) throws QException;

    List<TinyVisit> findVisits(Integer branchId, Map<String, List<String>> parameters) throws QException;

    UserStatus callVisitFromServicePointPool(Integer branchId, Integer queueId, Long visitId) throws QException;

    UserStatus callVisitFromUserPool(Integer branchId, Integer queueId, Integer userId, Long visitId) throws QException;

    @TypeHint(DeliveredService.class)
    List<DeliveredService> getDeliverableServices(Integer branchId, Integer queueId) throws QException;

    /**
     * Takes a deliverable service id, whereas removeDeliveredService and the outcome setters take
     * a delivered service id. These ids are not interchangeable.
     */
    UserStatus addDeliveredService(Integer branchId, Long visitId, Long deliverableServiceId, Integer queueId) throws QException;

    UserStatus removeDeliveredService(Integer branchId, Long visitId, Long deliveredServiceId) throws QException;

    UserStatus setOutcomeForDeliveredService(Integer branchId, Long visitId, Long deliveredServiceId, Integer outcomeGroupId) throws QException;

    UserStatus setOutcomeForService(Integer branchId, Long visitId, Long serviceId, Integer outcomeGroupId) throws QException;

    List<Outcome> getOutcomesForDeliveredService(Integer branchId, Integer queueId, Integer deliveredServiceId) throws QException;

    @TypeHint(Outcome.class)
    List<Outcome> getOutcomesForService(Integer branchId, Integer serviceId) throws QException;

    UserStatus startWrapup(Integer branchId, Long serviceId) throws QException;

    /**
     * Transfers return nothing. The visit and target are carried in TransferParams.
     */
    void transferVisitToServicePointPool(Integer branchId, Integer servicePointId, TransferParams params) throws QException;

    void transferVisitToUserPool(Integer branchId, Integer servicePointId, TransferParams params) throws QException;

    void transferVisitToQueue(Integer branchId, Integer servicePointId, TransferParams params) throws QException;

    UserStatus removeService(Integer branchId, Long visitId, Long deliveredServiceId) throws QException;

    UserStatus addService(Integer branchId, Long visitId, Integer serviceId) throws QException;

    UserStatus serveService(Integer branchId, Long visitId, Long deliveredServiceId) throws QException;

    UserStatus endService(Integer branchId, Long visitId, Long deliveredServiceId) throws QException;

    UserStatus sortUnservedService(Integer branchId, Long visitId, UnservedServices unservedserviceIds) throws QException;

    /**
     * Overloaded by visit identifier, either a Long id or a String code. A null third argument
     * needs a cast to select one.
     */
    void removeVisit(Integer branchId, Integer queueId, Long visitId) throws QException;
    
    void removeVisit(Integer branchId, Integer queueId, String visitCode) throws QException;
}
