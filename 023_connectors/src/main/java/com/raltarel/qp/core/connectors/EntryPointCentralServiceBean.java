/*
 * Serves the entry point REST interface on the central node. Most calls are branch scoped: they
 * pass the branch id, and for writes the argument serialized to JSON, to the inherited
 * processRequest, then turn the returned Serializable into the declared DTO or list with JsonUtil.
 * Customer, global variable, current user, system information and appointment calls do not go
 * through processRequest; they are delegated to injected managers. Only the branch list and the
 * single branch lookup apply the "entryPoint" module's access rules, through LdapUtil and
 * SecurityUtil. The bean is stateless and keeps nothing between calls apart from its injected
 * collaborators.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.UnservedServices;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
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
import javax.ws.rs.core.UriInfo;

/**
 * Implementation of the Entry Point connector.
 *
 * <p>
 * Branch level requests are forwarded to the queue engine of the branch.
 *
 */
@Stateless
@Local({EntryPointService.class})
public class EntryPointCentralServiceBean extends ProxyUtil implements EntryPointService {

    // Supplies the branch list, single branch details and system information from the central
    // node, with no forwarding.
    @EJB
    private BranchServiceManager branchServiceManager;
    // All customer create, read, update, delete, find and search calls are delegated here, with no
    // branch id involved.
    @EJB
    private CustomerServiceTransformer customerServiceTransformer;
    // Answers current user and current account requests for the caller of this bean.
    @EJB
    private UserCentralServiceManager userCentralServiceManager;
    // Holds the global variables, which are not tied to a branch, so their calls bypass
    // processRequest.
    @EJB
    private VariableCentralServiceManager variableCentralServiceManager;
    // Used only to look up appointments for a customer.
    @EJB
    private AppointmentManager appointmentManager;

    // Loads every branch, reduces them to an id list, asks LdapUtil which ids the current user may
    // use in the "entryPoint" module, then rebuilds TinyBranch entries from those ids and the full
    // list, so a branch outside the user's access is not returned.
    public List<TinyBranch> getBranches() throws QException {
        List<TinyBranch> branches = branchServiceManager.getBranches();
        return BranchMapperUtil.toTinyBranchList(LdapUtil.getFilteredBranches("entryPoint", BranchMapperUtil.toIdList(branches)), branches);
    }

    // The permission check comes first, so a refused caller never reaches branchServiceManager.
    public BranchInformation getBranch(Integer branchId) throws QException {
        try {
            SecurityUtil.checkPermission("entryPoint", branchId);
            return branchServiceManager.getBranch(branchId);
        } catch (AAAException e) {
            // Converts the access failure into QException E1094 carrying the user name, the module
            // and the branch id as text; a null branchId is concatenated as the string "null".
            throw new QException(QExceptionCode.E1094, new String[]{e.getCurrentUserName(), e.getModule(), branchId + ""});
        }
    }

