/*
 * Turns one visit event into a stored fact row plus the dimension and relation rows it points to.
 * handleVisitEvent resolves the branch first and throws if the branch is unknown. It then resolves
 * each dimension from the event's parameter map. Most resolvers take their keys out of the map
 * with getAndRemove, so only the parameters nobody consumed are written as JSON on the fact row.
 * After that it updates the visit/appointment relation tables, inserts the fact row and puts the
 * original map back on the event. The repositories keep per-branch caches, and clearCaches empties
 * them.
 */
package com.raltarel.qp.stat.journey.visit;

import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.stat.db.dim.DimLanguage;
import com.raltarel.qp.stat.db.dim.dao.DimLanguageDAO;
import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.DimStaff;
import com.raltarel.qp.stat.db.scd.dao.DimStaffDAO;
import com.raltarel.qp.stat.db.scd.dao.DimVisitOutcomeDAO;
import com.raltarel.qp.stat.event.InvalidEventException;
import com.raltarel.qp.stat.event.InvalidEventResourceException;
import com.raltarel.qp.stat.event.visit.StatVisitEvent;
import com.raltarel.qp.stat.journey.dto.DimMark;
import com.raltarel.qp.stat.journey.dto.DimMarkType;
import com.raltarel.qp.stat.journey.dto.DimService;
import com.raltarel.qp.stat.journey.dto.RelAppointmentCustomer;
import com.raltarel.qp.stat.journey.dto.RelAppointmentService;
import com.raltarel.qp.stat.journey.dto.RelVisitCustomer;
import com.raltarel.qp.stat.journey.repository.DimMarkRepository;
import com.raltarel.qp.stat.journey.repository.DimMarkTypeRepository;
import com.raltarel.qp.stat.journey.repository.DimServicePointRepository;
import com.raltarel.qp.stat.journey.repository.DimServiceRepository;
import com.raltarel.qp.stat.journey.repository.RelAppointmentCustomerRepository;
import com.raltarel.qp.stat.journey.repository.RelAppointmentServiceRepository;
import com.raltarel.qp.stat.journey.repository.RelVisitCustomerRepository;
import com.raltarel.qp.stat.journey.visit.dao.FactVisitEventDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimDeliveredService;
import com.raltarel.qp.stat.journey.visit.dto.DimEntryPoint;
import com.raltarel.qp.stat.journey.visit.dto.DimEntryPointProfileUnitName;
import com.raltarel.qp.stat.journey.visit.dto.DimOutcome;
import com.raltarel.qp.stat.journey.visit.dto.DimQueue;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePoint;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePointProfileUnitName;
import com.raltarel.qp.stat.journey.visit.dto.DimVerticalMessage;
import com.raltarel.qp.stat.journey.visit.dto.DimVisit;
import com.raltarel.qp.stat.journey.visit.dto.DimVisitCallType;
import com.raltarel.qp.stat.journey.visit.dto.DimVisitEventType;
import com.raltarel.qp.stat.journey.visit.dto.DimWorkProfile;
import com.raltarel.qp.stat.journey.visit.dto.FactVisitEvent;
import com.raltarel.qp.stat.journey.visit.repository.DimDeliveredServiceRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimEntryPointProfileUnitNameRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimEntryPointRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimOutcomeRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimQueueRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimServicePointProfileUnitNameRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimVerticalMessageRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimVisitCallTypeRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimVisitEventTypeRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimVisitRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimWorkProfileRepository;
import com.raltarel.qp.stat.journey.visit.validation.VisitEventValidator;
import com.raltarel.qp.stat.json.GenderEnum;
import com.raltarel.qp.stat.json.Language;
import com.raltarel.qp.stat.json.QueueTypeEnum;
import com.raltarel.qp.stat.json.Staff;
import com.raltarel.qp.stat.monitoring.agent.repository.DimBranchRepository;
import com.raltarel.qp.stat.shared.util.DimEventUtil;
import com.raltarel.qp.stat.util.EventTime;
import com.raltarel.qp.stat.util.StaffUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring bean registered as "statVisitEventManager". Apart from the injected repositories, its
 * only mutable state is the lazily built list of outcome-bearing event types.
 */
@Component("statVisitEventManager")
public class StatVisitEventManagerBean {

  /**
   * Used only to report a branch name that differs from the stored branch name.
   */
  private static final Logger log = LoggerFactory.getLogger(StatVisitEventManagerBean.class);

  @Autowired
  private DimBranchRepository dimBranchRepository;

  @Autowired
  private DimEntryPointRepository dimEntryPointRepository;

  @Autowired
  private DimServicePointRepository dimServicePointRepository;

  @Autowired
  private DimServiceRepository dimServiceRepository;

  @Autowired
  private DimQueueRepository dimQueueRepository;

  @Autowired
  private DimStaffDAO dimStaffDAO;

  @Autowired
  private DimVisitEventTypeRepository dimVisitEventTypeRepository;

  @Autowired
  private DimVisitRepository dimVisitRepository;

  @Autowired
  private DimLanguageDAO dimLanguageDAO;

  @Autowired
  private DimWorkProfileRepository dimWorkProfileRepository;

  @Autowired
  private FactVisitEventDAO factVisitEventDAO;

  @Autowired
  private DimOutcomeRepository dimOutcomeRepository;

  @Autowired
  private DimVisitOutcomeDAO dimVisitOutcomeDAO;

  @Autowired
  private DimMarkRepository markRepository;

  @Autowired
  private DimMarkTypeRepository markTypeRepository;

  @Autowired
  private DimVerticalMessageRepository dimVerticalMessageRepository;

  @Autowired
  private DimDeliveredServiceRepository dimDeliveredServiceRepository;

  @Autowired
  private DimVisitCallTypeRepository dimVisitCallTypeRepository;

  @Autowired
  private RelVisitCustomerRepository relVisitCustomerRepository;

  @Autowired
  private DimServicePointProfileUnitNameRepository dimServicePointProfileUnitNameRepository;

  @Autowired
  private DimEntryPointProfileUnitNameRepository dimEntryPointProfileUnitNameRepository;
  
  @Autowired
  private RelAppointmentCustomerRepository relAppointmentCustomerRepository;
  
  @Autowired
  private RelAppointmentServiceRepository relAppointmentServiceRepository;

  /**
   * Converts the event's time string into the fact row's timestamp. One instance is shared by
   * every event this bean handles.
   */
  private TimeUtilV2 timeUtil = new TimeUtilV2();
  /**
   * Builds the acting staff member from the event; the result is then resolved through
   * dimStaffDAO.
   */
  private StaffUtil staffUtil = new StaffUtil();

