/*
 * Answers the service point API from three sources. Branch lists, single branch details,
 * customers, global variables, the current user and account, system information and today's
 * appointments come from the injected managers. The branch list is filtered through LDAP, and a
 * single branch is returned only after a permission check. Nearly every other operation calls the
 * inherited processRequest with the branch id, sometimes adding a JSON string built from the
 * request body, then converts the returned Serializable into the declared DTO or DTO list with
 * JsonUtil. The current user status and both logout variants always throw instead. Beyond the
 * injected references, no fields are declared here.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.Journey;
import com.raltarel.qp.api.connectors.dto.Mark;
import com.raltarel.qp.api.connectors.dto.MarkType;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServiceConfiguration;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.UnservedServices;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Variable;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitEvent;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.api.connectors.dto.WorkProfileConfiguration;
import com.raltarel.qp.api.connectors.rest.ServicePointService;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.appointment.AppointmentManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.managers.BranchServiceManager;
import com.raltarel.qp.core.connectors.managers.UserCentralServiceManager;
import com.raltarel.qp.core.connectors.managers.VariableCentralServiceManager;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.core.util.BranchMapperUtil;
import com.raltarel.qp.core.util.ProxyUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.UriInfo;

/**
 * Stateless session bean published under the local ServicePointService view, so callers get it
 * from the container rather than constructing it. Extending ProxyUtil supplies the processRequest
 * overloads used by the branch-level methods. Because the bean is stateless, one instance may
 * serve different callers between invocations, so no method may rely on anything left behind by an
 * earlier call.
 */
@Stateless
@Local({ServicePointService.class})
public class ServicePointCentralServiceBean extends ProxyUtil implements ServicePointService {

    // Source of the full branch list, the details of a single branch and the system information.
    @EJB
    private BranchServiceManager branchServiceManager;
    // Backs the four global variable operations, which take no branch id and, unlike branch
    // variables, never go through processRequest.
    @EJB
    private VariableCentralServiceManager variableCentralServiceManager;
    // Receives every customer create, read, update, delete, lookup and search call; none of these
    // is keyed by branch.
    @EJB
    private CustomerServiceTransformer customerServiceTransformer;
    // Supplies getCurrentUser and getCurrentAccount.
    @EJB
    private UserCentralServiceManager userCentralServiceManager;
    // Used only by getAppointmentsForCustomer.
    @EJB
    private AppointmentManager appointmentManager;

    // Reads every branch from the manager and reduces their ids through
    // LdapUtil.getFilteredBranches for the "servicePoint" module. It then rebuilds a TinyBranch
    // list from the surviving ids and the original branch objects. Example: if the manager returns
    // branches 1, 2 and 3 and the filter keeps ids 1 and 3, the mapper gets [1, 3] together with
    // all three branches to pick from.
    @Override
    public List<TinyBranch> getBranches() throws QException {
        // Kept in a local so the one manager result serves both as the id source for the filter
        // and as the lookup for the final mapping.
        List<TinyBranch> branches = branchServiceManager.getBranches();
        return BranchMapperUtil.toTinyBranchList(
                LdapUtil.getFilteredBranches("servicePoint", BranchMapperUtil.toIdList(branches)),
                branches
        );
    }

    @Override
    public BranchInformation getBranch(final Integer branchId) throws QException {
        try {
            // The permission check runs before the manager lookup, so a caller that fails it never
            // reaches branchServiceManager.
            SecurityUtil.checkPermission("servicePoint", branchId);
            return branchServiceManager.getBranch(branchId);
        } catch (AAAException e) {
            // The branch id is turned into text by concatenation. For branchId 7 the arguments are
            // {user, module, "7"}, and a null branchId becomes the string "null" rather than
            // causing a NullPointerException.
            throw new QException(QExceptionCode.E1094, new String[]{e.getCurrentUserName(),
                e.getModule(), "" + branchId});
        }
    }

    // Delegates straight to the appointment manager for the customer's appointments of the current
    // day; no branch id is involved, so neither a permission check nor processRequest takes part.
    @Override
    public List<Appointment> getAppointmentsForCustomer(@PathParam("customerId") Long customerId) throws QException {
        return appointmentManager.findTodaysAppointments(customerId);
    }

