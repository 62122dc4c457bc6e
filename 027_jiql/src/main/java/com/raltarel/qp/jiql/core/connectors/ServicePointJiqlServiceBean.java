/*
 * Implements the service point REST contract by handing each call to one collaborator: a
 * transformer, a semaphore bean or the appointment manager. Many changes to visits and user
 * sessions go through the semaphore beans, while most lookups call transformers directly. Several
 * calls add UnitType.SERVICE_POINT so the collaborator can tell that the request came from a
 * service point. A few methods do more than forward: getBranches filters branches through
 * LdapUtil, getBranch checks permission first, endUserSession picks a logout path, the create
 * methods validate parameters, and findVisits turns URI info into a map. Apart from these, the
 * bean keeps no state of its own beyond references to its collaborators, and each reference must
 * be set before the first method that uses it runs.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.UnitType;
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
import com.raltarel.qp.api.util.UriInfoUtil;
import com.raltarel.qp.api.util.VisitEventParameterValidator;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.JourneyServiceTransformer;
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
import com.raltarel.qp.jiql.core.cfm.semaphore.ServicePointSemaphoreBean;
import com.raltarel.qp.jiql.core.cfm.semaphore.UserBranchSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.VisitBranchSemaphore;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManager;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each public method is a thin adapter with no local caching, so whatever ordering, validation or
 * locking a call needs happens inside the collaborator it picks; when adding a method, send visit
 * and session changes to the same semaphore bean that its sibling operations already use.
 */
public class ServicePointJiqlServiceBean implements ServicePointService {

  private CustomerServiceTransformer customerServiceTransformer;

  private QueueServiceTransformer queueServiceTransformer;

  /**
   * Serves every service point listing and lookup; the device type strings reach it without any
   * check here.
   */
  private ServicePointServiceTransformer servicePointServiceTransformer;

  /**
   * Despite its name, this transformer answers service, delivered service, outcome, mark and mark
   * type lookups, as the calls below show.
   */
  private TagServiceTransformer tagServiceTransformer;

  private UserServiceTransformer userServiceTransformer;

  private VariableServiceTransformer variableServiceTransformer;

  /**
   * Handles visit reads and some visit changes that skip the semaphore beans: removing a customer,
   * delivered service or service, and sorting unserved services.
   */
  private VisitServiceTransformer visitServiceTransformer;

  private JourneyServiceTransformer journeyServiceTransformer;

  /**
   * Besides the branch list and single branch data, this bean also supplies work profile
   * configuration and system information.
   */
  private BranchInfoBranchSemaphore branchInfoBranchSemaphore;

  /**
   * Owns work profile changes, user and service point sessions, logout, cancelling a wait and
   * staff events.
   */
  private UserBranchSemaphore userBranchSemaphore;

  /**
   * Most visit lifecycle changes route through here: create, call, recall, recycle, end, no show,
   * transfer, marks, services and outcomes.
   */
  private VisitBranchSemaphore visitBranchSemaphore;

  /**
   * Used only by the two queue listing methods, which return compact or full visits for one queue.
   */
  private QueueInfoSemaphore queueInfoSemaphore;
  
  /**
   * Used only by getAppointmentsForCustomer.
   */
  private AppointmentManager appointmentManager;
  
  /**
   * Used only by addGenericServicePointEvent.
   */
  private ServicePointSemaphoreBean servicePointSemaphoreBean;

  public void setCustomerServiceTransformer(CustomerServiceTransformer aCustomerServiceTransformer) {
    customerServiceTransformer = aCustomerServiceTransformer;
  }

  public void setQueueServiceTransformer(QueueServiceTransformer aQueueServiceTransformer) {
    queueServiceTransformer = aQueueServiceTransformer;
  }

  public void setServicePointServiceTransformer(ServicePointServiceTransformer aServicePointServiceTransformer) {
    servicePointServiceTransformer = aServicePointServiceTransformer;
  }

  public void setTagServiceTransformer(TagServiceTransformer aTagServiceTransformer) {
    tagServiceTransformer = aTagServiceTransformer;
  }

  public void setUserServiceTransformer(UserServiceTransformer aUserServiceTransformer) {
    userServiceTransformer = aUserServiceTransformer;
  }

  public void setVariableServiceTransformer(VariableServiceTransformer aVariableServiceTransformer) {
    variableServiceTransformer = aVariableServiceTransformer;
  }