  /**
   * Outcome keys stored as the fact row's visitOutcomeKey. getVisitOutcomeKey maps event types and
   * endType strings to these values.
   */
  private static final int VISIT_OUTCOME_NORMAL = 1;
  private static final int VISIT_OUTCOME_NOSHOW = 2;
  private static final int VISIT_OUTCOME_REMOVE = 3;
  private static final int VISIT_OUTCOME_RECYCLE = 4;
  private static final int VISIT_OUTCOME_TRANSFER_TO_QUEUE = 5;
  private static final int VISIT_OUTCOME_TRANSFER_TO_SERVICE_POINT = 6;
  private static final int VISIT_OUTCOME_TRANSFER_TO_STAFF = 7;
  private static final int VISIT_OUTCOME_REMOVE_BY_RESET = 8;
  private static final int VISIT_OUTCOME_REMOVE_BY_CUSTOMER = 9;
  protected static final int VISIT_OUTCOME_END_BY_FORCE_LOGOUT = 10;
  protected static final int VISIT_OUTCOME_REMOVE_BY_PUBLISH = 11;
  protected static final int VISIT_OUTCOME_ENDED_BY_LOGOUT = 12;
  protected static final int VISIT_OUTCOME_ENDED_BY_SHIRO_TIMEOUT = 13;
  protected static final int VISIT_OUTCOME_ENDED_BY_TERMINAL_TIMEOUT = 14;

  /**
   * Replaces the field-injected DAO; every later event uses the instance set here.
   */
  public void setDimStaffDAO(DimStaffDAO dimStaffDAO) {
    this.dimStaffDAO = dimStaffDAO;
  }

  public void setDimServicePointRepository(DimServicePointRepository dimServicePointRepository) {
    this.dimServicePointRepository = dimServicePointRepository;
  }

  public void setDimQueueRepository(DimQueueRepository dimQueueRepository) {
    this.dimQueueRepository = dimQueueRepository;
  }

  public void setDimDeliveredServiceRepository(
      DimDeliveredServiceRepository dimDeliveredServiceRepository) {
    this.dimDeliveredServiceRepository = dimDeliveredServiceRepository;
  }

  /**
   * Processing order matters. Each resolver removes the parameters it reads, and
   * createFactVisitEvent serialises whatever is left, so it must run last. getLanguage and
   * getVisitEventType must run before getVisit, because the visit stores the language key and uses
   * the generic flag. Any exception from a resolver stops processing before the fact row is
   * inserted.
   */
  public void handleVisitEvent(StatVisitEvent event) throws InvalidEventException {
    Map originalParameters = null;
    try {
      // The copy is taken before any resolver removes keys. The finally block restores it, so
      // callers get back the same parameters they passed in, whether processing succeeds or
      // throws.
      originalParameters = new LinkedHashMap(event.getParameters()); // copy the parameters to pass
                                                                     // back unchanged
      DimBranch branch = getDimBranch(event);
      DimEntryPoint entryPoint = getEntryPoint(event, branch);
      DimServicePoint servicePoint = getServicePoint(event, branch);
      DimService service = getService(event, branch);
      DimQueue fromQueue = getQueue(event, branch, true);
      DimQueue toQueue = getQueue(event, branch, false);
      // Unlike the user pools, the acting staff is resolved for every event, with no presence
      // check in this method.
      DimStaff staff = dimStaffDAO.getCreateOrUpdateDimension(staffUtil.getStaff(event),
          DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID);
      DimVisitEventType visitEventType = getVisitEventType(event);
      DimLanguage language = getLanguage(event);
      DimVisit visit = getVisit(event, branch, language, visitEventType);
      DimWorkProfile workProfile = getWorkProfile(event, branch);
      DimStaff fromUserPool = getFromUserPool(event);
      DimStaff toUserPool = getToUserPool(event);
      DimServicePoint fromServicePointPool = getFromServicePointPool(event, branch);
      DimServicePoint toServicePointPool = getToServicePointPool(event, branch);
      DimMark mark = getMark(event, branch);
      Integer visitOutcomeKey = getVisitOutcomeKey(event);
      DimVerticalMessage verticalMessage = getVerticalMessage(event, branch);
      DimDeliveredService deliveredService = getDeliveredService(event, branch);
      DimOutcome dimOutcome = getOutcome(event, branch);
      DimVisitCallType visitCallType = getVisitCallType(event);
      Long customerID = getCustomerId(event);

      // customerID is non-null only for ADD_CUSTOMER and REMOVE_CUSTOMER events that carry a
      // "customer" parameter; getCustomerId returns null for every other case.
      handleVisitCustomer(event, visit, customerID);
      
      updateAppointmentCustomerTable(event, customerID);
      
      // service comes from getService above, so the appointment/service link is touched only when
      // the event carried "serviceOrigId".
      updateAppointmentServiceTable(event, service);
      
      createFactVisitEvent(event, branch, entryPoint, servicePoint, service, fromQueue, toQueue,
          fromUserPool, toUserPool, fromServicePointPool, toServicePointPool, staff, visitEventType,
          visit, workProfile, visitOutcomeKey, language, mark, verticalMessage, deliveredService,
          dimOutcome, visitCallType, customerID);

      // The visit is evicted only after the fact row has been inserted with its key. For
      // VISIT_END, the next event with the same visit id is then looked up or created by the
      // repository instead of being served from the cache.
      if (visitEventType.getName().equals(VisitEventType.VISIT_END.toString())) {
        dimVisitRepository.evictVisitFromCache(visit);
      }
    } catch (InvalidEventException iee) {
      // Rethrown unchanged; the catch exists only so the finally block runs on this path as well.
      throw iee;
    } finally {
      if (event != null) {
        event.setParameters(originalParameters); // Restore the parameters
      }
    }
  }

  /**
   * Evicts the branch-scoped caches of every dimension repository. The call-type and
   * visit-event-type caches take no branch argument, so those two are cleared for all branches.
   */
  public void clearCaches(Integer branchId) {
    dimServiceRepository.evictCache(branchId);
    dimVisitRepository.evictCache(branchId);
    markRepository.evictCache(branchId);
    markTypeRepository.evictCache(branchId);
    dimEntryPointRepository.evictCache(branchId);
    dimQueueRepository.evictCache(branchId);
    dimServicePointRepository.evictCache(branchId);
    dimOutcomeRepository.evictCache(branchId);
    dimServiceRepository.evictCache(branchId);
    dimWorkProfileRepository.evictCache(branchId);
    dimDeliveredServiceRepository.evictCache(branchId);
    dimVisitCallTypeRepository.evictCache();
    // The profile-unit-name repositories key their caches by a long branch id, hence the
    // conversion.
    dimEntryPointProfileUnitNameRepository.evictCache(branchId.longValue());
    dimServicePointProfileUnitNameRepository.evictCache(branchId.longValue());
    dimVisitEventTypeRepository.evictCache();
  }

