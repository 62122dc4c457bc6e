/*
 * Implements the entry point REST service by passing each call to a transformer or a branch
 * semaphore bean, adding only permission checks, parameter validation and session updates around
 * them. Visit changes, queue visit lists, branch data and user session calls go through the
 * semaphore beans; catalogue lookups, variables, customers and most queries go to transformers.
 * Several visit and entry point calls first record the entry point as the current unit on the
 * security session through updateSession, and always do so before delegating. Only the four
 * semaphore setters carry @Autowired; the other collaborators are set through plain setters.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.UnitType;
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
import com.raltarel.qp.api.util.UriInfoUtil;
import com.raltarel.qp.api.util.VisitEventParameterValidator;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.EntryPointServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.QueueServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.ServicePointServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.TagServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.UserServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VariableServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VisitServiceTransformer;
import com.raltarel.qp.core.util.BranchMapperUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.semaphore.BranchInfoBranchSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.QueueInfoSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.UserBranchSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.VisitBranchSemaphore;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManager;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.List;
import java.util.Map;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exceptions from delegates propagate unchanged as QException; getBranch is the one method that
 * catches and converts an exception itself.
 */
public class EntryPointJiqlServiceBean implements EntryPointService {

    /**
     * Each transformer stays null until its setter runs, so any method that uses one before wiring
     * fails with a NullPointerException.
     */
    private CustomerServiceTransformer customerServiceTransformer;

    private EntryPointServiceTransformer entryPointServiceTransformer;

    private QueueServiceTransformer queueServiceTransformer;

    private ServicePointServiceTransformer servicePointServiceTransformer;

    private TagServiceTransformer tagServiceTransformer;

    private UserServiceTransformer userServiceTransformer;

    private VariableServiceTransformer variableServiceTransformer;

    private VisitServiceTransformer visitServiceTransformer;

    private BranchInfoBranchSemaphore branchInfoBranchSemaphore;

    private VisitBranchSemaphore visitBranchSemaphore;

    private UserBranchSemaphore userBranchSemaphore;

    private QueueInfoSemaphore queueInfoSemaphore;

    /**
     * Used only by getAppointmentsForCustomer.
     */
    private AppointmentManager appointmentManager;

    public void setCustomerServiceTransformer(CustomerServiceTransformer customerServiceTransformer) {
        this.customerServiceTransformer = customerServiceTransformer;
    }

    public void setQueueServiceTransformer(QueueServiceTransformer queueServiceTransformer) {
        this.queueServiceTransformer = queueServiceTransformer;
    }

    public void setEntryPointServiceTransformer(EntryPointServiceTransformer entryPointServiceTransformer) {
        this.entryPointServiceTransformer = entryPointServiceTransformer;
    }

    public void setServicePointServiceTransformer(ServicePointServiceTransformer servicePointServiceTransformer) {
        this.servicePointServiceTransformer = servicePointServiceTransformer;
    }

    public void setTagServiceTransformer(TagServiceTransformer tagServiceTransformer) {
        this.tagServiceTransformer = tagServiceTransformer;
    }

    public void setUserServiceTransformer(UserServiceTransformer userServiceTransformer) {
        this.userServiceTransformer = userServiceTransformer;
    }

    public void setVariableServiceTransformer(VariableServiceTransformer variableServiceTransformer) {
        this.variableServiceTransformer = variableServiceTransformer;
    }

    public void setVisitServiceTransformer(VisitServiceTransformer visitServiceTransformer) {
        this.visitServiceTransformer = visitServiceTransformer;
    }

    public void setAppointmentManager(AppointmentManager appointmentManager) {
        this.appointmentManager = appointmentManager;
    }

    @Autowired
    public void setBranchInfoBranchSemaphore(BranchInfoBranchSemaphore branchInfoBranchSemaphore) {
        this.branchInfoBranchSemaphore = branchInfoBranchSemaphore;
    }