  public void setVisitServiceTransformer(VisitServiceTransformer aVisitServiceTransformer) {
    visitServiceTransformer = aVisitServiceTransformer;
  }

  public void setJourneyServiceTransformer(final JourneyServiceTransformer journeyServiceTransformerParam) {
    this.journeyServiceTransformer = journeyServiceTransformerParam;
  }
  
  public void setAppointmentManager(final AppointmentManager appoinmentManagerParam) { 
    appointmentManager = appoinmentManagerParam;
  }
  
  @Autowired
  public void setBranchInfoBranchSemaphore(final BranchInfoBranchSemaphore branchInfoBranchSemaphoreParam) {
    this.branchInfoBranchSemaphore = branchInfoBranchSemaphoreParam;
  }

  @Autowired
  public void setUserBranchSemaphore(final UserBranchSemaphore userBranchSemaphoreParam) {
    this.userBranchSemaphore = userBranchSemaphoreParam;
  }

  @Autowired
  public void setVisitBranchSemaphore(final VisitBranchSemaphore visitBranchSemaphoreParam) {
    this.visitBranchSemaphore = visitBranchSemaphoreParam;
  }

  @Autowired
  public void setQueueInfoSemaphore(final QueueInfoSemaphore queueInfoSemaphoreParam) {
    this.queueInfoSemaphore = queueInfoSemaphoreParam;
  }
  
  @Autowired
  public void setServicePointSemaphoreBean(final ServicePointSemaphoreBean servicePointSemaphoreBeanParam) {
    this.servicePointSemaphoreBean = servicePointSemaphoreBeanParam;
  }
  
  @Override
  public List<TinyBranch> getBranches() throws QException {
    // Branches are read once, and that single list is used both to build the id list for filtering
    // and for the final mapping back to TinyBranch objects.
    final List<TinyBranch> branches = branchInfoBranchSemaphore.getBranches();
    // LdapUtil decides which of the fetched ids remain for the servicePoint module; for example,
    // if branches 1, 2 and 3 are fetched and the filter keeps 1 and 3, only entries for those two
    // ids can appear in the result.
    return BranchMapperUtil.toTinyBranchList(
            LdapUtil.getFilteredBranches("servicePoint", 
                BranchMapperUtil.toIdList(branches)),
            branches);
    }

  @Override
  public BranchInformation getBranch(Integer anId) throws QException {
    try {
      // The permission check comes before the branch is read, so a caller without servicePoint
      // rights on this branch gets no branch data at all.
      SecurityUtil.checkPermission("servicePoint", anId);
    } catch (AAAException exception) {
      // The AAA failure becomes a QException with code E1094 and the user name, module and branch
      // id as message arguments; the "" + anId concatenation turns a null id into the text "null"
      // instead of failing.
      throw new QException(QExceptionCode.E1094, new String[] { exception.getCurrentUserName(), exception.getModule(),
              "" + anId });
    }
    return branchInfoBranchSemaphore.getBranch(anId);
  }

  @Override
  public List<ServicePoint> getServicePointsByDeviceType(Integer aBranchId, String aType) throws QException {
    // The type string goes to the transformer unparsed, so an unknown type is handled, or
    // rejected, there.
    return servicePointServiceTransformer.getServicePointsByDeviceType(aBranchId, aType);
  }
  
  @Override
  public List<ServicePoint> getServicePointsValidForServicePointPoolTransfer(Integer aBranchId) throws QException {
    return servicePointServiceTransformer.getServicePointsValidForServicePointPoolTransfer(aBranchId);
  }
  
  @Override
  public List<ServicePoint> getFullServicePointsByDeviceType(Integer aBranchId, String aType) throws QException {
    return servicePointServiceTransformer.getFullServicePointsByDeviceType(aBranchId, aType);
  }

  @Override
  public ServicePoint getServicePoint(Integer aBranchId, Integer aServicePointLogicId) throws QException {
    return servicePointServiceTransformer.getServicePoint(aBranchId, aServicePointLogicId);
  }

  @Override
  public List<TinyQueue> getQueues(Integer aBranchId) throws QException {
    return queueServiceTransformer.getQueues(aBranchId);
  }