  /**
   * Resolved only for add/remove delivered-service and SET_OUTCOME events, and only when both the
   * id and the name are present. In any other case the two parameters stay in the map and end up
   * in the fact row's JSON.
   */
  protected DimDeliveredService getDeliveredService(StatVisitEvent event, DimBranch branch) {
    if ((VisitEventType.ADD_DELIVERED_SERVICE.equals(event.getEventType())
        || VisitEventType.REMOVE_DELIVERED_SERVICE.equals(event.getEventType())
        || VisitEventType.SET_OUTCOME.equals(event.getEventType()))
        && event.getParameter("deliveredServiceOrigId") != null
        && event.getParameter("deliveredServiceName") != null) {
      DimDeliveredService deliveredService = new DimDeliveredService();
      // The dimension is scoped by branch origin id and by the branch's client key.
      deliveredService.setBranchOriginId(branch.getOriginId());
      deliveredService.setClientKey(branch.getClientKey());
      deliveredService
          .setOriginId(event.getAndRemoveParameterAsInteger("deliveredServiceOrigId"));
      deliveredService.setName(event.getAndRemoveParameterAsString("deliveredServiceName"));
      return dimDeliveredServiceRepository.getCreateOrUpdateDeliveredService(branch.getOriginId(),
          deliveredService);
    }
    return null;
  }

  /**
   * Presence is checked with the non-removing getters. The parameters are removed only when both
   * are present, so a lone name or id stays in the JSON.
   */
  private DimVerticalMessage getVerticalMessage(StatVisitEvent event, DimBranch branch) {
    DimVerticalMessage verticalMessage = null;
    if (event.getParameterAsString("serviceVerticalMessageName") != null
        && event.getParameterAsInteger("serviceVerticalMessageId") != null) {
      DimVerticalMessage message = new DimVerticalMessage();
      message.setBranchOriginId(branch.getOriginId());
      message.setOriginId(event.getAndRemoveParameterAsInteger("serviceVerticalMessageId"));
      message.setName(event.getAndRemoveParameterAsString("serviceVerticalMessageName"));
      verticalMessage = dimVerticalMessageRepository.getOrCreateVerticalMessage(message);
    }
    return verticalMessage;
  }

  /**
   * Only ADD_MARK and REMOVE_MARK produce a mark. For these, VisitEventValidator checks the mark
   * parameters first and may throw InvalidEventException, which aborts the whole event.
   */
  private DimMark getMark(StatVisitEvent event, DimBranch branch) throws InvalidEventException {
    if (!(event.getEventType().equals(VisitEventType.ADD_MARK)
        || event.getEventType().equals(VisitEventType.REMOVE_MARK))) {
      return null;
    }
    new VisitEventValidator().validateMarkEvent(event);
    Integer markOriginId = event.getAndRemoveParameterAsInteger("markOriginId");
    String markName = event.getAndRemoveParameterAsString("markName");
    DimMarkType markType = getMarkType(event, branch);
    DimMark mark = new DimMark();
    mark.setBranchOriginId(branch.getOriginId());
    mark.setOriginId(markOriginId);
    mark.setName(markName);
    // The mark row carries its mark type's key; createFactVisitEvent copies it into the fact row's
    // markTypeKey.
    mark.setMarkTypeKey(markType.getId());
    return markRepository.getOrCreateMark(mark);
  }

  /**
   * Both mark-type parameters are removed whether or not they are used. A type row is created or
   * updated only when markTypeOriginId is present. For an Integer, StringUtils.isEmpty is true
   * only for null.
   */
  private DimMarkType getMarkType(StatVisitEvent event, DimBranch branch) {
    DimMarkType markTypeToReturn = null;
    Integer markTypeOriginId = event.getAndRemoveParameterAsInteger("markTypeOriginId");
    String markTypeName = event.getAndRemoveParameterAsString("markTypeName");
    if (!StringUtils.isEmpty(markTypeOriginId)) {
      DimMarkType markType = new DimMarkType();
      markType.setBranchOriginId(branch.getOriginId());
      markType.setOriginId(markTypeOriginId);
      markType.setName(markTypeName);
      markTypeToReturn = markTypeRepository.getCreateOrUpdateMarkType(markType);
    }
    return markTypeToReturn;
  }

  /**
   * Assembles the fact row from the resolved dimensions. Each dimension that may be absent maps to
   * a null key, while branch and visit event type are dereferenced directly. Transaction ids and
   * the delay time are copied straight from the event. The row is inserted, and its generated id
   * is written back to the event.
   */
  private FactVisitEvent createFactVisitEvent(StatVisitEvent event, DimBranch branch,
      DimEntryPoint entryPoint, DimServicePoint servicePoint, DimService service, DimQueue fromQueue,
      DimQueue toQueue, DimStaff fromUserPool, DimStaff toUserPool,
      DimServicePoint fromServicePointPool, DimServicePoint toServicePointPool, DimStaff staff,
      DimVisitEventType visitEventType, DimVisit visit, DimWorkProfile workProfile,
      Integer visitOutcomeKey, DimLanguage language, DimMark mark,
      DimVerticalMessage verticalMessage, DimDeliveredService deliveredService,
      DimOutcome outcome, DimVisitCallType visitCallType, Long customerID) {
    FactVisitEvent visitEvent = new FactVisitEvent();

    // EventTime splits the single event time string into the separate date key, time key and
    // seconds columns set below.
    EventTime visitEventTime = new EventTime(event.getEventTime());

    visitEvent.setDateKey(visitEventTime.getDateKey());
    visitEvent.setTimeKey(visitEventTime.getTimeKey());
    visitEvent.setTimeSeconds(visitEventTime.getSeconds());
    visitEvent.setEventTimestamp(timeUtil.getTimeStampFromString(event.getEventTime()));
    visitEvent.setDelayTime(event.getDelayTime());
    // At this point every resolver has removed its parameters, so the JSON holds only the
    // parameters nobody consumed.
    visitEvent.setJsonParams(JsonUtil.convert(event.getParameters()));
    visitEvent.setBranchKey(branch.getId());
    visitEvent.setBranchOriginId(event.getBranchId());
    visitEvent.setVisitEventTypeKey(visitEventType.getId());
    visitEvent.setVisitEventOrigId(event.getVisitEventOriginId());
    visitEvent.setParentVisitEventOrigId(event.getParentVisitEventOriginId());
    visitEvent.setVisitKey(visit != null ? visit.getId() : null);
    visitEvent.setEntryPointKey(entryPoint != null ? entryPoint.getId() : null);
    visitEvent.setServicePointKey(servicePoint != null ? servicePoint.getId() : null);
    visitEvent.setServiceKey(service != null ? service.getId() : null);
    visitEvent.setServiceTransactionId(event.getServiceTransactionId());
    visitEvent.setFromQueueKey(fromQueue != null ? fromQueue.getId() : null);
    visitEvent.setToQueueKey(toQueue != null ? toQueue.getId() : null);
    visitEvent.setStaffKey(staff != null ? staff.getId() : null);
    visitEvent.setWorkProfileKey(workProfile != null ? workProfile.getId() : null);
    visitEvent.setVisitOutcomeKey(visitOutcomeKey != null ? visitOutcomeKey.longValue() : null);
    visitEvent.setLanguageKey(language != null ? language.getId() : null);
    visitEvent.setMarkKey(mark != null ? mark.getId() : null);
    visitEvent.setMarkTypeKey(mark != null ? mark.getMarkTypeKey() : null);
    visitEvent.setFromUserPoolKey(fromUserPool != null ? fromUserPool.getId() : null);
    visitEvent.setToUserPoolKey(toUserPool != null ? toUserPool.getId() : null);
    visitEvent
        .setFromServicePointPoolKey(fromServicePointPool != null ? fromServicePointPool.getId() : null);
    visitEvent.setToServicePointPoolKey(toServicePointPool != null ? toServicePointPool.getId() : null);
    visitEvent.setVisitTransactionId(event.getVisitTransactionId());
    visitEvent.setServicePointTransactionId(event.getServicePointTransactionId());
    visitEvent.setStaffTransactionId(event.getStaffTransactionId());
    visitEvent.setVerticalMessageKey(verticalMessage != null ? verticalMessage.getId() : null);
    visitEvent.setDeliveredServiceKey(deliveredService != null ? deliveredService.getId() : null);
    visitEvent.setDlvSrvTransactionId(event.getDeliveredServiceTransactionId());
    visitEvent.setOutcomeKey(outcome != null ? outcome.getId() : null);
    visitEvent.setVisitCallTypeKey(visitCallType != null ? visitCallType.getId() : null);
    visitEvent.setCustomerId(customerID);

    // The appointment id is stored on the fact row only for appointment transactions. getVisit, by
    // contrast, stores it on the visit whenever the event has one.
    if (event.isAppointmentTransaction()) {
      visitEvent.setAppointmentId(event.getAppointmentId());
    }
    FactVisitEvent factVisitEvent = factVisitEventDAO.insert(visitEvent);
    // Lets the caller see which fact row this event produced.
    event.setEventIdInStat(factVisitEvent.getId());
    return factVisitEvent;
  }