    @Autowired
    public void setVisitBranchSemaphore(VisitBranchSemaphore visitBranchSemaphore) {
        this.visitBranchSemaphore = visitBranchSemaphore;
    }

    @Autowired
    public void setUserBranchSemaphore(UserBranchSemaphore userBranchSemaphore) {
        this.userBranchSemaphore = userBranchSemaphore;
    }

    @Autowired
    public void setQueueInfoSemaphore(QueueInfoSemaphore queueInfoSemaphore) {
        this.queueInfoSemaphore = queueInfoSemaphore;
    }

    /**
     * Reads every branch from the semaphore and extracts their ids. LdapUtil then filters those
     * ids for the "entryPoint" module. The filtered ids and the original list both go to
     * BranchMapperUtil, so the result is built from objects already fetched rather than from a
     * second read.
     */
    @Override
    public List<TinyBranch> getBranches() throws QException {
        List<TinyBranch> branches = branchInfoBranchSemaphore.getBranches();
        return BranchMapperUtil.toTinyBranchList(LdapUtil
                        .getFilteredBranches("entryPoint", BranchMapperUtil.toIdList(branches)),
                        branches);
    }

    /**
     * Checks the current user's "entryPoint" permission for this branch before any branch data is
     * read.
     */
    @Override
    public BranchInformation getBranch(Integer branchId) throws QException {
        try {
            SecurityUtil.checkPermission("entryPoint", branchId);
        } catch (AAAException e) {
            // Converts the AAAException into QException E1094, with the user name, module and
            // branch id as message arguments, so callers only ever see QException.
            throw new QException(QExceptionCode.E1094,
                            new String[] { e.getCurrentUserName(), e.getModule(), String.valueOf(branchId) });
        }
        // Reached only when the permission check passed.
        return branchInfoBranchSemaphore.getBranch(branchId);
    }

    @Override
    public List<ServicePoint> getServicePointsByDeviceType(Integer branchId, String deviceType) throws QException {
        return servicePointServiceTransformer.getServicePointsByDeviceType(branchId, deviceType);
    }

    @Override
    public List<EntryPoint> getEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException {
        return entryPointServiceTransformer.getEntryPointsByDeviceType(branchId, deviceType);
    }

    @Override
    public List<EntryPoint> getFullEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException {
        return entryPointServiceTransformer.getFullEntryPointsByDeviceType(branchId, deviceType);
    }

    /**
     * The session is updated before the lookup, so the session unit id names this entry point even
     * if the lookup then throws.
     */
    @Override
    public EntryPoint getEntryPoint(Integer branchId, Integer entryPointLogicId) throws QException {
        updateSession(branchId, entryPointLogicId);
        return entryPointServiceTransformer.getEntryPoint(branchId, entryPointLogicId);
    }

    @Override
    public List<Service> getServices(Integer branchId) throws QException {
        return tagServiceTransformer.getServices(branchId);
    }

    @Override
    public Service getService(Integer branchId, Integer serviceId) throws QException {
        return tagServiceTransformer.getService(branchId, serviceId);
    }

    @Override
    public List<Outcome> getOutcomesForService(Integer branchId, Integer serviceId) throws QException {
        return tagServiceTransformer.getOutcomesForService(branchId, serviceId);
    }

    @Override
    public List<DeliveredService> getDeliveredServices(Integer branchId, Integer serviceId) throws QException {
        return tagServiceTransformer.getDeliveredServices(branchId, serviceId);
    }

    @Override
    public List<Outcome> getOutcomesForDeliveredService(Integer branchId, Integer serviceId, Integer deliveredServiceId)
                    throws QException {
        return tagServiceTransformer.getOutcomesForDeliveredService(branchId, serviceId, deliveredServiceId);
    }

    /**
     * Queue metadata comes from the queue transformer, while the visit lists below come from
     * queueInfoSemaphore.
     */
    @Override
    public List<TinyQueue> getQueues(Integer branchId) throws QException {
        return queueServiceTransformer.getQueues(branchId);
    }