  @Override
  public TinyQueue getQueue(Integer aBranchId, Integer aQueueId) throws QException {
    // The interface name getQueue maps to the transformer's getQueueData method.
    return queueServiceTransformer.getQueueData(aBranchId, aQueueId);
  }
  
  @Override
  public List<TinyQueue> getQueuesForWorkProfile(Integer aBranchId, Integer aWorkProfileId) throws QException {
    // Returns the queues reachable through the given work profile in that branch.
    return queueServiceTransformer.getQueuesForWorkProfile(aBranchId, aWorkProfileId);
  }

  @Override
  public List<Service> getServices(Integer aBranchId) throws QException {
    return tagServiceTransformer.getServices(aBranchId);
  }

  @Override
  public Service getService(Integer aBranchId, Integer aServiceId) throws QException {
    return tagServiceTransformer.getService(aBranchId, aServiceId);
  }

  @Override
  public List<DeliveredService> getDeliverableServices(Integer aBranchId, Integer aServiceId) throws QException {
    // The interface calls these deliverable services, while the transformer method is named
    // getDeliveredServices; both take the parent service id.
    return tagServiceTransformer.getDeliveredServices(aBranchId, aServiceId);
  }

  @Override
  public List<WorkProfile> getWorkProfiles(Integer aBranchId) throws QException {
    return userServiceTransformer.getWorkProfiles(aBranchId);
  }

  @Override
  public UserStatus setWorkProfile(Integer aBranchId, String aUserName, Integer aWorkProfileOrigId) throws QException {
    // Work profile changes go through the user semaphore, while getWorkProfile below reads through
    // the user transformer.
    return userBranchSemaphore.setWorkProfile(aBranchId, aUserName, aWorkProfileOrigId);
  }

  @Override
  public UserStatus clearWorkProfile(Integer aBranchId, String aUserName) throws QException {
    return userBranchSemaphore.clearWorkProfile(aBranchId, aUserName);
  }

  @Override
  public WorkProfile getWorkProfile(Integer aBranchId, String aUserName) throws QException {
    return userServiceTransformer.getWorkProfile(aBranchId, aUserName);
  }

  @Override
  public WorkProfileConfiguration getWorkProfileConfiguration(Integer aBranchId, Integer aWorkProfileOrigId)
          throws QException {
    // Work profile configuration is fetched from the branch info semaphore rather than the user
    // transformer that lists work profiles.
    return branchInfoBranchSemaphore.getWorkProfileConfiguration(aBranchId, aWorkProfileOrigId);
  }

  @Override
  public Journey getJourneyForService(Integer aBranchId, Integer aServiceId) throws QException {
    // Argument order is reversed here: the transformer takes the service id first and the
    // branch id second. Both are Integer, so swapping them would still compile and silently look
    // up a journey with the ids exchanged.
    return journeyServiceTransformer.findCurrentJourney(aServiceId, aBranchId);
  }

  @Override
  public Visit getCurrentVisit(Integer aBranchId) throws QException {
    return visitServiceTransformer.getCurrentVisit(aBranchId);
  }

  @Override
  public Visit updateVisitParameters(Integer aBranchId, Long aVisitId, Map<String, String> aParameters) throws QException {
    // The parameter map goes straight to the semaphore; the VisitEventParameterValidator step used
    // by the create methods is not applied here.
    return visitBranchSemaphore.updateVisitParameters(aBranchId, aVisitId, aParameters);
  }

  @Override
  public UserStatus startUserSession(Integer aBranchId, String userName) throws QException {
    return userBranchSemaphore.startUserSession(aBranchId, userName);
  }

  @Override
  public UserStatus setUserSessionParameter(Integer aBranchId, String userName, Variable aSessionVariable) throws QException {
    // Setting a session variable goes through the user transformer, not the user semaphore that
    // starts and ends the session.
    return userServiceTransformer.setUserSessionParameter(aBranchId, userName, aSessionVariable);
  }

  @Override
  public UserStatus endUserSession(Integer aBranchId, String userName,Boolean forceLogout) throws QException {
    // BooleanUtils.isTrue is false for both null and FALSE, so a request without the flag takes
    // the normal end-session path.
    if(BooleanUtils.isTrue(forceLogout)){
      // A forced logout uses a separate semaphore operation that ends the session by logging the
      // user out.
      return userBranchSemaphore.forceEndUserSessionByLogout(aBranchId, userName);
    }
    return userBranchSemaphore.endUserSession(aBranchId, userName);
  }
    