  /**
   * Links or unlinks a customer and a visit for ADD_CUSTOMER / REMOVE_CUSTOMER. getOrCreate keeps
   * a repeated add from producing a second link.
   */
  private void handleVisitCustomer(StatVisitEvent event, DimVisit visit, Long customerID) {
    if (event.getEventType().equals(VisitEventType.ADD_CUSTOMER)
        || event.getEventType().equals(VisitEventType.REMOVE_CUSTOMER)) {
      RelVisitCustomer relVisitCustomer = new RelVisitCustomer();
      // Relies on getVisit having returned a visit, which requires the event to have a visit id.
      relVisitCustomer.setVisitKey(visit.getId());
      relVisitCustomer.setCustomerId(customerID);

      if (event.getEventType().equals(VisitEventType.ADD_CUSTOMER)) {
        relVisitCustomerRepository.getOrCreateVisitCustomer(relVisitCustomer);
      } else if (event.getEventType().equals(VisitEventType.REMOVE_CUSTOMER)) {
        relVisitCustomerRepository.deleteVisitCustomer(relVisitCustomer);
      }
    }
  }

  /**
   * Mirrors the customer change onto the appointment when the event belongs to an appointment. A
   * removal marks the link as deleted from the visit through the repository; the link object
   * carries only the appointment id and the customer id.
   */
  protected void updateAppointmentCustomerTable(StatVisitEvent event, Long customerID) {
    if(event.getAppointmentId() != null && customerID != null) {
      if (event.getEventType().equals(VisitEventType.ADD_CUSTOMER)) {
        relAppointmentCustomerRepository.addCustomerFromVisit(
            createRelAppointmentCustomer(event, customerID));
      }else if (event.getEventType().equals(VisitEventType.REMOVE_CUSTOMER)) {
        relAppointmentCustomerRepository.setAppointmentCustomerDeletedFromVisit(
            createRelAppointmentCustomer(event, customerID));
      }
    }
  }
  
  private RelAppointmentCustomer createRelAppointmentCustomer(StatVisitEvent event,
      Long customerID) {
    RelAppointmentCustomer relAppointmentCustomer = new RelAppointmentCustomer();
    relAppointmentCustomer.setAppointmentId(event.getAppointmentId());
    relAppointmentCustomer.setCustomerId(customerID);
    return relAppointmentCustomer;
  }

  /**
   * Records how the visit changed an appointment's service. VISIT_CREATE and ADD_SERVICE add the
   * service, VISIT_REMOVE_SERVICE marks it deleted, and VISIT_CALL or VISIT_START_SERVICE marks it
   * served. Any other event type leaves the table unchanged.
   */
  protected void updateAppointmentServiceTable(StatVisitEvent event, DimService service) {
    if(event.getAppointmentId() != null && service != null) {
      
      if ((event.getEventType().equals(VisitEventType.VISIT_CREATE) 
          || event.getEventType().equals(VisitEventType.ADD_SERVICE))) {
        // Record the appointment service as added from the visit
        relAppointmentServiceRepository.addServiceFromVisit(
            createRelAppointmentService(event, service));
          // Visit remove service
      } else if (event.getEventType().equals(VisitEventType.VISIT_REMOVE_SERVICE)) {
        relAppointmentServiceRepository.setAppointmentServiceDeletedFromVisit(
            createRelAppointmentService(event, service));
      } else if (event.getEventType().equals(VisitEventType.VISIT_CALL)
          || event.getEventType().equals(VisitEventType.VISIT_START_SERVICE)) {
        relAppointmentServiceRepository.setAppointmentServiceServed(
            createRelAppointmentService(event, service));
      }
    }
  }
  
  /**
   * The relation is keyed by appointment id and the surrogate id of the resolved service
   * dimension, not the service's origin id.
   */
  private RelAppointmentService createRelAppointmentService(
      StatVisitEvent event, DimService service) {
    RelAppointmentService relAppointmentService = new RelAppointmentService();
    relAppointmentService.setAppointmentId(event.getAppointmentId());
    relAppointmentService.setServiceKey(service.getId());
    return relAppointmentService;
  }

  /**
   * The branch must already exist; unlike the other dimensions, it is never created here. The
   * branch id is narrowed with intValue and widened back to Long for the lookup.
   */
  public DimBranch getDimBranch(StatVisitEvent event) throws InvalidEventException {
    DimBranch branch = dimBranchRepository
        .findByOriginId(new Long(event.getBranchId().intValue()));

    // Removed before the existence check, so the name never reaches the fact row's JSON, even
    // though it is also used in the error message.
    String branchName = event.getAndRemoveParameterAsString("branchName"); // Get the branch
                                                                          // name from the
                                                                          // event, if
                                                                          // available
    if (branch == null) {
      throw new InvalidEventResourceException(
          "Event branch not found, origin id: " + event.getBranchId() + ", name: " + branchName);
    } else if (branchName != null && !branchName.equals(branch.getName())) {
      // A differing name only logs; the stored branch is still returned and used for all keys.
      log.info("Event branch name (" + branchName + ") doesn't match actual branch name ("
          + branch.getName() + "). This is probably due to an un-published name change.");
    }
    return branch;
  }

  /**
   * Parses the "customer" parameter as a decimal Long. A non-numeric value makes Long.valueOf
   * throw NumberFormatException, and handleVisitEvent lets that propagate.
   */
  protected Long getCustomerId(StatVisitEvent event) {
    Long customerId;
    if ((event.getEventType().equals(VisitEventType.ADD_CUSTOMER)
        || event.getEventType().equals(VisitEventType.REMOVE_CUSTOMER))
        && event.getParameter("customer") != null) {
      customerId = Long.valueOf(event.getAndRemoveParameterAsString("customer"));
    } else {
      return null;
    }
    return customerId;
  }