    @Override
    public TinyQueue getQueue(Integer branchId, Integer queueId) throws QException {
        // The single-queue read maps to getQueueData rather than a method named like this one.
        return queueServiceTransformer.getQueueData(branchId, queueId);
    }

    @Override
    public List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueId) throws QException {
        return queueInfoSemaphore.getTinyVisitsInQueue(branchId, queueId);
    }

    @Override
    public List<Visit> getFullVisitsInQueue(Integer branchId, Integer queueId) throws QException {
        return queueInfoSemaphore.getFullVisitsInQueue(branchId, queueId);
    }

    /**
     * Parameters are validated first, so invalid input is rejected before the session is touched
     * or a visit is created. params must be non-null, because getParameters is called on it
     * directly.
     */
    @Override
    public Visit createVisit(Integer branchId, Integer entryPointId, VisitParameters params,
                    TransferSortPolicy sortPolicy) throws QException {
        VisitEventParameterValidator.validateParameters(params.getParameters());
        updateSession(branchId, entryPointId);
        return visitBranchSemaphore.createVisit(branchId, entryPointId, params, sortPolicy);
    }

    @Override
    public User getCurrentUser() throws QException {
        return userServiceTransformer.getCurrentUser();
    }

    @Override
    public Account getCurrentAccount() throws QException {
        return userServiceTransformer.getCurrentAccount();
    }

    /**
     * Always passes the fixed string "false" to the semaphore logout, so every entry point logout
     * uses the same flag value.
     */
    @Override
    public UserStatus logout() throws QException {
        return userBranchSemaphore.logout("false");
    }

    /**
     * Branch variables are scoped by branchId; the global variable methods further down take no
     * branch.
     */
    @Override
    public void setBranchVariable(Integer branchId, BranchVariable branchVariable) throws QException {
        variableServiceTransformer.setBranchVariable(branchId, branchVariable);
    }

    @Override
    public BranchVariable getBranchVariable(Integer branchId, String name) throws QException {
        return variableServiceTransformer.getBranchVariable(branchId, name);
    }

    @Override
    public List<BranchVariable> getBranchVariables(@PathParam("branchId") Integer branchId) throws QException {
        return variableServiceTransformer.getBranchVariables(branchId);
    }

    @Override
    public void deleteBranchVariable(Integer branchId, String name) throws QException {
        variableServiceTransformer.deleteBranchVariable(branchId, name);
    }

    /**
     * Builds the session unit id from branchId and servicePointId with UnitType.ENTRY_POINT. The
     * user pool and queue transfers below leave the session unchanged.
     */
    @Override
    public void transferVisitToServicePointPool(Integer branchId, Integer servicePointId, TransferParams parameter)
                    throws QException {
        updateSession(branchId, servicePointId);
        visitBranchSemaphore.transferVisitToServicePointPool(branchId, servicePointId, UnitType.ENTRY_POINT, parameter);
    }

    /**
     * No session update here. The transfer is tagged with UnitType.ENTRY_POINT as its origin, as
     * in every transfer in this class.
     */
    @Override
    public void transferVisitToUserPool(Integer branchId, Integer userId, TransferParams parameter) throws QException {
        visitBranchSemaphore.transferVisitToUserPool(branchId, userId, UnitType.ENTRY_POINT, parameter);
    }

    @Override
    public void transferVisitToQueue(Integer branchId, Integer queueId, TransferParams parameter) throws QException {
        visitBranchSemaphore.transferVisitToQueue(branchId, queueId, UnitType.ENTRY_POINT, parameter);
    }

    /**
     * The semaphore takes visitId before entryPointId, the reverse of this method's parameter
     * order. Keep the order in mind when changing either signature.
     */
    @Override
    public void removeVisit(Integer branchId, Integer entryPointId, Long visitId) throws QException {
        updateSession(branchId, entryPointId);
        visitBranchSemaphore.removeVisit(branchId, visitId, entryPointId, UnitType.ENTRY_POINT);
    }

    /**
     * Argument order changes again here (visitId, customerId, entryPointId). Unlike removeVisit,
     * no UnitType is passed.
     */
    @Override
    public UserStatus addCustomerToQueuedVisit(Integer branchId, Integer entryPointId, Long visitId, Long customerId)
                    throws QException {
        updateSession(branchId, entryPointId);
        return visitBranchSemaphore.addCustomerToQueuedVisit(branchId, visitId, customerId, entryPointId);
    }

    @Override
    public GlobalVariable getGlobalVariable(String name) throws QException {
        return variableServiceTransformer.getGlobalVariable(name);
    }

    @Override
    public void setGlobalVariable(GlobalVariable globalVariable) throws QException {
        variableServiceTransformer.setGlobalVariable(globalVariable);
    }

    @Override
    public List<GlobalVariable> getGlobalVariables() throws QException {
        return variableServiceTransformer.getGlobalVariables();
    }

    @Override
    public void deleteGlobalVariable(String name) throws QException {
        variableServiceTransformer.deleteGlobalVariable(name);
    }

    @Override
    public GenericCustomer createCustomer(GenericCustomer customer) throws QException {
        return customerServiceTransformer.createCustomer(customer);
    }

    @Override
    public void updateCustomer(Long customerId, GenericCustomer customer) throws QException {
        customerServiceTransformer.updateCustomer(customerId, customer);
    }

    @Override
    public void deleteCustomer(Long customerId) throws QException {
        customerServiceTransformer.deleteCustomer(customerId);
    }

    @Override
    public GenericCustomer getCustomer(Long customerId) throws QException {
        return customerServiceTransformer.getCustomer(customerId);
    }

    /**
     * Converts the Integer to a primitive long, which resolves to the Long overload above. A null
     * customerId throws NullPointerException on the longValue() call.
     */
    @Override
    public GenericCustomer getCustomer(Integer customerId) throws QException {
        return getCustomer(customerId.longValue());
    }

    @Override
    public List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException {
        return customerServiceTransformer.findCustomers(uriInfo);
    }

    @Override
    public List<GenericCustomer> searchCustomers(String searchText) throws QException {
        return customerServiceTransformer.searchCustomers(searchText);
    }

    @Override
    public List<User> getLoggedInUsers(Integer branchId, String onlyServicePoints) throws QException {
        return userServiceTransformer.getUsers(branchId, onlyServicePoints);
    }

    @Override
    public List<User> getUserLoggedInToServicePointValidForUserPoolTransfer(Integer branchId) throws QException {
        return userServiceTransformer.getUserLoggedInToServicePointValidForUserPoolTransfer(branchId);
    }

    @Override
    public List<ServicePoint> getServicePointsValidForServicePointPoolTransfer(Integer branchId) throws QException {
        return servicePointServiceTransformer.getServicePointsValidForServicePointPoolTransfer(branchId);
    }

    /**
     * Passes null as the third argument; this service never supplies that value.
     */
    @Override
    public TinyQueue getQueueForService(Integer branchId, Integer serviceId) throws QException {
        return queueServiceTransformer.getQueueForService(branchId, serviceId, null);
    }

    /**
     * Pulls the request's query parameters into a map of names to value lists by passing the
     * "visits" string to UriInfoUtil. The transformer then receives that map instead of the raw
     * UriInfo.
     */
    @Override
    public List<TinyVisit> findVisits(Integer branchId, UriInfo info) throws QException {
        Map<String, List<String>> parameters = UriInfoUtil.getParameters(info, "visits");
        return visitServiceTransformer.findVisits(branchId, parameters);
    }

    /**
     * Session start and end are keyed by user name within the branch and go through the user
     * semaphore, as logout does.
     */
    @Override
    public void startUserSession(Integer branchId, String userName) throws QException {
        userBranchSemaphore.startUserSession(branchId, userName);
    }

    @Override
    public void endUserSession(Integer branchId, String userName) throws QException {
        userBranchSemaphore.endUserSession(branchId, userName);
    }

    /**
     * System-wide information also comes from the branch info semaphore, although it takes no
     * branch id.
     */
    @Override
    public SystemInformation getSystemInformation() throws QException {
        return branchInfoBranchSemaphore.getSystemInformation();
    }

    /**
     * Combines branch id, unit id and UnitType.ENTRY_POINT into one Long through
     * CommonUtil.createUnitId and stores it on the current security session. Callers must call
     * this before delegating so later processing sees the entry point the request acts for.
     */
    private void updateSession(Integer branchId, Integer entryPointId) throws QException {
        Long unitId = CommonUtil.createUnitId(branchId, entryPointId, UnitType.ENTRY_POINT);
        SecurityUtil.updateSessionUnitId(unitId);

    }

    @Override
    public Visit getVisit(@PathParam("branchId") Integer branchId, @PathParam("visitId") Long visitId)
                    throws QException {
        return visitServiceTransformer.getVisit(branchId, visitId);
    }

    /**
     * removeService and sortUnservedService go to visitServiceTransformer, while addService and
     * changeCurrentService below go through visitBranchSemaphore. All four tag the change with
     * UnitType.ENTRY_POINT.
     */
    @Override
    public UserStatus removeService(Integer branchId, Long visitId, Long visitServiceId) throws QException {
        return visitServiceTransformer.removeService(branchId, visitId, visitServiceId, UnitType.ENTRY_POINT);
    }

    @Override
    public UserStatus addService(Integer branchId, Long visitId, Integer serviceId) throws QException {
        return visitBranchSemaphore.addService(branchId, visitId, serviceId, UnitType.ENTRY_POINT);
    }

    @Override
    public UserStatus sortUnservedService(Integer branchId, Long visitId, UnservedServices unservedServices)
                    throws QException {
        return visitServiceTransformer.sortUnservedService(branchId, visitId, unservedServices, UnitType.ENTRY_POINT);
    }

    @Override
    public UserStatus changeCurrentService(Integer branchId, Long visitId, Integer serviceId) throws QException {
        return visitBranchSemaphore.changeCurrentService(branchId, visitId, serviceId, UnitType.ENTRY_POINT);
    }

    /**
     * Validates the event parameters before the semaphore records the event, and passes the entry
     * point id and UnitType.ENTRY_POINT along with it.
     */
    @Override
    public void addGenericVisitEvent(Integer branchId, Integer entryPointLogicId, Long visitId, String eventName,
                    Map<String, String> parameters) throws QException {
        VisitEventParameterValidator.validateParameters(parameters);
        visitBranchSemaphore.addGenericVisitEvent(branchId, entryPointLogicId, visitId, eventName, parameters,
                        UnitType.ENTRY_POINT);
    }

    /**
     * This overload carries no entry point id or unit type and does not call
     * VisitEventParameterValidator before delegating.
     */
    @Override
    public void addGenericVisitEvent(Integer branchId, Long visitId, String eventName, Map<String, String> parameters)
                    throws QException {
        visitBranchSemaphore.addGenericVisitEvent(branchId, visitId, eventName, parameters);
    }

    /**
     * Staff events go through the user semaphore by user name, with no parameter validation in
     * this method.
     */
    @Override
    public void addGenericStaffEvent(Integer branchId, String userName, String eventName, Map<String, String> parameters)
                    throws QException {
        userBranchSemaphore.addGenericStaffEvent(branchId, userName, eventName, parameters);

    }

    /**
     * No date is passed; the range of appointments returned is decided inside
     * AppointmentManager.getTodaysAppointmentByCustomer.
     */
    @Override
    public List<Appointment> getAppointmentsForCustomer(Long customerId) throws QException {
        return appointmentManager.getTodaysAppointmentByCustomer(customerId);
    }
}