  @Override
  public UserStatus startUserServicePointSession(Integer aBranchId, Integer servicePointId, String userName) throws QException {
    return userBranchSemaphore.startUserServicePointSession(aBranchId, servicePointId);
  }
  
  @Override
  public UserStatus endUserServicePointSession(Integer aBranchId, Integer servicePointId, String userName) throws QException {
    return userBranchSemaphore.endUserServicePointSession(aBranchId, servicePointId);
  }

  @Override
  public List<User> getUsersOnServicePoint(Integer aBranchId, Integer aServicePointLogicId) throws QException {
    return userServiceTransformer.getUsersOnServicePoint(aBranchId, aServicePointLogicId);
  }

  @Override
  public UserStatus nextVisit(Integer aBranchId, Integer aServicePointId) throws QException {
    // The semaphore chooses and calls the next visit for this service point, and the new user
    // status is returned.
    return visitBranchSemaphore.nextVisit(aBranchId, aServicePointId);
  }

  @Override
  public List<TinyVisitInQueue> getVisitsInQueue(Integer aBranchId, Integer aQueueId) throws QException {
    // Returns compact queue entries; getFullVisitsInQueue below returns complete Visit objects for
    // the same queue.
    return queueInfoSemaphore.getTinyVisitsInQueue(aBranchId, aQueueId);
  }
  
  @Override
  public List<Visit> getFullVisitsInQueue(Integer aBranchId, Integer aQueueId) throws QException {
    return queueInfoSemaphore.getFullVisitsInQueue(aBranchId, aQueueId);
  }

  @Override
  public User getCurrentUser() throws QException {
    // Takes no branch or id and answers for the current caller, as getCurrentAccount and
    // getUserStatus also do.
    return userServiceTransformer.getCurrentUser();
  }

  @Override
  public Account getCurrentAccount() throws QException {
    return userServiceTransformer.getCurrentAccount();
  }

  @Override
  public UserStatus endVisit(Integer aBranchId, Long aVisitId) throws QException {
    return visitBranchSemaphore.endVisit(aBranchId, aVisitId);
  }

  @Override
  public UserStatus noShowVisit(Integer aBranchId, Long aVisitId) throws QException {
    return visitBranchSemaphore.noShowVisit(aBranchId, aVisitId);
  }

  @Override
  public UserStatus recallVisit(Integer aBranchId, Integer aServicePointId) throws QException {
    // Recall and recycle are keyed by service point id, not by visit id, so they act on whatever
    // visit the semaphore finds at that point.
    return visitBranchSemaphore.recallVisit(aBranchId, aServicePointId);
  }

  @Override
  public UserStatus recycleVisit(Integer aBranchId, Integer aServicePointId) throws QException {
    return visitBranchSemaphore.recycleVisit(aBranchId, aServicePointId);
  }

  @Override
  public Visit createVisit(Integer aBranchId, Integer aServicePointId, VisitParameters aVisitParameters, TransferSortPolicy aSortPolicy)
          throws QException {
    // Validation runs before the semaphore, so bad parameters throw before any visit is created; a
    // null VisitParameters throws NullPointerException at getParameters before anything else
    // happens.
    VisitEventParameterValidator.validateParameters(aVisitParameters.getParameters());
    // The unit type tells the semaphore that the visit was created from a service point, and the
    // sort policy is passed on unchanged.
    return visitBranchSemaphore.createVisit(aBranchId, aServicePointId, aVisitParameters, aSortPolicy, UnitType.SERVICE_POINT);
  }

  @Override
  public UserStatus createVisitAtServicePoint(Integer aBranchId, Integer aServicePointId, VisitParameters aVisitParameters)
          throws QException {
    VisitEventParameterValidator.validateParameters(aVisitParameters.getParameters());
    // Same validation as createVisit, but this variant returns the user status instead of the
    // created visit and passes no sort policy or unit type.
    return visitBranchSemaphore.createVisitAtServicePoint(aBranchId, aServicePointId, aVisitParameters);
  }

  @Override
  public UserStatus createAndEndVisit(Integer aBranchId, Integer aServicePointId, VisitParameters aVisitParameters,
          Integer transactionTime) throws QException {
    VisitEventParameterValidator.validateParameters(aVisitParameters.getParameters());
    // The transaction time is passed on unchecked; a null value reaches the semaphore as is.
    return visitBranchSemaphore.createAndEndVisit(aBranchId, aServicePointId, aVisitParameters, transactionTime);
  }