  /**
   * All three entry-point parameters must be present; otherwise none of them is removed and they
   * stay in the JSON.
   */
  protected DimEntryPoint getEntryPoint(StatVisitEvent event, DimBranch branch) {

    if (!containsEntryPointParameters(event)) {
      return null;
    }

    DimEntryPoint entryPoint = new DimEntryPoint();
    entryPoint.setOriginId(event.getAndRemoveParameterAsInteger("entryPointLogicId"));
    entryPoint.setName(event.getAndRemoveParameterAsString("entryPointName"));
    entryPoint.setBranchKey(branch.getId());
    entryPoint.setBranchOriginId(branch.getOriginId());

    

    // Get the dim entry point profile unit name
    String profileUnitName = event.getAndRemoveParameterAsString("entryPointProfileUnitName");
    // The profile unit name is stored as its own dimension scoped by branch. A null result from
    // the repository leaves the entry point's unit type name key null.
    DimEntryPointProfileUnitName dimEntryPointTypeName = dimEntryPointProfileUnitNameRepository
        .getOrCreateTypeName(branch.getOriginId(), profileUnitName);
    Long dimEntryPointProfileUnitNameId = dimEntryPointTypeName == null ? null : dimEntryPointTypeName.getId();
    entryPoint.setEntryPointUnitTypeNameKey(dimEntryPointProfileUnitNameId);

    return dimEntryPointRepository.getOrCreateEntryPoint(entryPoint);
  }


  private boolean containsEntryPointParameters(StatVisitEvent event) {
    return event.getParameter("entryPointLogicId") != null
        && event.getParameter("entryPointName") != null
        && event.getParameter("entryPointProfileUnitName") != null;
  }

  /**
   * Same all-or-nothing parameter rule as the entry point. Building and lookup are shared with the
   * from/to pool resolvers through getServicePointPool.
   */
  private DimServicePoint getServicePoint(StatVisitEvent event, DimBranch branch) {

    if (!containsServicePointParameters(event)) {
      return null;
    }
    Integer servicePointOriginId = event.getAndRemoveParameterAsInteger("servicePointLogicId");
    String servicePointName = event.getAndRemoveParameterAsString("servicePointName");

    String servicePointProfileUnitName = event
        .getAndRemoveParameterAsString("servicePointProfileUnitName");

    return getServicePointPool(branch, servicePointOriginId, servicePointName,
        servicePointProfileUnitName);
  }

  private boolean containsServicePointParameters(StatVisitEvent event) {
    return event.getParameter("servicePointLogicId") != null && event.getParameter("servicePointName") != null
        && event.getParameter("servicePointProfileUnitName") != null;
  }

  /**
   * Keyed on the presence of "serviceOrigId" in the map rather than on a non-null value. The name
   * is taken from "serviceIntName", and the target transaction time is optional.
   */
  private DimService getService(StatVisitEvent event, DimBranch branch) {

    DimService service = new DimService();

    if ((event.getParameters().containsKey("serviceOrigId"))) {

      Integer serviceId = event.getAndRemoveParameterAsInteger("serviceOrigId");
      service.setOriginId(serviceId.longValue());
      service.setName(event.getAndRemoveParameterAsString("serviceIntName"));
      service.setBranchOriginId(branch.getOriginId());

      if (event.getParameters().containsKey("serviceTargetTransTime")) {
        service.setTransactionTimeSl(
            new Long(event.getAndRemoveParameterAsInteger("serviceTargetTransTime").intValue()));
      }

      // Create-or-update, so a changed service name or target time in a later event is written to
      // the same dimension row.
      return dimServiceRepository.getCreateOrUpdateDimService(service);
    } else {
      return null;
    }
  }

  /**
   * The DimQueue object will be used for both toQueue and fromQueue, which will have the same
   * structure, only different prefixes in JSON data. For instance fromQueueName and toQueueName
   * and more. To make it easier to populate DimQueue from either prefix, use the isFromQueue
   * Boolean flag.
   * 
   * @param event
   * @param branch
   * @param isFromQueue
   *          Is this are queue that the visit comes from or queue that the visit goes to.
   * @return
   */
  protected DimQueue getQueue(StatVisitEvent event, DimBranch branch, boolean isFromQueue) {
    // populateQueue returns null when the prefixed parameters are missing or the event type does
    // not use that side. In that case no queue row is looked up or created.
    DimQueue queue = populateQueue(event, branch, isFromQueue);
    if (queue == null) {
      return null;
    }
    return this.dimQueueRepository.getOrCreateQueue(queue);
  }

  /**
   * Populate the dim queue object from the event data. Note: there are no foreign keys populate
   * from event data so no need to query Stat for data in order to populate this object.
   * 
   * @param event
   * @param branch
   * @param isFromQueue
   * @return
   */
  protected DimQueue populateQueue(StatVisitEvent event, DimBranch branch, boolean isFromQueue) {

    DimQueue queue = new DimQueue();

    // Example: a VISIT_CALL event without "fromQueueName" returns here, and its "fromQueueLogicId"
    // stays in the map.
    if ((isFromQueue && (event.getParameter("fromQueueLogicId") == null
        || event.getParameter("fromQueueName") == null))
        || (!isFromQueue && (event.getParameter("toQueueLogicId") == null
            || event.getParameter("toQueueName") == null))) {
      return null;
    }

    // Transfer events such as VISIT_TRANSFER_TO_QUEUE appear in both lists, so one event can
    // resolve both a from-queue and a to-queue. Example: VISIT_CREATE resolves only a to-queue;
    // its from-queue parameters, if any, are left in the JSON.
    if ((isFromQueue && getFromQueueNames().contains(event.getEventType().name()))
        || (!isFromQueue && getToQueueNames().contains(event.getEventType().name()))) {
      queue.setOriginId(event
          .getAndRemoveParameterAsInteger(isFromQueue ? "fromQueueLogicId" : "toQueueLogicId"));
      queue.setName(event.getAndRemoveParameterAsString(isFromQueue ? "fromQueueName" : "toQueueName"));
      queue.setBranchKey(branch.getId());
      queue.setBranchOriginId(branch.getOriginId());

      String queueTypeName = event
          .getAndRemoveParameterAsString(isFromQueue ? "fromQueueType" : "toQueueType");
      setQueueTypeKey(queue, queueTypeName);

      // The service-level parameter is optional and prefixed the same way as the other queue
      // parameters; without it the waiting-time service level stays unset.
      if (isFromQueue && event.getParameters().containsKey("fromQueueServiceLevel")) {
        queue.setWaitingTimeSl(
            new Long(event.getAndRemoveParameterAsInteger("fromQueueServiceLevel").intValue()));
      } else if (!isFromQueue && event.getParameters().containsKey("toQueueServiceLevel")) {
        queue.setWaitingTimeSl(
            new Long(event.getAndRemoveParameterAsInteger("toQueueServiceLevel").intValue()));
      }
      return queue;
    }
    // Reached when the parameters exist but the event type is not listed for this side; the
    // parameters remain in the map.
    return null;
  }