    // Pattern shared by the list endpoints: processRequest receives only branchId, and
    // convertArrayResult is given both the array type and the element type so it can turn the
    // Serializable result into a List. deviceType is not used in this body.
    @Override
    public List<ServicePoint> getServicePointsByDeviceType(final Integer branchId, final String deviceType) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, ServicePoint[].class, ServicePoint.class);
    }

    @Override
    public List<ServicePoint> getServicePointsValidForServicePointPoolTransfer(final Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, ServicePoint[].class, ServicePoint.class);
    }

    @Override
    public List<ServicePoint> getFullServicePointsByDeviceType(final Integer branchId, final String deviceType)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, ServicePoint[].class, ServicePoint.class);
    }

    // Single-object form of the same pattern: JsonUtil.convert maps the result onto one
    // ServicePoint instead of a list. servicePointId does not appear in the processRequest call.
    @Override
    public ServicePoint getServicePoint(final Integer branchId, final Integer servicePointId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, ServicePoint.class);
    }

    @Override
    public List<TinyQueue> getQueues(final Integer branchId) throws QException {
        // Queue, service, work profile and mark lookups below all repeat this shape; only the DTO
        // classes passed to JsonUtil differ.
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyQueue[].class, TinyQueue.class);
    }

    @Override
    public TinyQueue getQueue(final Integer branchId, final Integer queueId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, TinyQueue.class);
    }

    @Override
    public List<TinyQueue> getQueuesForWorkProfile(final Integer branchId, final Integer workProfileId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyQueue[].class, TinyQueue.class);
    }

    @Override
    public List<Service> getServices(final Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Service[].class, Service.class);
    }

    @Override
    public Service getService(final Integer branchId, final Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Service.class);
    }

    @Override
    public List<WorkProfile> getWorkProfiles(final Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, WorkProfile[].class, WorkProfile.class);
    }

    // Although this call changes a work profile, its body is the same as the read calls: only
    // branchId is passed, and the result is converted to UserStatus.
    @Override
    public UserStatus setWorkProfile(final Integer branchId, final String userName, final Integer workProfileId)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public WorkProfile getWorkProfile(final Integer branchId, final String userName) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, WorkProfile.class);
    }

    @Override
    public UserStatus clearWorkProfile(final Integer branchId, final String userName) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public WorkProfileConfiguration getWorkProfileConfiguration(final Integer branchId, final Integer workProfileId)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, WorkProfileConfiguration.class);
    }

    @Override
    public Journey getJourneyForService(final Integer branchId, final Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Journey.class);
    }

    // Only branchId is passed, so no argument of this method selects which visit is returned as
    // current.
    @Override
    public Visit getCurrentVisit(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Visit.class);
    }

    // Request-body variant: the parameter map is serialised to a JSON string first, and that
    // string is the second processRequest argument.
    @Override
    public Visit updateVisitParameters(final Integer branchId, final Long visitId, final Map<String, String> parameters)
            throws QException {

        // Serialisation happens before processRequest, so an exception from JsonUtil.convert ends
        // the method before any request is made.
        String jsonParam = JsonUtil.convert(parameters);
        Serializable result = processRequest(branchId, jsonParam);
        return JsonUtil.convert(result, Visit.class);
    }

    @Override
    public UserStatus startUserSession(final Integer branchId, final String userName) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Same body pattern as updateVisitParameters, with the session Variable as the serialised
    // payload and UserStatus as the result type.
    @Override
    public UserStatus setUserSessionParameter(final Integer branchId, final String userName, final Variable sessionVariable)
            throws QException {
        String jsonParam = JsonUtil.convert(sessionVariable);
        Serializable result = processRequest(branchId, jsonParam);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus endUserSession(final Integer branchId, final String userName, final Boolean force) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus startUserServicePointSession(final Integer branchId, final Integer servicePointId, final String userName)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus endUserServicePointSession(final Integer branchId, final Integer servicePointId, final String userName)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);

    }

    @Override
    public List<User> getUsersOnServicePoint(final Integer branchId, final Integer servicePointId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, User[].class, User.class);
    }

    @Override
    public UserStatus nextVisit(final Integer branchId, final Integer servicePointId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus callVisit(final Integer branchId, final Integer servicePointId, final Long visitId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // transactionTime, bound from the query string, is not included in the processRequest call,
    // which carries branchId alone.
    @Override
    public UserStatus callAndEndVisit(Integer branchId, Integer servicePointId, Long visitId, @QueryParam("transactionTime") Integer transactionTime) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus endVisit(final Integer branchId, final Long visitId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus noShowVisit(final Integer branchId, final Long visitId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus recallVisit(final Integer branchId, final Integer servicePointId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus recycleVisit(Integer branchId, Integer servicePointId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // The VisitParameters body becomes the JSON payload; sortPolicy, bound as a matrix parameter,
    // is not added to it. Unlike createVisitAtServicePoint below, the result is read as a Visit
    // rather than a UserStatus.
    @Override
    public Visit createVisit(final Integer branchId, final Integer servicePointId, final VisitParameters params,
            @MatrixParam("sortPolicy") final TransferSortPolicy sortPolicy) throws QException {
        String jsonParam = JsonUtil.convert(params);
        Serializable result = processRequest(branchId, jsonParam);
        return JsonUtil.convert(result, Visit.class);
    }

    @Override
    public UserStatus createVisitAtServicePoint(final Integer branchId, final Integer servicePointId,
            final VisitParameters params) throws QException {
        String jsonParam = JsonUtil.convert(params);
        Serializable result = processRequest(branchId, jsonParam);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Serialises the visit parameters the same way and returns UserStatus; transactionTime from
    // the query string stays out of the payload.
    @Override
    public UserStatus createAndEndVisit(final Integer branchId, final Integer servicePointId,
            final VisitParameters visitParameters, @QueryParam("transactionTime") Integer transactionTime) throws QException {
        String jsonParam = JsonUtil.convert(visitParameters);
        Serializable result = processRequest(branchId, jsonParam);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus cancelWaitForVisit(final Integer branchId, final Integer servicePointId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus confirmVisit(final Integer branchId, final Long visitId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus addMark(final Integer branchId, final Long visitId, final Integer markId, final Integer servicePointId)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);

    }

    @Override
    public UserStatus removeMark(final Integer branchId, final Long visitId, final Long visitMarkId, final Integer servicePointId)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);

    }

    @Override
    public UserStatus addCustomerToVisit(final Integer branchId, final Long visitId, final Long customerId)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus removeCustomerFromVisit(final Integer branchId, final Long visitId, final Long customerId)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Void operations still call processRequest but discard what it returns, so the caller learns
    // of a failure only through a thrown exception.
    @Override
    public void removeVisit(Integer branchId, Integer servicePointId, final Long visitId) throws QException {
        processRequest(branchId);
    }

    // Customer operations need no branch, so the transformer gets them unchanged and neither
    // processRequest nor JsonUtil is involved here.
    @Override
    public GenericCustomer createCustomer(final GenericCustomer customer) throws QException {
        return customerServiceTransformer.createCustomer(customer);
    }

    @Override
    public void updateCustomer(final Long customerId, final GenericCustomer customer) throws QException {
        customerServiceTransformer.updateCustomer(customerId, customer);
    }

    @Override
    public void deleteCustomer(final Long customerId) throws QException {
        customerServiceTransformer.deleteCustomer(customerId);
    }

    @Override
    public GenericCustomer getCustomer(final Long customerId) throws QException {
        return customerServiceTransformer.getCustomer(customerId);
    }

    // The whole UriInfo is handed to the transformer, which decides which query parameters serve
    // as search criteria.
    @Override
    public List<GenericCustomer> findCustomers(final UriInfo uriInfo) throws QException {
        return customerServiceTransformer.findCustomers(uriInfo);
    }

    @Override
    public List<GenericCustomer> searchCustomers(final String searchText) throws QException {
        return customerServiceTransformer.searchCustomers(searchText);
    }

    // The visit history comes back as an array result and is converted element by element into
    // VisitEvent entries.
    @Override
    public List<VisitEvent> getVisitHistory(final Integer branchId, final Long visitId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, VisitEvent[].class, VisitEvent.class);
    }

    @Override
    public UserStatus getUserStatus() throws QException {
        // Always throws QException E3450 with "currentUserStatus" as its argument; neither
        // processRequest nor a manager is consulted.
        throw new QException(QExceptionCode.E3450, new String[]{"currentUserStatus"});
    }

    @Override
    public List<TinyVisitInQueue> getVisitsInQueue(final Integer branchId, final Integer queueId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyVisitInQueue[].class, TinyVisitInQueue.class);
    }

    @Override
    public List<Visit> getFullVisitsInQueue(final Integer branchId, final Integer queueId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Visit[].class, Visit.class);
    }

    @Override
    public List<Mark> getMarks(final Integer branchId, final Integer markTypeId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Mark[].class, Mark.class);
    }

    @Override
    public List<MarkType> getMarkTypes(final Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, MarkType[].class, MarkType.class);
    }

    // Branch variables go through processRequest like other branch data, while the global
    // variables further down use the variable manager.
    @Override
    public void setBranchVariable(Integer branchId, BranchVariable branchVariable) throws QException {
        // The whole BranchVariable is serialised as the payload. The result of processRequest is
        // ignored because the method returns nothing.
        String jsonParam = JsonUtil.convert(branchVariable);
        processRequest(branchId, jsonParam);
    }

    @Override
    public void deleteBranchVariable(Integer branchId, String name) throws QException {
        processRequest(branchId);
    }

    @Override
    public BranchVariable getBranchVariable(final Integer branchId, final String name) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, BranchVariable.class);
    }

    @Override
    public List<BranchVariable> getBranchVariables(final Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, BranchVariable[].class, BranchVariable.class);
    }

    // User and account come from the central user manager rather than processRequest, so they need
    // no branch id.
    @Override
    public User getCurrentUser() throws QException {
        return userCentralServiceManager.getCurrentUser();
    }

    @Override
    public Account getCurrentAccount() throws QException {
        return userCentralServiceManager.getCurrentAccount();
    }

    // Throws the same E3450 QException with "logout" as the argument whatever force and timeout
    // hold.
    @Override
    public UserStatus logout(final String force, final String timeout) throws QException {
        throw new QException(QExceptionCode.E3450, new String[]{"logout"});
    }

    // The parameterless overload throws identically, so neither form of logout completes through
    // this bean.
    @Override
    public UserStatus logout() throws QException {
        throw new QException(QExceptionCode.E3450, new String[]{"logout"});
    }

    // Pool listings reuse the TinyVisitInQueue conversion; servicePointId and userId in the two
    // pool methods are not passed to processRequest.
    @Override
    public List<TinyVisitInQueue> getVisitsInServicePointPool(Integer branchId, Integer servicePointId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyVisitInQueue[].class, TinyVisitInQueue.class);
    }

    @Override
    public List<TinyVisitInQueue> getVisitsInUserPool(Integer branchId, Integer userId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyVisitInQueue[].class, TinyVisitInQueue.class);
    }

    // info is not forwarded; the TinyVisit list is built from what processRequest returns for the
    // branch alone.
    @Override
    public List<TinyVisit> findVisits(final Integer branchId, final UriInfo info) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyVisit[].class, TinyVisit.class);
    }

    @Override
    public UserStatus callVisitFromServicePointPool(final Integer branchId, final Integer servicePointId, final Long visitId)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus callVisitFromUserPool(final Integer branchId, final Integer servicePointId, final Integer userId, final Long visitId)
            throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Delivered services are listed by converting the array result to DeliveredService; the
    // adding, removing and outcome calls below return the updated UserStatus instead.
    @Override
    public List<DeliveredService> getDeliverableServices(Integer branchId, Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, DeliveredService[].class, DeliveredService.class);
    }

    @Override
    public UserStatus addDeliveredService(Integer branchId,
            Long visitId, Long visitServiceId, Integer deliveredServiceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus removeDeliveredService(Integer branchId,
            Long visitId, Long visitDeliveredServiceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus setOutcomeForDeliveredService(Integer branchId,
            Long visitId, Long visitDeliveredServiceId, Integer outcomeCode) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus setOutcomeForService(Integer branchId,
            Long visitId, Long visitServiceId, Integer outcomeCode) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public List<Outcome> getOutcomesForService(final Integer branchId, final Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Outcome[].class, Outcome.class);
    }

    @Override
    public ServiceConfiguration getConfigurationForService(final Integer branchId,
            final Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, ServiceConfiguration.class);
    }

    // Starting wrap-up follows the single-object pattern and yields a UserStatus.
    @Override
    public UserStatus startWrapup(final Integer branchId, final Long visitId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Transfers return nothing and use the destination branch, toBranchId, as the first
    // processRequest argument, with the TransferParams serialised as the payload. The user pool
    // and queue transfers below do the same.
    @Override
    public void transferVisitToServicePointPool(Integer toBranchId, Integer toServicePointId, TransferParams parameter) throws QException {
        String jsonParam = JsonUtil.convert(parameter);
        processRequest(toBranchId, jsonParam);
    }

    @Override
    public void transferVisitToUserPool(Integer toBranchId, Integer toUserId, TransferParams parameter) throws QException {
        String jsonParam = JsonUtil.convert(parameter);
        processRequest(toBranchId, jsonParam);
    }

    @Override
    public void transferVisitToQueue(final Integer toBranchId, final Integer toQueueId, final TransferParams parameter)
            throws QException {
        String jsonParam = JsonUtil.convert(parameter);
        processRequest(toBranchId, jsonParam);
    }

    @Override
    public UserStatus removeService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus addService(Integer branchId, Long visitId, Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);

    }

    @Override
    public UserStatus serveService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus endService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // The UnservedServices body is sent as JSON, and the resulting UserStatus is returned.
    @Override
    public UserStatus sortUnservedService(Integer branchId, Long visitId, UnservedServices unservedServices) throws QException {
        String jsonParam = JsonUtil.convert(unservedServices);
        Serializable result = processRequest(branchId, jsonParam);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public UserStatus changeCurrentService(Integer branchId, Long visitId, Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    @Override
    public List<Outcome> getOutcomesForDeliveredService(Integer branchId, Integer serviceId, Integer deliveredServiceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Outcome[].class, Outcome.class);
    }

    // Global variables are independent of any branch and go to variableCentralServiceManager. The
    // setter and the delete return nothing, so failures there reach the caller only as exceptions.
    @Override
    public GlobalVariable getGlobalVariable(String name) throws QException {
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

    // onlyServicePoints arrives as a String rather than a Boolean and is not passed on; the result
    // is converted into User entries.
    @Override
    public List<User> getLoggedInUsers(Integer branchId, String onlyServicePoints) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, User[].class, User.class);
    }

    @Override
    public List<User> getUserLoggedInToServicePointValidForUserPoolTransfer(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, User[].class, User.class);
    }

    // Read from the branch service manager; no branch id is needed.
    @Override
    public SystemInformation getSystemInformation() throws QException {
        return branchServiceManager.getSystemInformation();
    }

    @Override
    public UserStatus callAppointment(final Integer branchId, final Integer servicePointId,
            final Integer appointmentId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Fetches one Visit for the branch through the single-object conversion.
    @Override
    public Visit getVisit(Integer branchId, Long visitId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Visit.class);
    }

    // The two addGenericVisitEvent overloads differ only by servicePointLogicId. Both serialise
    // the parameter map as the payload and discard the result, and neither passes visitId or
    // eventName in the call.
    @Override
    public void addGenericVisitEvent(Integer branchId, Integer servicePointLogicId, Long visitId, String eventName, Map<String, String> parameters) throws QException {
        String jsonParam = JsonUtil.convert(parameters);
        processRequest(branchId, jsonParam);
    }

    @Override
    public void addGenericVisitEvent(Integer branchId, Long visitId, String eventName, Map<String, String> parameters) throws QException {
        String jsonParam = JsonUtil.convert(parameters);
        processRequest(branchId, jsonParam);
    }

    @Override
    public List<TinyVisitInQueue> getVisitsForWorkProfile(Integer branchId, Integer workProfileId) throws QException {
        // Unlike the other calls, the second processRequest argument here is the Integer
        // workProfileId itself rather than a JSON string. Java therefore picks whichever inherited
        // overload accepts that argument type.
        Serializable result = processRequest(branchId, workProfileId);
        return JsonUtil.convertArrayResult(result, TinyVisitInQueue[].class, TinyVisitInQueue.class);
    }

    // workProfileOrigId is not forwarded; the result is converted into TinyUserStatus entries.
    @Override
    public List<TinyUserStatus> getUsersWithWorkProfile(Integer branchId, Integer workProfileOrigId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyUserStatus[].class, TinyUserStatus.class);
    }

    // Staff events serialise their parameter map as the JSON payload and ignore the result;
    // userName and eventName are not part of the call.
    @Override
    public void addGenericStaffEvent(Integer branchId, String userName, String eventName,
            Map<String, String> parameters) throws QException {
        String jsonParam = JsonUtil.convert(parameters);
        processRequest(branchId, jsonParam);
    }

    // Service point events follow the same pattern, reaching processRequest with branchId and the
    // serialised parameters only.
    @Override
    public void addGenericServicePointEvent(Integer branchId, Integer servicePointId, String eventName, Map<String, String> parameters) throws QException {
        String jsonParam = JsonUtil.convert(parameters);
        processRequest(branchId, jsonParam);
    }

}