  @Override
  public UserStatus cancelWaitForVisit(Integer aBranchId, Integer aServicePointId) throws QException {
    // Cancelling a wait is a user session operation, so it uses the user semaphore even though it
    // is keyed by service point.
    return userBranchSemaphore.cancelWaitForVisit(aBranchId, aServicePointId);
  }

  @Override
  public UserStatus confirmVisit(Integer aBranchId, Long aVisitId) throws QException {
    return visitBranchSemaphore.confirmVisit(aBranchId, aVisitId);
  }

  @Override
  public UserStatus addMark(Integer aBranchId, Long aVisitId, Integer aMarkId, Integer aServicePointId) throws QException {
    return visitBranchSemaphore.addMark(aBranchId, aVisitId, aMarkId, aServicePointId);
  }

  @Override
  public UserStatus removeMark(Integer aBranchId, Long aVisitId, Long aVisitMarkId, Integer aServicePointId) throws QException {
    return visitBranchSemaphore.removeMark(aBranchId, aVisitId, aVisitMarkId, aServicePointId);
  }

  @Override
  public UserStatus addCustomerToVisit(Integer aBranchId, Long aVisitId, Long aCustomerId) throws QException {
    // Adding a customer goes through the visit semaphore.
    return visitBranchSemaphore.addCustomerToVisit(aBranchId, aVisitId, aCustomerId);
  }

  @Override
  public UserStatus removeCustomerFromVisit(Integer aBranchId, Long aVisitId, Long aCustomerId) throws QException {
    // Unlike adding a customer, removal calls the visit transformer directly.
    return visitServiceTransformer.removeCustomerFromVist(aBranchId, aVisitId, aCustomerId);
  }

  @Override
  public void removeVisit(Integer aBranchId, Integer aServicePointId, Long aVisitId) throws QException {
    // The semaphore takes the visit id before the service point id, the reverse of this method's
    // order, followed by the unit type.
    visitBranchSemaphore.removeVisit(aBranchId, aVisitId, aServicePointId, UnitType.SERVICE_POINT);
  }

  @Override
  public GenericCustomer createCustomer(GenericCustomer aCustomer) throws QException {
    return customerServiceTransformer.createCustomer(aCustomer);
  }

  @Override
  public void updateCustomer(Long aCustomerId, GenericCustomer aCustomer) throws QException {
    customerServiceTransformer.updateCustomer(aCustomerId, aCustomer);
  }

  @Override
  public void deleteCustomer(Long aCustomerId) throws QException {
    customerServiceTransformer.deleteCustomer(aCustomerId);
  }

  @Override
  public GenericCustomer getCustomer(Long aCustomerId) throws QException {
    return customerServiceTransformer.getCustomer(aCustomerId);
  }
  
  @Override
  public List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException {
    // The raw UriInfo is passed through, unlike findVisits, which builds a parameter map first.
    return customerServiceTransformer.findCustomers(uriInfo);
  }

  @Override
  public List<GenericCustomer> searchCustomers(String aQuery) throws QException {
    // The query string goes unparsed to the customer transformer.
    return customerServiceTransformer.searchCustomers(aQuery);
  }

  @Override
  public List<VisitEvent> getVisitHistory(Integer aBranchId, Long aVisitId) throws QException {
    return visitServiceTransformer.getVisitHistory(aBranchId, aVisitId);
  }

  @Override
  public UserStatus getUserStatus() throws QException {
    return userServiceTransformer.getUserStatus();
  }

  @Override
  public List<Mark> getMarks(Integer aBranchId, Integer aMarkTypeId) throws QException {
    return tagServiceTransformer.getMarks(aBranchId, aMarkTypeId);
  }

  @Override
  public List<MarkType> getMarkTypes(Integer aBranchId) throws QException {
    return tagServiceTransformer.getMarkTypes(aBranchId);
  }

  @Override
  public void setBranchVariable(Integer aBranchId, BranchVariable branchVariable) throws QException {
    // Branch variables are read and written through the variable transformer; no semaphore bean is
    // involved.
    variableServiceTransformer.setBranchVariable(aBranchId, branchVariable);
  }