  /**
   * The type name must exactly match a QueueTypeEnum constant name, or Enum.valueOf throws
   * IllegalArgumentException. A null or empty name leaves the queue type key unset.
   */
  private void setQueueTypeKey(DimQueue queue, String queueTypeName) {
    if (!StringUtils.isEmpty(queueTypeName)) {
      QueueTypeEnum type = Enum.valueOf(QueueTypeEnum.class, queueTypeName);
      queue.setQueueTypeKey(new Long(QueueTypeEnum.fromValue(type)));
    }
  }

  /**
   * Event types for which a from-queue is recorded. A new list is built on every call.
   */
  private List<String> getFromQueueNames() {
    List<String> fromQueueNames = new ArrayList<String>();
    fromQueueNames.add(VisitEventType.VISIT_END.name());
    fromQueueNames.add(VisitEventType.VISIT_NEXT.name());
    fromQueueNames.add(VisitEventType.VISIT_CALL.name());
    fromQueueNames.add(VisitEventType.VISIT_NOSHOW.name());
    fromQueueNames.add(VisitEventType.VISIT_REMOVE.name());
    fromQueueNames.add(VisitEventType.VISIT_REMOVE_BY_RESET.name());
    fromQueueNames.add(VisitEventType.VISIT_REMOVE_BY_CUSTOMER.name());
    fromQueueNames.add(VisitEventType.VISIT_TRANSFER_TO_USER_POOL.name());
    fromQueueNames.add(VisitEventType.VISIT_TRANSFER_TO_QUEUE.name());
    fromQueueNames.add(VisitEventType.VISIT_TRANSFER_TO_SERVICE_POINT_POOL.name());
    fromQueueNames.add(VisitEventType.VISIT_TRANSFER_FROM_QUEUE.name());
    return fromQueueNames;
  }

  /**
   * Event types for which a to-queue is recorded.
   */
  private List<String> getToQueueNames() {
    List<String> toQueueNames = new ArrayList<String>();

    toQueueNames.add(VisitEventType.VISIT_CREATE.name());
    toQueueNames.add(VisitEventType.ADD_SERVICE.name());
    toQueueNames.add(VisitEventType.VISIT_START_SERVICE.name());
    toQueueNames.add(VisitEventType.VISIT_ENTER_QUEUE.name());
    toQueueNames.add(VisitEventType.VISIT_RECYCLE.name());
    toQueueNames.add(VisitEventType.VISIT_TRANSFER_TO_USER_POOL.name());
    toQueueNames.add(VisitEventType.VISIT_TRANSFER_TO_QUEUE.name());
    toQueueNames.add(VisitEventType.VISIT_TRANSFER_TO_SERVICE_POINT_POOL.name());

    return toQueueNames;
  }

  /**
   * Resolved for any event type that carries a non-empty "fromUserName". First name, last name and
   * id are optional and are removed only when present and non-empty. Without a user name, none of
   * the "from" user parameters is removed.
   */
  protected DimStaff getFromUserPool(StatVisitEvent event) {
    Staff fromUserPool = new Staff();

    if (event.getParameter("fromUserName") != null && ((String) event.getParameter("fromUserName")).length() > 0) {
      fromUserPool.setUserName(event.getAndRemoveParameterAsString("fromUserName"));
      if (event.getParameter("fromFirstName") != null && ((String) event.getParameter("fromFirstName")).length() > 0) {
        fromUserPool.setFirstName(event.getAndRemoveParameterAsString("fromFirstName"));
      }

      if (event.getParameter("fromLastName") != null && ((String) event.getParameter("fromLastName")).length() > 0) {
        fromUserPool.setLastName(event.getAndRemoveParameterAsString("fromLastName"));
      }

      if (event.getParameter("fromUserId") != null) {
        fromUserPool
            .setId(new Long(event.getAndRemoveParameterAsInteger("fromUserId").intValue()));
      }

      return dimStaffDAO.getCreateOrUpdateDimension(fromUserPool,
          DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID);
    }

    return null;
  }

  /**
   * Only VISIT_TRANSFER_TO_USER_POOL resolves a target user, and for it a non-empty "toUserName"
   * is required or the event is rejected. The user id is read from the "user" parameter.
   */
  protected DimStaff getToUserPool(StatVisitEvent event) throws InvalidEventException {
    Staff toUserPool = null;

    if (VisitEventType.VISIT_TRANSFER_TO_USER_POOL.equals(event.getEventType())) {
      toUserPool = new Staff();

      if (event.getParameter("toUserName") != null && ((String) event.getParameter("toUserName")).length() > 0) {
        toUserPool.setUserName(event.getAndRemoveParameterAsString("toUserName"));
        if (event.getParameter("toFirstName") != null && ((String) event.getParameter("toFirstName")).length() > 0) {
          toUserPool.setFirstName(event.getAndRemoveParameterAsString("toFirstName"));
        }

        if (event.getParameter("toLastName") != null && ((String) event.getParameter("toLastName")).length() > 0) {
          toUserPool.setLastName(event.getAndRemoveParameterAsString("toLastName"));
        }

        if (event.getParameter("user") != null) {
          toUserPool.setId(new Long(event.getAndRemoveParameterAsInteger("user").intValue()));
        }

      } else {
        throw new InvalidEventResourceException("Cannot determine which user pool to transfer to");
      }
      return dimStaffDAO.getCreateOrUpdateDimension(toUserPool,
          DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID);
    } else {
      // In all other event types user param make no sense at all.
      event.getParameters().remove("user");
      return null;
    }
  }

  /**
   * Returns null for event types that have no target pool. For transfers it throws instead, inside
   * the validity check.
   */
  protected DimServicePoint getToServicePointPool(StatVisitEvent event, DimBranch branch) throws InvalidEventException {

    if (!hasValidToServicePointPoolParameters(event)) {
      return null;
    }

    Integer servicePointLogicId = event.getAndRemoveParameterAsInteger("toServicePointLogicId");
    String servicePointName = event.getAndRemoveParameterAsString("toServicePointName");
    String profileUnitName = event.getAndRemoveParameterAsString("toServicePointProfileUnitName");

    return getServicePointPool(branch, servicePointLogicId, servicePointName, profileUnitName);
  }

  /**
   * VISIT_TRANSFER_TO_SERVICE_POINT_POOL requires all three target parameters and throws when any
   * is missing. VISIT_RECYCLE uses them only if all are present. Every other type returns false
   * and leaves the parameters in the map.
   */
  private boolean hasValidToServicePointPoolParameters(StatVisitEvent event) throws InvalidEventResourceException {
    boolean isValid = false;
    if (VisitEventType.VISIT_TRANSFER_TO_SERVICE_POINT_POOL.equals(event.getEventType())) {
      if (containsToServicePointParameters(event)) {
        isValid = true;
      } else {
        throw new InvalidEventResourceException("Cannot determine which service point pool to transfer to");
      }
    } else if (VisitEventType.VISIT_RECYCLE.equals(event.getEventType()) && containsToServicePointParameters(event)) {
      isValid = true;
    }
    return isValid;
  }