    // Only the branch id is handed to processRequest; the raw result is read as a JSON array of
    // ServicePoint and returned as a list.
    public List<ServicePoint> getServicePointsByDeviceType(Integer branchId, String deviceType) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, ServicePoint[].class, ServicePoint.class);
    }

    public List<EntryPoint> getEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException {
        // Same forwarding as the service point lookup, but the array is read as EntryPoint
        // objects.
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, EntryPoint[].class, EntryPoint.class);
    }

    public List<EntryPoint> getFullEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException {
        // The conversion here is identical to getEntryPointsByDeviceType; any difference between
        // the full and the plain list has to come from what processRequest returns.
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, EntryPoint[].class, EntryPoint.class);
    }

    public EntryPoint getEntryPoint(Integer branchId, Integer entryPointLogicId) throws QException {
        // A single object result uses JsonUtil.convert rather than convertArrayResult, so the
        // queue engine answer must be one JSON object, not an array.
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, EntryPoint.class);
    }

    public List<Service> getServices(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Service[].class, Service.class);
    }

    public Service getService(Integer branchId, Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Service.class);
    }

    public List<Outcome> getOutcomesForService(Integer branchId, Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Outcome[].class, Outcome.class);
    }

    public List<Outcome> getOutcomesForDeliveredService(Integer branchId, Integer serviceId, Integer deliveredServiceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Outcome[].class, Outcome.class);
    }

    // Delivered services of a service are fetched from the branch and read as an array.
    public List<DeliveredService> getDeliveredServices(Integer branchId, Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, DeliveredService[].class, DeliveredService.class);
    }

    public List<TinyQueue> getQueues(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyQueue[].class, TinyQueue.class);
    }

    public TinyQueue getQueue(Integer branchId, Integer queueId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, TinyQueue.class);
    }

    public TinyQueue getQueueForService(Integer branchId, Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, TinyQueue.class);
    }

    // The short TinyVisitInQueue form of the queue contents; getFullVisitsInQueue reads the same
    // call shape into full Visit objects.
    public List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyVisitInQueue[].class, TinyVisitInQueue.class);
    }

    public List<Visit> getFullVisitsInQueue(Integer branchId, Integer queueId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, Visit[].class, Visit.class);
    }

    // Only params is serialized and sent as the request body; the answer is read back as the
    // created Visit.
    public Visit createVisit(Integer branchId, Integer entryPointId, VisitParameters params, TransferSortPolicy sortPolicy) throws QException {
        String jsonPayload = JsonUtil.convert(params);
        Serializable result = processRequest(branchId, jsonPayload);
        return JsonUtil.convert(result, Visit.class);
    }

    // Customers are central data, so no branch id or permission check is involved here.
    public GenericCustomer createCustomer(GenericCustomer customer) throws QException {
        return customerServiceTransformer.createCustomer(customer);
    }

    public void updateCustomer(Long customerId, GenericCustomer customer) throws QException {
        customerServiceTransformer.updateCustomer(customerId, customer);
    }

    public void deleteCustomer(Long customerId) throws QException {
        customerServiceTransformer.deleteCustomer(customerId);
    }

    public GenericCustomer getCustomer(Long customerId) throws QException {
        return customerServiceTransformer.getCustomer(customerId);
    }

    // Widens the id to long and reuses the Long overload; a null customerId throws
    // NullPointerException at longValue before any lookup.
    public GenericCustomer getCustomer(Integer customerId) throws QException {
        return getCustomer(customerId.longValue());
    }

    public List<GenericCustomer> findCustomers(UriInfo info) throws QException {
        return customerServiceTransformer.findCustomers(info);
    }

    public List<GenericCustomer> searchCustomers(String searchText) throws QException {
        return customerServiceTransformer.searchCustomers(searchText);
    }

    // The caller's user comes from the central user manager, not from any branch.
    public User getCurrentUser() throws QException {
        return userCentralServiceManager.getCurrentUser();
    }

    public Account getCurrentAccount() throws QException {
        return userCentralServiceManager.getCurrentAccount();
    }

    // Logout is refused on this connector: it always throws E3450 with "logout" as the argument
    // and never returns a UserStatus.
    public UserStatus logout() throws QException {
        throw new QException(QExceptionCode.E3450, new String[]{"logout"});
    }

    // The variable is serialized to JSON as the request body; any result is discarded.
    public void setBranchVariable(Integer branchId, BranchVariable branchVariable) throws QException {
        String jsonPayload = JsonUtil.convert(branchVariable);
        processRequest(branchId, jsonPayload);
    }

    // Only the branch id is passed; the result of the delete is ignored.
    public void deleteBranchVariable(Integer branchId, String name) throws QException {
        processRequest(branchId);
    }

    // One variable is read back as a single JSON object, while getBranchVariables reads an array.
    public BranchVariable getBranchVariable(Integer branchId, String name) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, BranchVariable.class);
    }

    public List<BranchVariable> getBranchVariables(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, BranchVariable[].class, BranchVariable.class);
    }

    // The target branch id decides where the call is forwarded; TransferParams travels as the JSON
    // body and nothing is returned.
    public void transferVisitToServicePointPool(Integer toBranchId, Integer toServicePointId, TransferParams parameter) throws QException {
        String jsonPayload = JsonUtil.convert(parameter);
        processRequest(toBranchId, jsonPayload);
    }

    // Same shape as the service point pool transfer, with the target user instead of a service
    // point.
    public void transferVisitToUserPool(Integer toBranchId, Integer toUserId, TransferParams parameter) throws QException {
        String jsonPayload = JsonUtil.convert(parameter);
        processRequest(toBranchId, jsonPayload);
    }

    // Same shape again, targeting a queue of the destination branch.
    public void transferVisitToQueue(Integer toBranchId, Integer toLogicQueueId, TransferParams parameter) throws QException {
        String jsonPayload = JsonUtil.convert(parameter);
        processRequest(toBranchId, jsonPayload);
    }

    // No payload is sent and the result is discarded.
    public void removeVisit(Integer branchId, Integer entryPointId, Long visitId) throws QException {
        processRequest(branchId);
    }

    // The queue engine's answer is returned to the caller as the resulting UserStatus.
    public UserStatus addCustomerToQueuedVisit(Integer branchId, Integer entryPointId, Long visitId, Long customerId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Global variables are read and changed through variableCentralServiceManager, never through
    // processRequest.
    public GlobalVariable getGlobalVariable(String name) throws QException {
        return variableCentralServiceManager.getGlobalVariable(name);
    }

    public void setGlobalVariable(GlobalVariable globalVariable) throws QException {
        variableCentralServiceManager.setGlobalVariable(globalVariable);
    }

    public List<GlobalVariable> getGlobalVariables() throws QException {
        return variableCentralServiceManager.getGlobalVariables();
    }

    public void deleteGlobalVariable(String name) throws QException {
        variableCentralServiceManager.deleteGlobalVariable(name);
    }

    // The matching users come back from the branch as a JSON array of User.
    public List<User> getLoggedInUsers(Integer branchId, String onlyServicePoints) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, User[].class, User.class);
    }

    public List<User> getUserLoggedInToServicePointValidForUserPoolTransfer(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, User[].class, User.class);
    }

    // Service points allowed as a pool transfer target, read from the branch as a ServicePoint
    // array.
    public List<ServicePoint> getServicePointsValidForServicePointPoolTransfer(Integer branchId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, ServicePoint[].class, ServicePoint.class);
    }

    // Found visits are read in the short TinyVisit form.
    public List<TinyVisit> findVisits(Integer branchId, UriInfo info) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convertArrayResult(result, TinyVisit[].class, TinyVisit.class);
    }

    // Session start is forwarded with the branch id only; no result is returned.
    public void startUserSession(Integer branchId, String userName) throws QException {
        processRequest(branchId);
    }

    // Mirrors startUserSession; the queue engine's answer is dropped.
    public void endUserSession(Integer branchId, String userName) throws QException {
        processRequest(branchId);
    }

    // Served centrally by branchServiceManager, not by a queue engine.
    public SystemInformation getSystemInformation() throws QException {
        return branchServiceManager.getSystemInformation();
    }

    public Visit getVisit(Integer branchId, Long visitId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, Visit.class);
    }

    // Removing a service from a visit returns the user status the queue engine reports afterwards.
    public UserStatus removeService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Adding a service returns the resulting UserStatus, read as a single object.
    public UserStatus addService(Integer branchId, Long visitId, Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // The new order of unserved services is serialized inline and sent as the body; the reply is
    // read as UserStatus.
    public UserStatus sortUnservedService(Integer branchId, Long visitId, UnservedServices unservedServices) throws QException {
        Serializable result = processRequest(branchId, JsonUtil.convert(unservedServices));
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Switching the current service is forwarded with the branch id only, and the reply is read as
    // UserStatus.
    public UserStatus changeCurrentService(Integer branchId, Long visitId, Integer serviceId) throws QException {
        Serializable result = processRequest(branchId);
        return JsonUtil.convert(result, UserStatus.class);
    }

    // Only the parameters map is serialized as the body; this overload also takes an entry point
    // id, the other one does not.
    public void addGenericVisitEvent(Integer branchId, Integer entryPointLogicId, Long visitId, String name, Map<String, String> parameters) throws QException {
        String jsonPayload = JsonUtil.convert(parameters);
        processRequest(branchId, jsonPayload);
    }

    // Same handling as the overload above: the parameters map is the only body sent.
    public void addGenericVisitEvent(Integer branchId, Long visitId, String name, Map<String, String> parameters) throws QException {
        String jsonPayload = JsonUtil.convert(parameters);
        processRequest(branchId, jsonPayload);
    }

    // Appointments are looked up centrally by customer id through the appointment manager, with no
    // branch involved.
    public List<Appointment> getAppointmentsForCustomer(Long customerId) throws QException {
        return appointmentManager.findTodaysAppointments(customerId);
    }

    // Staff events follow the visit event pattern: the parameters map is sent as JSON and the
    // result is discarded.
    public void addGenericStaffEvent(Integer branchId, String userName, String eventName, Map<String, String> parameters) throws QException {
        String jsonPayload = JsonUtil.convert(parameters);
        processRequest(branchId, jsonPayload);
    }
}