  @Override
  public BranchVariable getBranchVariable(Integer aBranchId, String aName) throws QException {
    return variableServiceTransformer.getBranchVariable(aBranchId, aName);
  }
  
  @Override
  public void deleteBranchVariable(Integer branchId, String key) throws QException {
    variableServiceTransformer.deleteBranchVariable(branchId, key);
  }

  @Override
  public List<BranchVariable> getBranchVariables(Integer aBranchId) throws QException {
    return variableServiceTransformer.getBranchVariables(aBranchId);
  }

  @Override
  public UserStatus logout(String force, String timeout) throws QException {
    // Both force and timeout stay strings here; any parsing or defaulting of them happens in the
    // semaphore.
    return userBranchSemaphore.logout(force, timeout);
  }

  @Override
  public UserStatus logout() throws QException {
    // Neither forced nor a terminal timeout: a plain logout of the current session.
    return userBranchSemaphore.logout(null);
  }
  
  @Override
  public List<TinyVisitInQueue> getVisitsInServicePointPool(Integer aBranchId, Integer aServicePointId) throws QException {
    return visitServiceTransformer.getVisitsInServicePointPool(aBranchId, aServicePointId);
  }

  @Override
  public List<TinyVisitInQueue> getVisitsInUserPool(Integer aBranchId, Integer aUserId) throws QException {
    return visitServiceTransformer.getVisitsInUserPool(aBranchId, aUserId);
  }

  @Override
  public List<TinyVisit> findVisits(Integer aBranchId, UriInfo aUriInfo) throws QException {
    // Only the parameter map reaches the transformer, so visit search rules work on plain names
    // and values rather than on the JAX-RS request object.
    Map<String, List<String>> parameters = UriInfoUtil.getParameters(aUriInfo, "visits");
    return visitServiceTransformer.findVisits(aBranchId, parameters);
  }

  @Override
  public UserStatus callVisitFromServicePointPool(Integer aBranchId, Integer aServicePointId, Long aVisitId) throws QException {
    // Calls a specific visit out of this service point's pool, unlike nextVisit, which leaves the
    // choice to the semaphore.
    return visitBranchSemaphore.callVisitFromServicePointPool(aBranchId, aServicePointId, aVisitId);
  }

  @Override
  public UserStatus callVisitFromUserPool(Integer aBranchId, Integer aServicePointId, Integer aUserId, Long aVisitId)
          throws QException {
    // Calling from a user pool needs both the user who owns the pool and the service point that
    // will serve the visit.
    return visitBranchSemaphore.callVisitFromUserPool(aBranchId, aServicePointId, aUserId, aVisitId);
  }

  @Override
  public UserStatus addDeliveredService(Integer aBranchId, Long aVisitId, Long aVisitServiceId, Integer aDeliveredServiceId)
          throws QException {
    // The delivered service is attached to one service entry of the visit, named by
    // aVisitServiceId.
    return visitBranchSemaphore.addDeliveredService(aBranchId, aVisitId, aVisitServiceId, aDeliveredServiceId);
  }

  @Override
  public UserStatus removeDeliveredService(Integer aBranchId, Long aVisitId, Long aVisitDeliveredServiceId) throws QException {
    // Delivered service removal goes through the visit transformer with the service point unit
    // type, while adding one uses the semaphore.
    return visitServiceTransformer.removeDeliveredService(aBranchId, aVisitId, aVisitDeliveredServiceId,
            UnitType.SERVICE_POINT);
  }

  @Override
  public UserStatus setOutcomeForDeliveredService(Integer aBranchId, Long aVisitId, Long aVisitDeliveredServiceId, Integer aOutcomeCode)
          throws QException {
    // The outcome code is an Integer from the service's configured outcomes;
    // getOutcomesForDeliveredService below lists the valid ones.
    return visitBranchSemaphore.setOutcomeForDeliveredService(aBranchId, aVisitId, aVisitDeliveredServiceId, aOutcomeCode);
  }

  @Override
  public UserStatus setOutcomeForService(Integer aBranchId, Long aVisitId, Long aVisitServiceId, Integer aOutcomeCode)
          throws QException {
    // Sets the outcome on a visit service entry rather than on a delivered service.
    return visitBranchSemaphore.setOutcomeForService(aBranchId, aVisitId, aVisitServiceId, aOutcomeCode);
  }