  private boolean containsToServicePointParameters(StatVisitEvent event) {
    return event.getParameter("toServicePointLogicId") != null && event.getParameter("toServicePointName") != null
        && event.getParameter("toServicePointProfileUnitName") != null;
  }

  /**
   * Unlike the to-pool, the from-pool is resolved for any event type that carries all three "from"
   * service point parameters.
   */
  protected DimServicePoint getFromServicePointPool(StatVisitEvent event, DimBranch branch) {

    if (!containsFromServiceParameters(event)) {
      return null;
    }

    Integer servicePointOriginId = event.getAndRemoveParameterAsInteger("fromServicePointLogicId");
    String servicePointName = event.getAndRemoveParameterAsString("fromServicePointName");
    String servicePointProfileUnitName = event.getAndRemoveParameterAsString("fromServicePointProfileUnitName");

    return getServicePointPool(branch, servicePointOriginId, servicePointName,
        servicePointProfileUnitName);
  }

  private boolean containsFromServiceParameters(StatVisitEvent event) {
    return event.getParameter("fromServicePointLogicId") != null
        && event.getParameter("fromServicePointName") != null
        && event.getParameter("fromServicePointProfileUnitName") != null;
  }

  /**
   * Shared by the service point and both pool resolvers; the parameters have already been removed
   * by the caller. The result is looked up or created by origin id within the branch, with the
   * profile unit name stored as a separate branch-scoped dimension.
   */
  protected DimServicePoint getServicePointPool(
      DimBranch branch, Integer originId,
      String name,
      String profileUnitName) {

    DimServicePoint fromServicePointPool = new DimServicePoint();

    fromServicePointPool.setOriginId(originId);
    fromServicePointPool.setName(name);

    fromServicePointPool.setBranchKey(branch.getId());
    fromServicePointPool.setBranchOriginId(branch.getOriginId());

    DimServicePointProfileUnitName dimServicePointProfileUnitName = dimServicePointProfileUnitNameRepository
        .getOrCreateTypeName(branch.getOriginId(), profileUnitName);

    // A null profile-unit-name row from the repository gives a null unit type name key instead of
    // failing.
    Long dimServicePointProfileUnitNameId = dimServicePointProfileUnitName == null ? null
        : 
          dimServicePointProfileUnitName.getId();
    fromServicePointPool.setServicePointUnitTypeNameKey(dimServicePointProfileUnitNameId);

    return dimServicePointRepository.getOrCreateServicePoint(fromServicePointPool);
  }

  /**
   * Generic events take their name from "genericVisitEvent", and all other events use the enum
   * constant's name. The generic flag is passed on to getVisit. If a generic event lacks that
   * parameter, the name stays unset.
   */
  private DimVisitEventType getVisitEventType(StatVisitEvent event) {
    DimVisitEventType visitEventType = new DimVisitEventType();
    if (event.getEventType().equals(VisitEventType.VISIT_GENERIC)) {
      visitEventType.setGeneric(true);
      String genericName = event.getAndRemoveParameterAsString("genericVisitEvent");
      if (genericName != null) {
        visitEventType.setName(genericName);
      }
    } else {
      visitEventType.setName(event.getEventType().name());
      visitEventType.setGeneric(false);
    }
    return this.dimVisitEventTypeRepository.getOrCreateVisitEventType(visitEventType);
  }

  /**
   * Returns null when the event has no visit id. In that case the ticket, level and custom
   * parameters are not removed and stay in the JSON.
   */
  private DimVisit getVisit(StatVisitEvent event, DimBranch branch, DimLanguage language,
      DimVisitEventType visitEventType) throws InvalidEventResourceException {

    if (event.getVisitId() == null) {
      return null;
    }
    DimVisit visit = new DimVisit();
    visit.setOriginId(event.getVisitId());
    visit.setTimestamp(event.getVisitTimestamp());
    // The gender parameter is consumed here and stored as a numeric key, never as the raw string.
    visit.setGenderKey(createVisitGender(event));
    visit.setBranchOriginId(branch.getOriginId());
    visit.setLanguageKey(language != null ? language.getId() : null);

    if (event.getAppointmentId() != null) {
      visit.setAppointmentId(event.getAppointmentId());
    }

    visit.setTicketId(event.getAndRemoveParameterAsString("ticket"));
    visit.setVipLevel(event.getAndRemoveParameterAsString("level"));
    visit.setCustom1(event.getAndRemoveParameterAsString("custom1"));
    visit.setCustom2(event.getAndRemoveParameterAsString("custom2"));
    visit.setCustom3(event.getAndRemoveParameterAsString("custom3"));
    visit.setCustom4(event.getAndRemoveParameterAsString("custom4"));
    visit.setCustom5(event.getAndRemoveParameterAsString("custom5"));

    // The generic flag is passed to the repository along with the visit; how it affects the
    // create-or-update is decided there.
    DimVisit dimVisit = this.dimVisitRepository.getCreateOrUpdateVisit(visit,
        visitEventType.isGeneric());

    return dimVisit;
  }

  /**
   * Both parameters are removed up front, so a lone id or a lone name is dropped from the JSON
   * even though no work profile is created from it.
   */
  private DimWorkProfile getWorkProfile(StatVisitEvent event, DimBranch branch) {
    Integer originId = event.getAndRemoveParameterAsInteger("workProfileOrigId");
    String name = event.getAndRemoveParameterAsString("workProfileName");
    if (originId != null && name != null) {
      DimWorkProfile workProfile = new DimWorkProfile();
      workProfile.setOriginId(originId);
      workProfile.setName(name);
      workProfile.setBranchOriginId(branch.getOriginId());
      return dimWorkProfileRepository.getOrCreateWorkProfile(workProfile);
    }
    return null;
  }

  /**
   * Checked with non-removing getters first, so an incomplete pair stays in the map.
   */
  private DimOutcome getOutcome(StatVisitEvent event, DimBranch branch) {
    if ((event.getParameterAsInteger("outcomeOrigId") == null)
        || (event.getParameterAsString("outcomeName") == null)) {
      return null;
    }

    DimOutcome outcome = new DimOutcome();
    outcome.setOriginId(event.getAndRemoveParameterAsInteger("outcomeOrigId"));
    outcome.setName(event.getAndRemoveParameterAsString("outcomeName"));
    outcome.setBranchOriginId(branch.getOriginId());

    return dimOutcomeRepository.getOrCreateOutcome(outcome);
  }

  /**
   * Call types are not branch-scoped; the name alone identifies them, which matches the branchless
   * cache eviction in clearCaches.
   */
  private DimVisitCallType getVisitCallType(StatVisitEvent event) {
    String callTypeParameterValue = event.getAndRemoveParameterAsString("callType");

    if (callTypeParameterValue == null) {
      return null;
    }

    DimVisitCallType callType = new DimVisitCallType();
    callType.setName(callTypeParameterValue);

    return dimVisitCallTypeRepository.getOrCreateCallType(callType);
  }