  @Override
  public List<Outcome> getOutcomesForDeliveredService(Integer aBranchId, Integer aServiceId, Integer aDeliveredServiceId)
          throws QException {
    // Lists the outcomes for a delivered service, keyed by the service and delivered service
    // configuration ids, not by visit entries.
    return tagServiceTransformer.getOutcomesForDeliveredService(aBranchId, aServiceId, aDeliveredServiceId);
  }

  @Override
  public List<Outcome> getOutcomesForService(Integer aBranchId, Integer aServiceId) throws QException {
    return tagServiceTransformer.getOutcomesForService(aBranchId, aServiceId);
  }

  @Override
  public ServiceConfiguration getConfigurationForService(Integer aBranchId, Integer aServiceId) throws QException {
    return tagServiceTransformer.getConfigurationForService(aBranchId, aServiceId);
  }

  @Override
  public UserStatus startWrapup(Integer aBranchId, Long aVisitId) throws QException {
    // The interface spells it startWrapup, and the semaphore method is startWrapUp.
    return visitBranchSemaphore.startWrapUp(aBranchId, aVisitId);
  }

  @Override
  public void transferVisitToServicePointPool(Integer aBranchId, Integer aServicePointId, TransferParams aParameter) throws QException {
    // In all three transfer methods the target id comes second, the service point unit type third
    // and the transfer parameters last.
    visitBranchSemaphore.transferVisitToServicePointPool(aBranchId, aServicePointId, UnitType.SERVICE_POINT, aParameter);
  }

  @Override
  public void transferVisitToUserPool(Integer aBranchId, Integer aUserId, TransferParams aParameter) throws QException {
    visitBranchSemaphore.transferVisitToUserPool(aBranchId, aUserId, UnitType.SERVICE_POINT, aParameter);
  }

  @Override
  public void transferVisitToQueue(Integer aBranchId, Integer aQueueId, TransferParams aParameter) throws QException {
    visitBranchSemaphore.transferVisitToQueue(aBranchId, aQueueId, UnitType.SERVICE_POINT, aParameter);
  }

  @Override
  public UserStatus removeService(Integer aBranchId, Long aVisitId, Long aVisitServiceId) throws QException {
    // Removing a service, like sorting unserved services below, goes through the visit transformer
    // with the service point unit type, while adding and changing services use the semaphore.
    return visitServiceTransformer.removeService(aBranchId, aVisitId, aVisitServiceId, UnitType.SERVICE_POINT);
  }

  @Override
  public UserStatus addService(Integer aBranchId, Long aVisitId, Integer aServiceId) throws QException {
    return visitBranchSemaphore.addService(aBranchId, aVisitId, aServiceId, UnitType.SERVICE_POINT);
  }

  @Override
  public UserStatus serveService(Integer aBranchId, Long aVisitId, Long aVisitServiceId) throws QException {
    return visitBranchSemaphore.serveService(aBranchId, aVisitId, aVisitServiceId);
  }

  @Override
  public UserStatus endService(Integer aBranchId, Long aVisitId, Long aVisitServiceId) throws QException {
    return visitBranchSemaphore.endService(aBranchId, aVisitId, aVisitServiceId);
  }

  @Override
  public UserStatus sortUnservedService(Integer aBranchId, Long aVisitId, UnservedServices aUnservedServices) throws QException {
    return visitServiceTransformer.sortUnservedService(aBranchId, aVisitId, aUnservedServices, UnitType.SERVICE_POINT);
  }

  @Override
  public UserStatus changeCurrentService(Integer aBranchId, Long aVisitId, Integer aServiceId)
          throws QException {
    // Switches the visit's current service to the given configured service id; the unit type tells
    // the semaphore the change came from a service point.
    return visitBranchSemaphore.changeCurrentService(aBranchId, aVisitId, aServiceId, UnitType.SERVICE_POINT);
  }

  @Override
  public GlobalVariable getGlobalVariable(String aName) throws QException {
    // Global variables are not tied to a branch; they are read and written through the same
    // variable transformer as branch variables.
    return variableServiceTransformer.getGlobalVariable(aName);
  }