  /**
   * Only the event types returned by getEventsWithOutcomes get a key. For those, an "endType"
   * parameter takes precedence over the event type itself. Example: END_SERVICE with endType
   * "LOGOUT" gives 12, and END_SERVICE without endType gives 1. An event type outside the list
   * returns null before "endType" is read, so that parameter stays in the JSON.
   */
  private Integer getVisitOutcomeKey(StatVisitEvent event) {
    VisitEventType eventType = event.getEventType();
    if (!getEventsWithOutcomes().contains(eventType.name())) {
      return null;
    }

    // Removed for every listed event type, even when its value matches none of the checks below.
    String endType = event.getAndRemoveParameterAsString("endType");
    if (endType != null) {

      if ("LOGOUT".equals(endType)) {
        return VISIT_OUTCOME_ENDED_BY_LOGOUT;
      }

      if ("SESSION_TIMEOUT".equals(endType)) {
        return VISIT_OUTCOME_ENDED_BY_SHIRO_TIMEOUT;
      }

      if ("TERMINAL_TIMEOUT".equals(endType)) {
        return VISIT_OUTCOME_ENDED_BY_TERMINAL_TIMEOUT;
      }

      if ("PUBLISH".equals(endType)) {
        return VISIT_OUTCOME_REMOVE_BY_PUBLISH;
      }

      if ("RESET".equals(endType)) {
        return VISIT_OUTCOME_REMOVE_BY_RESET;
      }

      if ("LOGOUT_FORCE".equals(endType) || "LOGOUT_BY_OTHER_USER".equals(endType)) {
        return VISIT_OUTCOME_END_BY_FORCE_LOGOUT;
      }

      if ("VISIT_END".equals(endType)) {
        return VISIT_OUTCOME_NORMAL;
      }

      if ("VISIT_TRANSFER_TO_QUEUE".equals(endType)) {
        return VISIT_OUTCOME_TRANSFER_TO_QUEUE;
      }
      if ("VISIT_TRANSFER_TO_USER_POOL".equals(endType)) {
        return VISIT_OUTCOME_TRANSFER_TO_STAFF;
      }
      if ("VISIT_TRANSFER_TO_SERVICE_POINT_POOL".equals(endType)) {
        return VISIT_OUTCOME_TRANSFER_TO_SERVICE_POINT;
      }
    }

    // Fallback by event type. VISIT_TRANSFER_FROM_QUEUE is in the list but has no case here, so
    // without a matching endType it gets a null key.
    if (VisitEventType.VISIT_NOSHOW.equals(eventType)) {
      return VISIT_OUTCOME_NOSHOW;
    }
    if (VisitEventType.END_SERVICE.equals(eventType)) {
      return VISIT_OUTCOME_NORMAL;
    }
    if (VisitEventType.VISIT_REMOVE.equals(eventType)) {
      return VISIT_OUTCOME_REMOVE;
    }
    if (VisitEventType.VISIT_REMOVE_BY_RESET.equals(eventType)) {
      return VISIT_OUTCOME_REMOVE_BY_RESET;
    }
    if (VisitEventType.VISIT_REMOVE_BY_CUSTOMER.equals(eventType)) {
      return VISIT_OUTCOME_REMOVE_BY_CUSTOMER;
    }
    if (VisitEventType.VISIT_END_BY_FORCE_LOGOUT.equals(eventType)) {
      return VISIT_OUTCOME_END_BY_FORCE_LOGOUT;
    }
    if (VisitEventType.VISIT_END_TRANSACTION.equals(eventType)) {
      return VISIT_OUTCOME_NORMAL;
    }
    if (VisitEventType.VISIT_END.equals(eventType)) {
      return VISIT_OUTCOME_NORMAL;
    }
    return null;
  }

  /**
   * Built on first use by getEventsWithOutcomes and reused for every later event.
   */
  private List<String> eventsWithVisitOutcomes = null;

  private List<String> getEventsWithOutcomes() {
    if (eventsWithVisitOutcomes == null) {
      List<String> eventTypes = new ArrayList<String>();
      eventTypes.add(VisitEventType.END_SERVICE.name());
      eventTypes.add(VisitEventType.VISIT_REMOVE.name());
      eventTypes.add(VisitEventType.VISIT_REMOVE_BY_RESET.name());
      eventTypes.add(VisitEventType.VISIT_REMOVE_BY_CUSTOMER.name());
      eventTypes.add(VisitEventType.VISIT_END_BY_FORCE_LOGOUT.name());
      eventTypes.add(VisitEventType.VISIT_END_TRANSACTION.name());
      eventTypes.add(VisitEventType.VISIT_TRANSFER_FROM_QUEUE.name());
      eventTypes.add(VisitEventType.VISIT_NOSHOW.name());
      eventTypes.add(VisitEventType.VISIT_END.name());
      eventsWithVisitOutcomes = eventTypes;
    }
    return eventsWithVisitOutcomes;
  }

  /**
   * The DAO returns only the surrogate id. The returned DimLanguage is therefore built here from
   * that id and the name, not loaded from storage.
   */
  private DimLanguage getLanguage(StatVisitEvent event) {
    if (event.getParameter("lang") == null) {
      return null;
    }

    Language language = new Language();
    language.setName(event.getAndRemoveParameterAsString("lang"));

    Long id = dimLanguageDAO.createOrFetchDimension(language);

    DimLanguage result = new DimLanguage();
    result.setId(id);
    result.setName(language.getName());

    return result;
  }

  /**
   * Matching ignores case, so "Male" and "MALE" give MALE. A missing or unrecognised value gives
   * UNKNOWN. The enum is converted to the stored int by GenderEnum.fromValue.
   */
  private int createVisitGender(StatVisitEvent event) {
    String gender = event.getAndRemoveParameterAsString("gender");
    GenderEnum visitGender = null;
    if (gender == null)
      visitGender = GenderEnum.UNKNOWN;
    else if (gender.equalsIgnoreCase("male"))
      visitGender = GenderEnum.MALE;
    else if (gender.equalsIgnoreCase("female"))
      visitGender = GenderEnum.FEMALE;
    else
      visitGender = GenderEnum.UNKNOWN;
    return GenderEnum.fromValue(visitGender);
  }

  public void setDimBranchRepository(DimBranchRepository dimBranchRepository) {
    this.dimBranchRepository = dimBranchRepository;
  }

  /**
   * Protected, unlike the neighbouring setters, so only subclasses and classes in the same package
   * can replace this repository.
   */
  protected void setDimServicePointProfileUnitNameRepository(
      DimServicePointProfileUnitNameRepository dimServicePointProfileUnitNameRepository) {
    this.dimServicePointProfileUnitNameRepository = dimServicePointProfileUnitNameRepository;
  }

  public void setRelAppointmentCustomerRepository(
      RelAppointmentCustomerRepository relAppointmentCustomerRepository) {
    this.relAppointmentCustomerRepository = relAppointmentCustomerRepository;
  }

  public void setRelAppointmentServiceRepository(
      RelAppointmentServiceRepository relAppointmentServiceRepository) {
    this.relAppointmentServiceRepository = relAppointmentServiceRepository;
  }
}