  @Override
  public void setGlobalVariable(GlobalVariable aVariable) throws QException {
    variableServiceTransformer.setGlobalVariable(aVariable);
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
  public List<User> getLoggedInUsers(Integer aBranchId, String aOnlyServicePoints) throws QException {
    // The only-service-points flag stays a string and is passed to the transformer unparsed.
    return userServiceTransformer.getUsers(aBranchId, aOnlyServicePoints);
  }

  @Override
  public List<User> getUserLoggedInToServicePointValidForUserPoolTransfer(Integer aBranchId) throws QException {
    // Transfer eligibility is decided in the user transformer, as
    // getServicePointsValidForServicePointPoolTransfer does for service points.
    return userServiceTransformer.getUserLoggedInToServicePointValidForUserPoolTransfer(aBranchId);
  }

  @Override
  public SystemInformation getSystemInformation() throws QException {
    // System information comes from the branch info semaphore and needs no branch id.
    return branchInfoBranchSemaphore.getSystemInformation();
  }

  @Override
  public UserStatus callAppointment(Integer aBranchId, Integer aServicePointId, Integer aBookingId) throws QException {
    // Appointments are called by an Integer booking id, while visits use Long visit ids.
    return visitBranchSemaphore.callAppointment(aBranchId, aServicePointId, aBookingId);
  }

  @Override
  public UserStatus callVisit(Integer aBranchId, Integer aServicePointId, Long aVisitId) throws QException {
    return visitBranchSemaphore.callVisit(aBranchId, aServicePointId, aVisitId);
  }

  @Override
  public UserStatus callAndEndVisit(Integer aBranchId, Integer aServicePointId, Long aVisitId, Integer aTransactionTime)
          throws QException {
    // Calls and ends the visit in one semaphore operation; the transaction time is passed on
    // unchecked.
    return visitBranchSemaphore.callAndEndVisit(aBranchId, aServicePointId, aVisitId, aTransactionTime);
  }

  @Override
  public Visit getVisit(Integer aBranchId, Long aVisitId) throws QException {
    return visitServiceTransformer.getVisit(aBranchId, aVisitId);
  }

  @Override
  public void addGenericVisitEvent(Integer aBranchId, Integer aServicePointId, Long aVisitId, String aEventType, Map<String, String> aParameters)
          throws QException {
    // This overload carries a service point, so it also passes the service point unit type.
    visitBranchSemaphore.addGenericVisitEvent(aBranchId, aServicePointId, aVisitId, aEventType, aParameters, UnitType.SERVICE_POINT);
  }
  
  @Override
  public void addGenericVisitEvent(Integer aBranchId, Long aVisitId, String aEventType, Map<String, String> aParameters)
          throws QException {
    // This overload has no service point and passes no unit type, so the semaphore records the
    // event against the visit alone.
    visitBranchSemaphore.addGenericVisitEvent(aBranchId, aVisitId, aEventType, aParameters);
  }
  
  @Override
  public void addGenericStaffEvent(Integer aBranchId, String username, String aEventType, Map<String, String> aParameters)
          throws QException {
    // Staff events are keyed by user name and go through the user semaphore.
    userBranchSemaphore.addGenericStaffEvent(aBranchId, username, aEventType, aParameters);
  }
  
  @Override
  public void addGenericServicePointEvent(Integer aBranchId, Integer aServicePointId, String aEventType, Map<String, String> aParameters) 
          throws QException {
    // Service point events are the only calls routed to the service point semaphore bean.
    servicePointSemaphoreBean.addGenericServicePointEvent(aBranchId, aServicePointId, aEventType, aParameters);
  }

  @Override
  public List<TinyVisitInQueue> getVisitsForWorkProfile(Integer aBranchId, Integer aWorkProfileId) throws QException {
    // Returns compact visits reachable through the work profile, calling the transformer's
    // getTinyVisitsForWorkProfile.
    return visitServiceTransformer.getTinyVisitsForWorkProfile(aBranchId, aWorkProfileId);
  }

  @Override
  public List<TinyUserStatus> getUsersWithWorkProfile(Integer aBranchId, Integer aWorkProfileId) throws QException {
    return userServiceTransformer.getUsersWithWorkProfile(aBranchId, aWorkProfileId);
  }

  @Override
  public List<Appointment> getAppointmentsForCustomer(Long customerId) throws QException {
    // The appointment lookup is keyed by customer id alone, with no branch, and is the only call
    // that reaches the appointment manager.
    return appointmentManager.getTodaysAppointmentByCustomer(customerId);
  }

}
