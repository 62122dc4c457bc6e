/*
 * Builds, links and stores the events that record a visit's life cycle: creation with one event
 * per requested service, calls, transfers to queues and pools, service start and end,
 * confirmations, marks, customers, delivered services, outcomes and generic events. Most public
 * methods follow the same path. They build the event through the shared createVisitEvent
 * overloads, which add unit, user, transaction ids and mobile URLs. They then copy service details
 * from the visit's current service event, make that event the parent, store the event through
 * visitEventDao.create and append it to the visit. The current service id kept on the visit is the
 * id of a VISIT_CREATE or ADD_SERVICE event; createVisitEventsForVisitCreate sets it for the first
 * service, and every method that calls findVisitEventForService depends on it.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.connectors.dto.Journey;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.connectors.transformers.JourneyServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.MarkJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueInfo;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplate;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventDao;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.stat.TransactionIdUtil;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose fields hold only collaborators; every visit, session and unit it works on
 * arrives as a method argument, so one instance can serve every visit.
 */
@Component
public class VisitEventManagerBean {

  private final Logger log = LoggerFactory.getLogger(VisitEventManagerBean.class);

  @Autowired
  private VisitEventDao visitEventDao;

  @Autowired
  private TransferVisitUtil transferVisitUtil;

  @Autowired
  private JourneyServiceTransformer journeyServiceTransformer;

  @Autowired
  private VisitURLGenerator visitURLGenerator;

  /**
   * Used only at the end of a visit, to load the queue a delayed visit was meant to enter once its
   * delay runs out.
   */
  @Autowired
  QueueDao queueDao;

  /**
   * Built here rather than injected; setTransactionIdUtil replaces it. It supplies the fresh
   * transaction ids for ADD_SERVICE events and for new delivered service transactions.
   */
  private TransactionIdUtil transactionIdUtil = new TransactionIdUtil();

  /**
   * Each setter below only assigns its field, replacing the instance Spring injected.
   */
  public void setTransferVisitUtil(TransferVisitUtil transferVisitUtil) {
    this.transferVisitUtil = transferVisitUtil;
  }

  public void setTransactionIdUtil(TransactionIdUtil transactionIdUtil) {
    this.transactionIdUtil = transactionIdUtil;
  }

  public void setVisitEventDao(VisitEventDao visitEventDao) {
    this.visitEventDao = visitEventDao;
  }

  public void setJourneyServiceTransformer(JourneyServiceTransformer journeyServiceTransformer) {
    this.journeyServiceTransformer = journeyServiceTransformer;
  }

  void setVisitURLGeneratorBean(VisitURLGenerator visitURLGenerator) {
    this.visitURLGenerator = visitURLGenerator;
  }

  /**
   * Creates a Visit Event. Only sets a minimum of environmental parameters.
   *
   * Important usage information: This method does not inherit any parameters, work profile,
   * service or service point info from the last Visit Event to this Visit Event. This must be done
   * via other methods. This does not store the Visit Event in the database. Do that with
   * visitEventDao.create().
   */
  protected VisitEventJpa createVisitEvent(EventTime eventTime, UnitType origin, VisitJpa visit,
      String eventName, Long unitId, SessionJpa session) {
    // A null unit id selects the constructor without a unit, as when neither a service point nor
    // an entry point is known.
    VisitEventJpa visitEvent = null;
    if (unitId != null) {
      visitEvent = new VisitEventJpa(eventTime, eventName, visit, unitId);
    } else {
      visitEvent = new VisitEventJpa(eventTime, eventName, visit);
    }
    // Transaction ids are taken from the visit first; callers such as
    // createVisitEventForAddService and createVisitEventForRemoveService overwrite them
    // afterwards.
    visitEvent.setTransactionIds(visit);
    // Only service point events carry the session's user id on the entity itself; the session must
    // be non-null on every path anyway, because user info and the staff transaction id are read
    // from it below.
    if (origin == UnitType.SERVICE_POINT) {
      visitEvent.setUserId(session.getUserId());
    }

    visitEvent.setUnitType(origin);

    // The containsKey check keeps the Boolean cast from unboxing a missing value; a stored false
    // leaves the event parameter unset rather than setting it to false.
    if (visit.getParameterMap().containsKey("isAppointmentTransaction")
        && (Boolean) visit.getParameter("isAppointmentTransaction")) {
      visitEvent.setParameter("isAppointmentTransaction", Boolean.valueOf(true));
    }

    addUserInfoToVisitEvent(visitEvent, session);

    visitEvent.setStaffTransactionId(session.getStaffTransactionId());

    // Every event built through this method gets both mobile URLs, whatever its type.
    populateVisitEventWithMobileURLs(visitEvent);

    return visitEvent;
  }

  /**
   * The base URL does not depend on the event, while the full URL is generated from the event's
   * visit.
   */
  void populateVisitEventWithMobileURLs(VisitEventJpa visitEvent) {
    String baseURL = visitURLGenerator.getBaseURL();
    String fullURL = visitURLGenerator.generate(visitEvent.getVisit());

    visitEvent.setParameter("mobileBaseURL", baseURL);
    visitEvent.setParameter("mobileFullURL", fullURL);
  }

  /**
   * Create a Visit Event for which there is a current session, user, eventually work profile, and
   * a Service Point or entry point, depending on the place of interaction.
   */
  protected VisitEventJpa createVisitEvent(EventTime eventTime, VisitJpa visit, String eventName,
      SessionJpa session, ServicePointJpa servicePoint, EntryPointJpa entryPoint,
      WorkProfileJpa workProfile) {
    // The service point takes precedence: when both units are given, only the service point's
    // details are added and the entry point is ignored. With neither, the event has no unit type
    // and no unit id.
    VisitEventJpa visitEvent;
    if (servicePoint != null) {
      visitEvent = createVisitEvent(eventTime, UnitType.SERVICE_POINT, visit, eventName,
          servicePoint.getId(), session);
      addServicePointInfoToVisitEvent(visitEvent, servicePoint);
    } else if (entryPoint != null) {
      visitEvent = createVisitEvent(eventTime, UnitType.ENTRY_POINT, visit, eventName,
          entryPoint.getId(), session);
      addEntryPointInfo(visitEvent, entryPoint);
    } else {
      visitEvent = createVisitEvent(eventTime, null, visit, eventName, null, session);
    }

    // Applies on all three paths; a null work profile adds nothing.
    addWorkProfileInfoToVisitEvent(visitEvent, workProfile);

    return visitEvent;
  }

  /**
   * Resolves the event that represents a service of the visit by a linear scan of the visit's
   * events. Only a VISIT_CREATE or ADD_SERVICE event qualifies. Anything else, or no match, raises
   * E8020 with the id as its single argument.
   */
  public VisitEventJpa findVisitEventForService(VisitJpa visit, Long visitServiceId)
      throws QException {
    VisitEventJpa visitEventForService = null;
    for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
      if (visitEvent.getId().equals(visitServiceId)) {
        visitEventForService = visitEvent;
        break;
      }
    }

    // Example: if the id names a VISIT_CALL event, the scan finds it, but the name test fails and
    // E8020 is thrown carrying that id as text.
    if (visitEventForService == null
        || (!visitEventForService.getEventName().equals(VisitEventType.ADD_SERVICE.name()) && !visitEventForService
            .getEventName().equals(VisitEventType.VISIT_CREATE.name()))) {
      throw new QException(QExceptionCode.E8020,
          new String[] {Long.toString(visitServiceId.longValue())});
    }
    return visitEventForService;
  }

  /**
   * Records a VISIT_NEXT for a visit picked from a pool rather than called from the head of a
   * queue, so the call type is always CHERRY_PICK.
   */
  public VisitEventJpa createVisitEventForNextVisitFromPool(EventTime eventTime, VisitJpa visit,
      SessionJpa session, Queues queues, ServicePointJpa servicePoint, WorkProfileJpa workProfile)
      throws QException {

    // Done before the event is built, so the visit already has a delivered service transaction id
    // when the new event reads the visit's transaction ids.
    setDeliveredServiceTransactionIdIfUnset(visit);

    // The from element is the pool entry the visit is taken out of; its queue supplies every queue
    // parameter below.
    QueueElementJpa queueElement = queues.getFromQueueElement();

    String eventName = VisitEventType.VISIT_NEXT.toString();

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    // The same queue id is written under both "pool" and "queueId".
    visitEvent.setParameter("pool", queueElement.getQueue().getId());
    visitEvent.setParameter("queueId", queueElement.getQueue().getId());
    visitEvent.setParameter("queueLogicId", queueElement.getQueue().getQueueTemplate().getOrigId());
    visitEvent.setParameter("queueName", queueElement.getQueue().getQueueTemplate().getName());
    visitEvent.setParameter("queueType", queueElement.getQueue().getQueueTemplate().getQueueType()
        .name());

    // Throws E8020 before anything is stored if the visit's current service id does not name a
    // service event.
    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    addServiceInfoFromEvent(visitEvent, visitEventForService);
    visitEvent.setParameter("callType", CallType.CHERRY_PICK.name());

    visitEvent.setParent(visitEventForService);

    transferVisitUtil.populateFromParameters(visitEvent, queues);

    // Stored first, then appended to the visit's in-memory list; most methods here keep this
    // order.
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }

  /**
   * An existing delivered service transaction id is kept, so only the first call after the id was
   * cleared starts a new one.
   */
  private void setDeliveredServiceTransactionIdIfUnset(VisitJpa visit) {
    if (visit.getCurrentDeliveredServiceTransactionId() == null) {
      transactionIdUtil.prepareTransactionIdsForNewDeliveredService(visit);
    }
  }

  /**
   * Records the end of a transaction at a unit. The "endType" parameter is derived from the type
   * of the target queue template. When the visit also comes from a queue, the event is renamed to
   * VISIT_TRANSFER_FROM_QUEUE.
   */
  public VisitEventJpa createVisitEventForVisitEndTransaction(EventTime eventTime, VisitJpa visit,
      ServicePointJpa servicePoint, EntryPointJpa entryPoint, SessionJpa session,
      WorkProfileJpa workProfile, Queues transferQueues) throws QException {
    VisitEventJpa endTransactionEvent =
        createVisitEvent(eventTime, visit, VisitEventType.VISIT_END_TRANSACTION.toString(),
            session, servicePoint, entryPoint, workProfile);

    addServiceInfoToVisitEvent(endTransactionEvent, visit);

    QueueTemplate template = transferQueues.getToQueueTemplate();

    // With no target template, or a queue type not listed below, no "endType" parameter is
    // written.
    if (template != null) {

      QueueType queueType = template.getQueueType();

      // Example: a target template of type USER_POOL gives "endType" =
      // "VISIT_TRANSFER_TO_USER_POOL"; APPOINTMENT_QUEUE, QUEUE and DELAY_QUEUE all give
      // "VISIT_TRANSFER_TO_QUEUE".
      if (QueueType.SERVICE_POINT_POOL.equals(queueType)) {
        endTransactionEvent.setParameter("endType",
            VisitEventType.VISIT_TRANSFER_TO_SERVICE_POINT_POOL.name());
      } else if (QueueType.USER_POOL.equals(queueType)) {
        endTransactionEvent.setParameter("endType",
            VisitEventType.VISIT_TRANSFER_TO_USER_POOL.name());
      } else if (QueueType.APPOINTMENT_QUEUE.equals(queueType)
          || QueueType.QUEUE.equals(queueType) || QueueType.DELAY_QUEUE.equals(queueType)) {
        endTransactionEvent.setParameter("endType",
            VisitEventType.VISIT_TRANSFER_TO_QUEUE.name());
      }
    }

    // When a from queue is set, the service point and staff transaction ids added by
    // createVisitEvent are cleared, and the event name set at creation is replaced.
    if (transferQueues.getFromQueue() != null) {
      endTransactionEvent.setServicePointTransactionId(null);
      endTransactionEvent.setStaffTransactionId(null);
      endTransactionEvent.setEventName(VisitEventType.VISIT_TRANSFER_FROM_QUEUE.name());

      transferVisitUtil.populateFromParameters(endTransactionEvent, transferQueues);
    }

    visitEventDao.create(endTransactionEvent);
    visit.addVisitEvent(endTransactionEvent);

    return endTransactionEvent;
  }

  /**
   * Records one VISIT_TRANSFER_TO_QUEUE event. The target queue must be set in queues, since its
   * id and template are read without a null check.
   */
  public VisitEventJpa createVisitEventsForTransferToQueue(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, EntryPointJpa entryPoint, Queues queues,
      Integer delay, WorkProfileJpa workProfile) throws QException {

    QueueJpa toQueue = queues.getToQueue();

    // Do TRANSFER_TO_QUEUE event
    String transferToQueueName = VisitEventType.VISIT_TRANSFER_TO_QUEUE.toString();
    VisitEventJpa visitTransferToQueueEvent =
        createVisitEvent(eventTime, visit, transferToQueueName, session, servicePoint, entryPoint,
            workProfile);

    visitTransferToQueueEvent.setParameter("queueId", toQueue.getId());
    visitTransferToQueueEvent.setParameter("queueLogicId", toQueue.getQueueTemplate().getOrigId());
    visitTransferToQueueEvent.setParameter("queueName", toQueue.getQueueTemplate().getName());
    visitTransferToQueueEvent.setParameter("queueServiceLevel", toQueue.getQueueTemplate()
        .getServiceLevel());
    visitTransferToQueueEvent.setParameter("queueType", toQueue.getQueueTemplate().getQueueType()
        .name());

    // No target user is involved in a queue transfer, hence the null.
    transferVisitUtil.populateTransferParameters(queues, visitTransferToQueueEvent, null);

    // A null or non-positive delay is left out entirely; a delay of 0 therefore adds no parameter.
    if (delay != null && delay > 0) {
      visitTransferToQueueEvent.setParameter("delay", delay);
    }

    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    visitTransferToQueueEvent.setParent(visitEventForService);

    addServiceInfoFromEvent(visitTransferToQueueEvent, visitEventForService);

    // Only when no entry point is given does the event get the synthetic "added at service point"
    // entry point values.
    addSyntheticServicePointEntryPointInformation(visitTransferToQueueEvent, entryPoint);

    // The parent's "service" parameter and the visit's branch select the vertical message; a null
    // in either skips it.
    Integer serviceId = (Integer) visitEventForService.getParameter("service");
    addServiceVerticalMessageInfo(visitTransferToQueueEvent, serviceId, visit.getBranchId());

    visitEventDao.create(visitTransferToQueueEvent);
    visit.addVisitEvent(visitTransferToQueueEvent);

    return visitTransferToQueueEvent;

  }

  /**
   * Records a VISIT_TRANSFER_TO_SERVICE_POINT_POOL event; the target element must be set in
   * queues, because its queue id becomes the "pool" parameter.
   */
  public VisitEventJpa createVisitEventsForTransferToServicePointPool(EventTime eventTime,
      VisitJpa visit, SessionJpa session, ServicePointJpa servicePoint, EntryPointJpa entryPoint,
      Queues queues, WorkProfileJpa workProfile) throws QException {

    QueueElementJpa toPoolElement = queues.getToQueueElement();

    // Do TRANSFER_TO_SP_POOL event
    String eventName = VisitEventType.VISIT_TRANSFER_TO_SERVICE_POINT_POOL.toString();
    VisitEventJpa visitEventForSendingUnit =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, entryPoint, workProfile);

    visitEventForSendingUnit.setParameter("pool", toPoolElement.getQueue().getId());

    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEventForSendingUnit.setParent(visitEventForService);

    addServiceInfoFromEvent(visitEventForSendingUnit, visitEventForService);

    addSyntheticServicePointEntryPointInformation(visitEventForSendingUnit, entryPoint);

    Integer serviceId = (Integer) visitEventForService.getParameter("service");
    addServiceVerticalMessageInfo(visitEventForSendingUnit, serviceId, visit.getBranchId());

    // Transfer parameters are added last, after service and vertical message info.
    transferVisitUtil.populateTransferParameters(queues, visitEventForSendingUnit, null);

    // Save TRANSFER_TO_SP_POOL event
    visitEventDao.create(visitEventForSendingUnit);
    visit.addVisitEvent(visitEventForSendingUnit);
    return visitEventForSendingUnit;
  }

  /**
   * Records a VISIT_TRANSFER_TO_USER_POOL event for the given target user and the pool element
   * taken from queues.
   */
  public VisitEventJpa createVisitEventsForTransferToUserPool(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, EntryPointJpa entryPoint, Integer toUserId,
      Queues queues, WorkProfileJpa workProfile) throws QException {

    // Do TRANSFER_TO_USER_POOL event
    String eventName = VisitEventType.VISIT_TRANSFER_TO_USER_POOL.toString();
    QueueElementJpa poolElement = queues.getToQueueElement();
    VisitEventJpa visitEventForSendingUnit =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, entryPoint, workProfile);

    visitEventForSendingUnit.setParameter("pool", poolElement.getQueue().getId());
    // This replaces the "user" value, which addUserInfoToVisitEvent set to the session's user
    // name, with the target user's id.
    visitEventForSendingUnit.setParameter("user", toUserId);
    transferVisitUtil.populateTransferParameters(queues, visitEventForSendingUnit, toUserId);

    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEventForSendingUnit.setParent(visitEventForService);

    addServiceInfoFromEvent(visitEventForSendingUnit, visitEventForService);

    addSyntheticServicePointEntryPointInformation(visitEventForSendingUnit, entryPoint);

    Integer serviceId = (Integer) visitEventForService.getParameter("service");
    addServiceVerticalMessageInfo(visitEventForSendingUnit, serviceId, visit.getBranchId());

    // Save TRANSFER_TO_USER_POOL event
    visitEventDao.create(visitEventForSendingUnit);
    visit.addVisitEvent(visitEventForSendingUnit);
    return visitEventForSendingUnit;
  }

  /**
   * Fills in entry point values only when no entry point is given. If an entry point is given
   * together with a service point, no entry point values are added at all, because
   * createVisitEvent keeps only the service point.
   */
  private void addSyntheticServicePointEntryPointInformation(VisitEventJpa event,
      EntryPointJpa entryPoint) {
    boolean isSyntheticEntryPointNeeded = entryPoint == null;
    if (isSyntheticEntryPointNeeded) {
      event.setParameter("entryPointLogicId",
          QPConstants.SERVICE_POINT_ENTRY_POINT_SYNTHETIC_ORIGIN_ID);
      event.setParameter("entryPointName", "Added at Service point");
      event.setParameter("entryPointProfileUnitName", "Added at Service point");
    }
  }

  /**
   * Records a VISIT_NEXT for a visit called from the from queue in queues, using the caller's call
   * type.
   */
  public VisitEventJpa createVisitEventForVisitNext(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, Queues queues, CallType callType,
      WorkProfileJpa workProfile) throws QException {

    setDeliveredServiceTransactionIdIfUnset(visit);

    QueueJpa queue = queues.getFromQueue();

    VisitEventJpa visitEventForNext =
        createVisitEvent(eventTime, visit, VisitEventType.VISIT_NEXT.toString(), session,
            servicePoint, null, workProfile);

    visitEventForNext.setParameter("queueId", queue.getId());
    visitEventForNext.setParameter("queueLogicId", queue.getQueueTemplate().getOrigId());
    visitEventForNext.setParameter("queueName", queue.getQueueTemplate().getName());
    visitEventForNext.setParameter("queueServiceLevel", queue.getQueueTemplate().getServiceLevel());
    visitEventForNext.setParameter("queueType", queue.getQueueTemplate().getQueueType().name());

    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEventForNext.setParent(visitEventForService);

    addServiceInfoFromEvent(visitEventForNext, visitEventForService);

    // Only WALK_DIRECT adds the "walkDirect" flag; every call type adds its name under "callType".
    if (callType.equals(CallType.WALK_DIRECT)) {
      visitEventForNext.setParameter("walkDirect", Boolean.valueOf(true));
    }

    visitEventForNext.setParameter("callType", callType.name());

    transferVisitUtil.populateFromParameters(visitEventForNext, queues);

    visitEventDao.create(visitEventForNext);
    visit.addVisitEvent(visitEventForNext);
    return visitEventForNext;
  }

  /**
   * Builds the VISIT_CALL that follows a VISIT_NEXT by copying that event rather than calling
   * createVisitEvent. It therefore shares the next event's unit, parameters, parent and service
   * point and staff transaction ids. No session or user info is read here.
   */
  public VisitEventJpa createVisitEventForVisitCall(EventTime eventTime, VisitJpa visit,
      VisitEventJpa visitEventForNext) throws QException {
    String eventName = VisitEventType.VISIT_CALL.toString();

    VisitEventJpa visitEventForCall =
        new VisitEventJpa(eventTime, eventName, visit, visitEventForNext.getUnitId());
    visitEventForCall.setTransactionIds(visit);
    visitEventForCall.setUnitType(visitEventForNext.getUnitType());
    // The whole parameter string is copied, so user, queue and mobile URL values come over from
    // the next event unchanged.
    visitEventForCall.setParametersString(visitEventForNext.getParametersString());
    visitEventForCall.setParent(visitEventForNext.getParent());
    visitEventForCall.setServicePointTransactionId(visitEventForNext.getServicePointTransactionId());
    visitEventForCall.setStaffTransactionId(visitEventForNext.getStaffTransactionId());
    // Removes the key copied from the next event, so "callType" does not appear on the call event.
    removeParameterFromVisitEvent(visitEventForCall, "callType");


    visitEventDao.create(visitEventForCall);
    visit.addVisitEvent(visitEventForCall);
    // Read from the copied parameters, before addServiceInfoToVisitEvent writes the current
    // service's values under "service".
    Integer serviceId = (Integer) visitEventForCall.getParameter("service");
    addServiceInfoToVisitEvent(visitEventForCall, visit);
    addServiceVerticalMessageInfo(visitEventForCall, serviceId, visit.getBranchId());
    return visitEventForCall;
  }

  /**
   * Records a VISIT_CONFIRM. The delivered service transaction id is cleared, while the other
   * transaction ids stay as createVisitEvent set them.
   */
  public VisitEventJpa createVisitEventConfirm(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, WorkProfileJpa workProfile) throws QException {

    String eventName = VisitEventType.VISIT_CONFIRM.toString();

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    visitEvent.setDeliveredServiceTransactionId(null);

    // Besides providing the parent, this lookup throws E8020 before anything is stored if the
    // current service id is not a service event.
    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());

    addServiceInfoToVisitEvent(visitEvent, visit);

    visitEvent.setParent(visitEventForService);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);

    return visitEvent;
  }

  /**
   * Records a VISIT_RECYCLE into the target queue in queues; the target template and queue must
   * both be set.
   */
  public VisitEventJpa createVisitEventRecycle(EventTime eventTime, VisitJpa visit,
      SessionJpa session, Queues queues, Integer delay, ServicePointJpa servicePoint,
      WorkProfileJpa workProfile) throws QException {

    String eventName = VisitEventType.VISIT_RECYCLE.toString();

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    QueueType queueType = queues.getToQueueTemplate().getQueueType();

    // Pools are recorded under "pool" and all other queue types under "queueId", never both.
    if (queueType == QueueType.SERVICE_POINT_POOL || queueType == QueueType.USER_POOL) {
      visitEvent.setParameter("pool", queues.getToQueue().getId());
    } else {
      visitEvent.setParameter("queueId", queues.getToQueue().getId());
    }

    // Stored as given, including null or 0, unlike the transfer and create methods, which drop a
    // delay that is not positive.
    visitEvent.setParameter("delay", delay);
    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());

    addServiceInfoToVisitEvent(visitEvent, visit);
    transferVisitUtil.populateToParameters(visitEvent, queues, null);

    visitEvent.setParent(visitEventForService);

    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }

  /**
   * Builds a second VISIT_CALL for a recall. The event is neither stored nor added to the visit
   * here, so the caller receives an unsaved event.
   */
  public VisitEventJpa createVisitEventForRecall(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint) throws QException {
    String eventName = VisitEventType.VISIT_CALL.toString();
    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, null);

    // Runs after createVisitEvent, so parameters of the latest earlier call replace the fresh
    // values under the same keys; the service info added next then replaces the service keys
    // again.
    copyParametersFromCallEvent(visit, visitEvent);

    addServiceInfoToVisitEvent(visitEvent, visit);
    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEvent.setParent(visitEventForService);

    return visitEvent;
  }

  /**
   * Copies service details from the event named by the current service id. Unlike
   * findVisitEventForService, it neither checks the event type nor throws QException; an id with
   * no matching event yields null, and the copy then fails on dereference.
   */
  protected void addServiceInfoToVisitEvent(VisitEventJpa visitEvent, VisitJpa visit) {
    Long currentServiceId = visit.getCurrentServiceId();

    VisitEventJpa serviceVisitEvent = getVisitEventById(visit, currentServiceId);
    addServiceInfoFromEvent(visitEvent, serviceVisitEvent);
  }

  /**
   * Copies the seven service parameters under the same keys; the casts fix Integer for ids and
   * target time, and String for names and descriptions.
   */
  private void addServiceInfoFromEvent(VisitEventJpa toEvent, VisitEventJpa fromEvent) {
    toEvent.setParameter("service", (Integer) fromEvent.getParameter("service"));
    toEvent.setParameter("serviceOrigId", (Integer) fromEvent.getParameter("serviceOrigId"));
    toEvent.setParameter("serviceIntName", (String) fromEvent.getParameter("serviceIntName"));
    toEvent.setParameter("serviceExtName", (String) fromEvent.getParameter("serviceExtName"));
    toEvent.setParameter("serviceIntDesc", (String) fromEvent.getParameter("serviceIntDesc"));
    toEvent.setParameter("serviceExtDesc", (String) fromEvent.getParameter("serviceExtDesc"));
    toEvent.setParameter("serviceTargetTransTime",
        (Integer) fromEvent.getParameter("serviceTargetTransTime"));
  }

  /**
   * The next service id must name one of the visit's events, because a null lookup result is
   * dereferenced at once. Only its "service" and "serviceIntName" values are copied, under new
   * keys.
   */
  private void addNextServiceInfoToVisitEvent(VisitEventJpa visitEvent, VisitJpa visit,
      Long nextServiceId) {
    VisitEventJpa nextServiceVisitEvent = getVisitEventById(visit, nextServiceId);
    visitEvent.setParameter("nextServiceId",
        (Integer) nextServiceVisitEvent.getParameter("service"));
    visitEvent.setParameter("nextServiceName",
        (String) nextServiceVisitEvent.getParameter("serviceIntName"));
  }

  /**
   * Walks the events from newest to oldest and merges the parameters of the first VISIT_CALL
   * found, with the copied values winning on equal keys. The loop stops before index 0, so the
   * visit's first event is never checked. Example: with five events, positions 4, 3, 2 and 1 are
   * tried. With no earlier call, nothing is copied.
   */
  private void copyParametersFromCallEvent(VisitJpa visit, VisitEventJpa visitEventJpa) {
    for (int pos = visit.getVisitEvents().size() - 1; pos > 0; pos--) {
      VisitEventJpa oldVisitEvent = visit.getVisitEvents().get(pos);
      if (oldVisitEvent.getEventName().equals(VisitEventType.VISIT_CALL.toString())) {
        visitEventJpa.getParameters().putAll(oldVisitEvent.copyParameters());
        return;
      }
    }
  }

  /**
   * Records a VISIT_END with the end type and the current service's details; unlike most end
   * events, it does not set a parent.
   */
  public VisitEventJpa createVisitEventForEnd(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, WorkProfileJpa workProfile, EndType endType)
      throws QException {

    String eventName = VisitEventType.VISIT_END.toString();
    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    addEndTypeToEvent(visitEvent, endType);
    addServiceInfoToVisitEvent(visitEvent, visit);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);

    return visitEvent;
  }

  /**
   * Besides the "endType" name, two end types add extra flags. LOGOUT_BY_OTHER_USER adds
   * "endByForceLogout". LOGOUT_FORCE, PUBLISH and RESET add "endByReset". Every other type adds
   * only "endType".
   */
  private void addEndTypeToEvent(VisitEventJpa visitEvent, EndType endType) {
    // when endType or visitEvent is null, do nothing
    if (endType != null && visitEvent != null) {
      visitEvent.setParameter("endType", endType.name());

      if (endType.equals(EndType.LOGOUT_BY_OTHER_USER)) {
        visitEvent.setParameter("endByForceLogout", Boolean.valueOf(true));
      } else if (endType.equals(EndType.LOGOUT_FORCE) || endType.equals(EndType.PUBLISH)
          || endType.equals(EndType.RESET)) {
        visitEvent.setParameter("endByReset", Boolean.valueOf(true));
      }
    }

  }

  /**
   * Records an END_SERVICE at a service point; the queue and next service ids are passed through
   * to populateEventForEndService.
   */
  public VisitEventJpa createVisitEventForEndService(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, Long queueId, Long nextServiceId,
      WorkProfileJpa workProfile, EndType endType) throws QException {

    String eventName = VisitEventType.END_SERVICE.name();

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    return populateEventForEndService(visit, queueId, nextServiceId, endType, visitEvent);
  }

  /**
   * Shared by both END_SERVICE variants. The current service lookup comes first, so an invalid id
   * throws E8020 before anything is stored. "visitService" holds the current service event's id,
   * and "nextQueueId" may be null, as the reset variant passes.
   */
  private VisitEventJpa populateEventForEndService(VisitJpa visit, Long queueId, Long nextServiceId,
      EndType endType, VisitEventJpa visitEvent) throws QException {
    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEvent.setParent(visitEventForService);

    visitEvent.setParameter("visitService", visit.getCurrentServiceId());
    addServiceInfoToVisitEvent(visitEvent, visit);
    visitEvent.setParameter("nextQueueId", queueId);
    addNextServiceInfoToVisitEvent(visitEvent, visit, nextServiceId);
    addEndTypeToEvent(visitEvent, endType);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }

  /**
   * Used when no session or service point exists. The visit's branch id is passed as the unit id.
   * No user info, unit type or mobile URLs are added, because createVisitEvent is bypassed.
   */
  public VisitEventJpa createVisitEventForEndServiceByReset(EventTime eventTime, VisitJpa visit,
      Long nextServiceId, EndType endType) throws QException {

    String eventName = VisitEventType.END_SERVICE.name();

    VisitEventJpa visitEvent = new VisitEventJpa(eventTime, eventName, visit, visit.getBranchId());
    visitEvent.setTransactionIds(visit);

    return populateEventForEndService(visit, null, nextServiceId, endType, visitEvent);
  }

  /**
   * Linear scan returning the first event with the given id, or null when none matches; it places
   * no limit on the event type.
   */
  public VisitEventJpa getVisitEventById(VisitJpa visit, Long visitEventId) {

    for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
      if (visitEvent.getId().equals(visitEventId)) {
        return visitEvent;
      }
    }
    return null;
  }

  /**
   * Records an ADD_SERVICE event for a service added to an existing visit.
   */
  public VisitEventJpa createVisitEventForAddService(EventTime eventTime, VisitJpa visit,
      ServiceJpa service, SessionJpa session, ServicePointJpa servicePoint,
      EntryPointJpa entryPoint, WorkProfileJpa workProfile) throws QException {

    String eventName = VisitEventType.ADD_SERVICE.name();

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, entryPoint, workProfile);

    // One fresh id is used as both the visit and the service transaction id, and the delivered
    // service transaction id is cleared, replacing the ids createVisitEvent took from the visit.
    long useTimeAsId = transactionIdUtil.getNewTransactionId();
    visitEvent.setTransactionIds(useTimeAsId, useTimeAsId, null);
    addServiceInfoToVisitEvent(visitEvent, service);
    addSyntheticServicePointEntryPointInformation(visitEvent, entryPoint);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }

  /**
   * Records a VISIT_REMOVE_SERVICE carrying the visit and service transaction ids of the matching
   * ADD_SERVICE event, so both events share those ids.
   */
  public VisitEventJpa createVisitEventForRemoveService(EventTime eventTime, VisitJpa visit,
      ServiceJpa service, SessionJpa session, ServicePointJpa servicePoint,
      EntryPointJpa entryPoint, WorkProfileJpa workProfile, VisitEventJpa visitEventForAddService)
      throws QException {

    String eventName = VisitEventType.VISIT_REMOVE_SERVICE.name();

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, entryPoint, workProfile);

    visitEvent.setTransactionIds(visitEventForAddService.getVisitTransactionId(),
        visitEventForAddService.getServiceTransactionId(), null);
    addServiceInfoToVisitEvent(visitEvent, service);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }

  /**
   * Writes a service's details directly onto an event. Only the value 1 in the delivered-services
   * or outcomes counters marks them as "needed"; any other value leaves that parameter unset.
   */
  public void addServiceInfoToVisitEvent(VisitEventJpa visitEvent, ServiceJpa service) {

    visitEvent.setParameter("service", service.getId());
    visitEvent.setParameter("serviceOrigId", service.getOrigId());
    visitEvent.setParameter("serviceIntName", service.getInternalName());
    visitEvent.setParameter("serviceExtName", service.getExternalName());
    visitEvent.setParameter("serviceIntDesc", service.getInternalDescription());
    visitEvent.setParameter("serviceExtDesc", service.getExternalDescription());
    visitEvent.setParameter("serviceTargetTransTime", service.getTargetTransactionTime());
    if (service.getHasDeliveredServices().intValue() == 1) {
      visitEvent.setParameter("deliveredServiceStatus", "needed");
    }
    if (service.getHasOutcomes().intValue() == 1) {
      visitEvent.setParameter("outcome", "needed");
    }

    // Uses the service's origin id and the event's own branch id; if that branch id is null, no
    // vertical message is added.
    addServiceVerticalMessageInfo(visitEvent, service.getOrigId(), visitEvent.getBranchId());
  }

  /**
   * Copies both vertical message values, even when they are null on the source event.
   */
  protected void copyVerticalMessageInfoFromVisitEvent(VisitEventJpa fromEvent, VisitEventJpa toEvent) {
    toEvent.setParameter("serviceVerticalMessageId",
        (Integer) fromEvent.getParameter("serviceVerticalMessageId"));
    toEvent.setParameter("serviceVerticalMessageName",
        (String) fromEvent.getParameter("serviceVerticalMessageName"));
  }

  /**
   * Adds vertical message id and name. Either argument null means nothing is added. Events other
   * than VISIT_CREATE and ADD_SERVICE first try to reuse the values already on the current service
   * event. Otherwise the current journey is fetched, and a failed fetch logs a warning and adds
   * nothing.
   */
  protected void addServiceVerticalMessageInfo(VisitEventJpa visitEvent,
      Integer verticalMessageServiceId, Integer verticalMessageBranchId) {
    if ((verticalMessageServiceId == null) || (verticalMessageBranchId == null)) {
      return;
    }
    // Creation and add-service events always fetch the journey, since they are the events whose
    // values later events copy.
    if (!visitEvent.getEventName().equals(VisitEventType.VISIT_CREATE.name())
        && !visitEvent.getEventName().equals(VisitEventType.ADD_SERVICE.name())) {
      VisitJpa visit = visitEvent.getVisit();
      Long currentServiceId = visit.getCurrentServiceId();
      try {
        VisitEventJpa ve = findVisitEventForService(visit, currentServiceId);
        // Reuse happens only when the current service event's "service" equals the given id.
        // Example: 12 stored and 12 passed copies its values; 12 stored and 7 passed falls through
        // to the journey fetch.
        if (ve.getParameter("service").equals(verticalMessageServiceId)) {
          copyVerticalMessageInfoFromVisitEvent(ve, visitEvent);
          return;
        }
      } catch (QException e) {
        log.debug("Could not find visit event for service: " + currentServiceId);
      }
    }

    Integer messageId = null;
    String messageName = null;
    try {
      Journey journey =
          journeyServiceTransformer.findCurrentJourney(verticalMessageServiceId, verticalMessageBranchId);

      messageId = journey.getId();
      messageName = journey.getName();
    } catch (QException e) {
      log.warn("Could not get vertical message information for service: "
          + verticalMessageServiceId);
      return;
    }
    // A journey without an id leaves both parameters unset.
    if (messageId != null) {
      visitEvent.setParameter("serviceVerticalMessageId", messageId);
      visitEvent.setParameter("serviceVerticalMessageName", messageName);
    }
  }

  /**
   * Records a VISIT_NOSHOW linked to the current service event.
   */
  public VisitEventJpa createVisitEventForNoShow(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, WorkProfileJpa workProfile) throws QException {

    String eventName = VisitEventType.VISIT_NOSHOW.toString();

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEvent.setParent(visitEventForService);

    addServiceInfoToVisitEvent(visitEvent, visit);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);

    return visitEvent;
  }

  /**
   * Records a VISIT_REMOVE, or a VISIT_REMOVE_BY_CUSTOMER when byCustomer is true. The queue
   * element must be non-null, since its queue is read at once; a null queue only skips the queue
   * parameters.
   */
  public VisitEventJpa createVisitEventForVisitRemove(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, EntryPointJpa entryPoint,
      QueueElementJpa queueElement, boolean byCustomer, WorkProfileJpa workProfile) throws QException {

    String eventName = VisitEventType.VISIT_REMOVE.toString();

    if (byCustomer) {
      eventName = VisitEventType.VISIT_REMOVE_BY_CUSTOMER.toString();
    }

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, entryPoint, workProfile);

    QueueJpa queue = queueElement.getQueue();
    if (queue != null) {
      visitEvent.setParameter("queueId", queue.getId());
      visitEvent.setParameter("queueLogicId", queue.getQueueTemplate().getOrigId());
      visitEvent.setParameter("queueName", queue.getQueueTemplate().getName());
      visitEvent
          .setParameter("queueServiceLevel", queue.getQueueTemplate().getServiceLevel());
      visitEvent.setParameter("queueType", queue.getQueueTemplate().getQueueType().name());
    }

    // Written for both event names, so false is stored explicitly for removals not made by the
    // customer.
    visitEvent.setParameter("removeByCustomer", Boolean.valueOf(byCustomer));

    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEvent.setParent(visitEventForService);

    addServiceInfoToVisitEvent(visitEvent, visit);
    // The service is taken explicitly from the first event of the visit
    visitEvent.setParameter("service", (Integer) (visitEvent.getVisit()
        .getVisitEvents().get(0)).getParameter("service"));

    // The element is passed as the from side; no target element is set.
    transferVisitUtil.populateFromParameters(visitEvent, new Queues(queueElement, null));

    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);

    return visitEvent;
  }

  /**
   * Ends a visit without a session, for example on reset. With a service point, the event is tied
   * to it. Otherwise, the branch id serves as the unit id and is also set as the event's branch.
   * No user info or mobile URLs are added.
   */
  public VisitEventJpa createVisitEventForEndByReset(EventTime eventTime, VisitJpa visit,
      QueueElementJpa queueElement, ServicePointJpa servicePoint, EndType endType) throws QException {

    String eventName = VisitEventType.VISIT_END.toString();

    VisitEventJpa visitEventJpa;

    if (servicePoint != null) {
      visitEventJpa = new VisitEventJpa(eventTime, eventName, visit, servicePoint.getId());
      visitEventJpa.setUnitType(UnitType.SERVICE_POINT);
      addServicePointInfoToVisitEvent(visitEventJpa, servicePoint);
    } else {
      visitEventJpa = new VisitEventJpa(eventTime, eventName, visit, visit.getBranchId());
      visitEventJpa.setBranchId(visit.getBranchId());
    }

    visitEventJpa.setTransactionIds(visit);

    visitEventJpa.setVisit(visit);
    // Ticket and appointment values are copied from the visit because createVisitEvent, which
    // would add other visit details, is not used here.
    visitEventJpa.setParameter("ticket", visit.getTicketId());
    visitEventJpa.setParameter("appointmentId", visit.getAppointmentId());
    visitEventJpa.setParameter("appointmentStartTime", visit.getAppointmentStartTime());

    // The same guard as in createVisitEvent: the key must exist before the Boolean is unboxed.
    if (visitEventJpa.getVisit().getParameterMap()
        .containsKey("isAppointmentTransaction")
        && (Boolean) visitEventJpa.getVisit().getParameter("isAppointmentTransaction")) {
      visitEventJpa.setParameter("isAppointmentTransaction", Boolean.valueOf(true));
    }


    addEndTypeToEvent(visitEventJpa, endType);

    // A null queue element adds no queue parameters.
    decorateQueueParametersAtEndOfVisit(visit, visitEventJpa, queueElement);

    addServiceInfoToVisitEvent(visitEventJpa, visit);

    visitEventDao.create(visitEventJpa);
    visit.addVisitEvent(visitEventJpa);

    return visitEventJpa;
  }



  /**
   * Writes queue parameters for a visit ending while in a queue. For a delay queue, "queueId"
   * keeps the delay queue's id, while the logic id, name, type and service level describe the
   * queue the visit was to enter afterwards. That queue is found through the visit's
   * "queueIdAfterDelay" parameter.
   */
  private void decorateQueueParametersAtEndOfVisit(VisitJpa visit, VisitEventJpa visitEventJpa,
      QueueElementJpa queueElement) throws QException {

    if (queueElement != null) {
      QueueJpa queue = queueElement.getQueue();
      visitEventJpa.setParameter("queueId", queue.getId());
      QueueTemplate template = queue.getQueueTemplate();

      if (isDelayQueue(template)) {
        Long futureQueueId = (Long) visit.getParameter("queueIdAfterDelay");
        // Loads the post-delay queue from the DAO; its template replaces the delay queue's
        // template for the parameters below.
        QueueJpa futureQueue = (QueueJpa) queueDao.findById(futureQueueId);
        template = futureQueue.getQueueTemplate();
        transferVisitUtil.populateFromQueueParameters(visitEventJpa, template);
      } else {
        transferVisitUtil.populateFromParameters(visitEventJpa, new Queues(queueElement, null));
      }
      visitEventJpa.setParameter("queueLogicId", template.getOrigId());
      visitEventJpa.setParameter("queueName", template.getName());
      visitEventJpa.setParameter("queueType", template.getQueueType().name());
      visitEventJpa.setParameter("queueServiceLevel", template.getServiceLevel());
    }
  }

  private boolean isDelayQueue(QueueTemplate template) {
    return template.getQueueType() == QueueType.DELAY_QUEUE;
  }

  /**
   * Records an ADD_DELIVERED_SERVICE under the current service event. The transaction ids are the
   * visit's current ones, and no new delivered service transaction is started here.
   */
  public VisitEventJpa createVisitEventForAddDeliveredService(EventTime eventTime, VisitJpa visit,
      SessionJpa session, DeliveredServiceJpa deliveredService, ServicePointJpa servicePoint,
      WorkProfileJpa workProfile) throws QException {

    String eventName = VisitEventType.ADD_DELIVERED_SERVICE.name();
    VisitEventJpa addDeliveredServiceVisitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    addDeliveredServiceInfoToVisitEvent(addDeliveredServiceVisitEvent, deliveredService);

    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    addDeliveredServiceVisitEvent.setParent(visitEventForService);

    addServiceInfoToVisitEvent(addDeliveredServiceVisitEvent, visit);
    visitEventDao.create(addDeliveredServiceVisitEvent);
    visit.addVisitEvent(addDeliveredServiceVisitEvent);

    return addDeliveredServiceVisitEvent;
  }

  /**
   * Clones the add-delivered-service event under a new name. It then always starts a new delivered
   * service transaction on the visit, unlike setDeliveredServiceTransactionIdIfUnset, and stamps
   * the clone with that new id.
   */
  public VisitEventJpa createStartDeliveredServiceTransactionVisitEvent(VisitJpa visit,
      VisitEventJpa addDeliveredServiceVisitEvent) throws QException {

    VisitEventJpa startDeliveredServiceTransactionVisitEvent = addDeliveredServiceVisitEvent.clone();
    startDeliveredServiceTransactionVisitEvent.setEventName(VisitEventType.START_DELIVERED_SERVICE_TRANSACTION.name());

    transactionIdUtil.prepareTransactionIdsForNewDeliveredService(visit);

    startDeliveredServiceTransactionVisitEvent.setDeliveredServiceTransactionId(visit
        .getCurrentDeliveredServiceTransactionId());

    visitEventDao.create(startDeliveredServiceTransactionVisitEvent);
    visit.addVisitEvent(startDeliveredServiceTransactionVisitEvent);
    return startDeliveredServiceTransactionVisitEvent;
  }


  /**
   * Only the value 1 in the outcomes counter adds "outcome" = "needed".
   */
  protected void addDeliveredServiceInfoToVisitEvent(VisitEventJpa visitEvent,
      DeliveredServiceJpa deliveredService) {

    visitEvent.setParameter("deliveredServiceId", deliveredService.getId());
    visitEvent.setParameter("deliveredServiceOrigId", deliveredService.getOrigId());
    visitEvent.setParameter("deliveredServiceName", deliveredService.getName());
    if (deliveredService.getHasOutcomes().intValue() == 1) {
      visitEvent.setParameter("outcome", "needed");
    }
  }

  /**
   * Keeps at most one SET_OUTCOME per parent event that it manages. If one exists, it is updated
   * in place with the new time, outcome, user, work profile, service point and visit transaction
   * id. Otherwise a new one is built and stored. The parent must already have an id, since the
   * lookup goes by parent id.
   */
  public VisitEventJpa createOrUpdateVisitEventForOutcome(EventTime eventTime,
      VisitEventJpa parent, OutcomeJpa outcome, SessionJpa session, VisitJpa visit,
      ServicePointJpa servicePoint, WorkProfileJpa workProfile) throws QException {
    VisitEventJpa visitEventForOutcome = findOutcomeVisitEvent(parent.getId());

    if (visitEventForOutcome == null) {
      String eventName = VisitEventType.SET_OUTCOME.name();
      visitEventForOutcome =
          createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);
      // The outcome shares the delivered service transaction only when its parent is an
      // ADD_DELIVERED_SERVICE event.
      setDeliveredServiceTransactionIdForOutcome(parent, visitEventForOutcome);

      addOutcomeInfoToVisitEvent(outcome, visitEventForOutcome);

      visitEventForOutcome.setVisitTransactionId(visit.getCurrentVisitTransactionId());

      visitEventForOutcome.setParent(parent);
      // On this path, the event is appended to the visit before it is stored.
      visit.addVisitEvent(visitEventForOutcome);

      addServiceInfoToVisitEvent(visitEventForOutcome, visit);
      addDeliveredServiceInfoToVisitEvent(visitEventForOutcome, parent);
      visitEventDao.create(visitEventForOutcome);
    } else {
      // The existing event keeps its identity and parent. A null service point or work profile
      // leaves the earlier values in place, because both helpers skip null.
      visitEventForOutcome.setEventTime(eventTime.getEventTime());
      addOutcomeInfoToVisitEvent(outcome, visitEventForOutcome);
      addUserInfoToVisitEvent(visitEventForOutcome, session);
      addWorkProfileInfoToVisitEvent(visitEventForOutcome, workProfile);
      addServicePointInfoToVisitEvent(visitEventForOutcome, servicePoint);
      visitEventForOutcome.setVisitTransactionId(visit.getCurrentVisitTransactionId());
      // Returns the instance the DAO gives back from update, not necessarily the one passed in.
      visitEventForOutcome = visitEventDao.update(visitEventForOutcome);
    }


    return visitEventForOutcome;
  }

  /**
   * Example: a parent ADD_DELIVERED_SERVICE with delivered service transaction id 900 gives the
   * outcome 900; a parent service event gives null.
   */
  private void setDeliveredServiceTransactionIdForOutcome(VisitEventJpa parent,
      VisitEventJpa visitEventForOutcome) {
    Long deliveredServiceTransactionId;
    if (isAddDeliveredServiceEvent(parent)) {
      deliveredServiceTransactionId = parent.getDeliveredServiceTransactionId();
    } else {
      // Outcome at end. Is connected to a service
      deliveredServiceTransactionId = null;
    }
    visitEventForOutcome.setDeliveredServiceTransactionId(deliveredServiceTransactionId);
  }

  private boolean isAddDeliveredServiceEvent(VisitEventJpa parent) {
    return parent.getEventName().equals(VisitEventType.ADD_DELIVERED_SERVICE.name());
  }

  /**
   * Uses the same "outcome" key that other events set to "needed"; on an outcome event, it holds
   * the outcome's id.
   */
  private void addOutcomeInfoToVisitEvent(OutcomeJpa outcome, VisitEventJpa visitEvent) {
    visitEvent.setParameter("outcome", outcome.getId());
    visitEvent.setParameter("outcomeOrigId", outcome.getOrigId());
    visitEvent.setParameter("outcomeName", outcome.getName());
    visitEvent.setParameter("outcomeCode", outcome.getCode());
  }

  /**
   * Copies the three delivered service values from the parent only for delivered-service outcomes;
   * service-level outcomes get none.
   */
  private void addDeliveredServiceInfoToVisitEvent(VisitEventJpa visitEvent, VisitEventJpa parent) {
    if (isAddDeliveredServiceEvent(parent)) {
      // The outcome is set on the delivered service level.
      visitEvent.setParameter("deliveredServiceId",
          (Integer) parent.getParameter("deliveredServiceId"));
      visitEvent.setParameter("deliveredServiceOrigId",
          (Integer) parent.getParameter("deliveredServiceOrigId"));
      visitEvent.setParameter("deliveredServiceName",
          (String) parent.getParameter("deliveredServiceName"));
    }
  }

  /**
   * Records an ADD_CUSTOMER under the current service event. The customer id is stored as text, so
   * a null id fails before anything is saved.
   */
  public VisitEventJpa createVisitEventForAddCustomer(EventTime eventTime, VisitJpa visit,
      SessionJpa session, Long customerId, ServicePointJpa servicePoint, EntryPointJpa entryPoint,
      WorkProfileJpa workProfile) throws QException {
    String eventName = VisitEventType.ADD_CUSTOMER.name();
    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, entryPoint, workProfile);
    addServiceInfoToVisitEvent(visitEvent, visit);

    visitEvent.setParameter("customer", customerId.toString());

    VisitEventJpa parent = findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEvent.setParent(parent);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }

  /**
   * Same shape as the add-customer event, with REMOVE_CUSTOMER as its name.
   */
  public VisitEventJpa createVisitEventForRemoveCustomer(EventTime eventTime, VisitJpa visit,
      SessionJpa session, Long customerId, ServicePointJpa servicePoint, WorkProfileJpa workProfile)
      throws QException {
    String eventName = VisitEventType.REMOVE_CUSTOMER.name();
    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    visitEvent.setParameter("customer", customerId.toString());
    addServiceInfoToVisitEvent(visitEvent, visit);

    VisitEventJpa parent = findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEvent.setParent(parent);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }

  /**
   * Records a START_WRAPUP with service point and current service details; no parent is set.
   */
  public VisitEventJpa createVisitEventForStartWrapup(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, WorkProfileJpa workProfile)
      throws QException {
    String eventName = VisitEventType.START_WRAPUP.name();
    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    addServicePointInfoToVisitEvent(visitEvent, servicePoint);
    addServiceInfoToVisitEvent(visitEvent, visit);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }



  /**
   * Records an ADD_MARK. "visitService" holds the current service event's id, so the matching
   * removal can later refer to the same service.
   */
  public VisitEventJpa createVisitEventForAddMark(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, MarkJpa mark, WorkProfileJpa workProfile)
      throws QException {
    String eventName = VisitEventType.ADD_MARK.name();
    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    visitEvent.setParameter("markId", mark.getId());
    visitEvent.setParameter("markOriginId", mark.getOrigId());
    visitEvent.setParameter("markName", mark.getName());
    visitEvent.setParameter("markTypeId", mark.getMarkType().getId());
    visitEvent.setParameter("markTypeOriginId", mark.getMarkType().getOrigId());
    visitEvent.setParameter("markTypeName", mark.getMarkType().getName());
    visitEvent.setParameter("visitService",
        visit.getCurrentServiceId());
    addServiceInfoToVisitEvent(visitEvent, visit);

    addUserInfoToVisitEvent(visitEvent, session);

    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);

    // Touch the visit events so that the collection gets loaded
    visit.getVisitEvents().size();

    return visitEvent;
  }

  /**
   * Records a REMOVE_MARK that takes its transaction ids, service details and "visitService" from
   * the ADD_MARK event rather than from the visit's current service, and links that event as its
   * parent.
   */
  public VisitEventJpa createVisitEventForRemoveMark(EventTime eventTime, VisitJpa visit,
      SessionJpa session, ServicePointJpa servicePoint, MarkJpa mark, VisitEventJpa addMarkEvent,
      WorkProfileJpa workProfile) throws QException {
    String eventName = VisitEventType.REMOVE_MARK.name();
    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    visitEvent.setParameter("markId", mark.getId());
    visitEvent.setParameter("markOriginId", mark.getOrigId());
    visitEvent.setParameter("markName", mark.getName());
    visitEvent.setParameter("markTypeId", mark.getMarkType().getId());
    visitEvent.setParameter("markTypeOriginId", mark.getMarkType().getOrigId());
    visitEvent.setParameter("markTypeName", mark.getMarkType().getName());
    visitEvent.setParameter("visitService", (Number) addMarkEvent.getParameter("visitService"));
    visitEvent.setParent(addMarkEvent);
    visitEvent.setVisitTransactionId(addMarkEvent.getVisitTransactionId());
    visitEvent.setDeliveredServiceTransactionId(addMarkEvent.getDeliveredServiceTransactionId());
    visitEvent.setServiceTransactionId(addMarkEvent.getServiceTransactionId());

    addServiceInfoFromEvent(visitEvent, addMarkEvent);

    addUserInfoToVisitEvent(visitEvent, session);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);

    return visitEvent;
  }

  /**
   * Creates one event per origin id in serviceOrigIdList, in list order. The first is VISIT_CREATE
   * and the others ADD_SERVICE. After them come ADD_CUSTOMER events for the visit's customer list.
   * The first service event becomes the visit's current service, and the rest are recorded as
   * unserved.
   */
  public List<VisitEventJpa> createVisitEventsForVisitCreate(EventTime eventTime, VisitJpa visitJpa,
      SessionJpa session, ServicePointJpa servicePoint, EntryPointJpa entryPoint,
      Map<Integer, ServiceJpa> servicesMap, List<Integer> serviceOrigIdList,
      QueueElementJpa queueElementJpa, Integer delay, boolean walkDirect,
      WorkProfileJpa workProfile) throws QException {
    String eventName = VisitEventType.VISIT_CREATE.name();

    List<VisitEventJpa> result = new ArrayList<VisitEventJpa>();
    VisitEventJpa firstEvent = null;

    // Each service gets consecutive ids starting at the visit's current transaction id. Example:
    // start 500 and three services give 500, 501 and 502, each used as both visit and service
    // transaction id.
    Long transactionId = visitJpa.getCurrentVisitTransactionId();

    Long deliveredServiceTransactionId = visitJpa.getCurrentDeliveredServiceTransactionId();

    for (Integer serviceOrigId : serviceOrigIdList) {

      String unitName = null;
      Long unitId = null;

      VisitEventJpa visitEvent = null;
      // Without a service point, the entry point must be given. That path also skips the work
      // profile, because the six-argument createVisitEvent does not take one.
      if (servicePoint == null) {
        unitName = entryPoint.getName();
        unitId = entryPoint.getId();
        visitEvent =
            createVisitEvent(eventTime, UnitType.ENTRY_POINT, visitJpa, eventName, unitId, session);

        visitEvent.setParameter("entryPointLogicId", entryPoint.getLogicId());
        visitEvent.setParameter("entryPointName", unitName);
        visitEvent.setParameter("entryPointProfileUnitName", entryPoint.getProfileUnitName());
      } else {
        unitName = servicePoint.getName();
        visitEvent =
            createVisitEvent(eventTime, visitJpa, eventName, session, servicePoint, null, workProfile);
        addServicePointInfoToVisitEvent(visitEvent, servicePoint);
        addSyntheticServicePointEntryPointInformation(visitEvent, entryPoint);
      }

      // The delivered service transaction id is passed only in the first iteration.
      visitEvent.setTransactionIds(transactionId, transactionId, deliveredServiceTransactionId);
      transactionId = Long.valueOf(transactionId.longValue() + 1L);

      // Only the first service event carries the delivered service transaction id.
      deliveredServiceTransactionId = null;

      // Stored on every event, false included; a true value also overrides the entry point values
      // with the walk-direct ones.
      visitEvent.setParameter("walkDirect", Boolean.valueOf(walkDirect));

      if (walkDirect) {
        addSyntheticWalkDirectEntryPointInformation(visitEvent);
      }

      // Every origin id in the list must be a key of servicesMap, since a missing one gives null
      // and the service copy fails on it.
      ServiceJpa serviceJpa = servicesMap.get(serviceOrigId);

      addServiceInfoToVisitEvent(visitEvent, serviceJpa);

      // Only the target side is set, because the new visit enters this queue element.
      Queues queues = new Queues(null, queueElementJpa);
      visitEvent.setParameter("ticket", visitEvent.getVisit().getTicketId());
      visitEvent.setParameter("appointmentId", visitEvent.getVisit().getAppointmentId());
      visitEvent.setParameter("appointmentStartTime", visitEvent.getVisit().getAppointmentStartTime());
      visitEvent.setParameter("unitName", unitName);
      visitEvent.setParameter("queueId", queueElementJpa.getQueue().getId());
      visitEvent.setParameter("queueLogicId", queues.getToQueueTemplate().getOrigId());
      visitEvent.setParameter("queueName", queues.getToQueueTemplate().getName());
      visitEvent.setParameter("queueType", queues.getToQueueTemplate().getQueueType().name());
      visitEvent.setParameter("queueServiceLevel", queues.getToQueueTemplate().getServiceLevel());

      // Customer values are copied only when the visit has a "customers" parameter; "customerIds"
      // is then copied without its own check.
      if (visitJpa.getParameter("customers") != null) {
        visitEvent.setParameter("customers", (String) visitJpa.getParameter("customers"));
        visitEvent.setParameter("customerIds", (String) visitJpa.getParameter("customerIds"));
      }

      // A null or non-positive delay adds no parameter.
      if (delay != null && delay.intValue() > 0) {
        visitEvent.setParameter("delay", delay);
      }

      transferVisitUtil.populateToParameters(visitEvent, queues, null);
      // Stored before getId() is read below, since the visit's current and unserved service ids
      // are these event ids.
      visitEventDao.create(visitEvent);

      result.add(visitEvent);

      // Example: origin ids [4, 9] make the VISIT_CREATE event for 4 the current service and the
      // ADD_SERVICE event for 9 unserved.
      if (firstEvent == null) {
        firstEvent = visitEvent;

        visitJpa.setCurrentServiceId(visitEvent.getId());
        visitJpa.setCurrentServiceExtName(serviceJpa.getExternalName());
      } else {
        visitJpa.addUnservedServiceId(visitEvent.getId());
      }

      visitJpa.addVisitEvent(visitEvent);

      // Every event after the first is named ADD_SERVICE.
      eventName = VisitEventType.ADD_SERVICE.name();
    }// End loop services

    // Customer events run after the loop, because createVisitEventForAddCustomer needs the current
    // service id set above for its parent.
    List<Long> customerIds = visitJpa.getCustomerIdList();

    // A null customer list ends with only the service events; an empty list adds nothing either.
    if (customerIds == null)
      return result;

    for (Long customerId : customerIds) {
      VisitEventJpa customerEvent =
          createVisitEventForAddCustomer(eventTime, visitJpa, session, customerId, servicePoint,
              entryPoint, workProfile);
      result.add(customerEvent);

    }

    return result;
  }

  /**
   * Overrides any real or synthetic entry point values with fixed walk-direct ones.
   */
  private void addSyntheticWalkDirectEntryPointInformation(VisitEventJpa event) {
    event.setParameter("entryPointLogicId", QPConstants.WALK_DIRECT_ENTRY_POINT_SYNTHETIC_ORIGIN_ID);
    event.setParameter("entryPointName", "Walk direct");
    event.setParameter("entryPointProfileUnitName", "Walk direct");
  }

  /**
   * Records a VISIT_ENTER_QUEUE for the target element. The service point and staff transaction
   * ids set by createVisitEvent are cleared.
   */
  public VisitEventJpa createVisitEnterQueueEvent(EventTime eventTime, VisitJpa visit,
      ServicePointJpa servicePoint, SessionJpa session, WorkProfileJpa workProfile,
      QueueElementJpa targetQueueElement) throws QException {

    String eventName = VisitEventType.VISIT_ENTER_QUEUE.toString();

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    addServiceInfoToVisitEvent(visitEvent, visit);

    visitEvent.setServicePointTransactionId(null);
    visitEvent.setStaffTransactionId(null);

    transferVisitUtil.populateToParameters(visitEvent, new Queues(null, targetQueueElement), null);

    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }

  /**
   * Records a VISIT_START_SERVICE for the service event named by nextServiceId, which also becomes
   * the parent. That id must match one of the visit's events, because a null lookup result is
   * dereferenced. Queue details are added for aggregations.
   */
  public VisitEventJpa createVisitStartServiceEvent(EventTime eventTime, VisitJpa visit,
      ServicePointJpa servicePoint, SessionJpa session, WorkProfileJpa workProfile,
      Long nextServiceId, QueueManager queueManager) throws QException {

    String eventName = VisitEventType.VISIT_START_SERVICE.toString();
    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, workProfile);

    // Uses the next service rather than the current one; getVisitEventById applies no type check
    // here.
    VisitEventJpa visitEventForService = getVisitEventById(visit, nextServiceId);
    addServiceInfoFromEvent(visitEvent, visitEventForService);

    addQueueInfoToStartServiceEventForAggregations(visit, queueManager, visitEvent,
        session.getTimeZone());

    visitEvent.setParent(visitEventForService);

    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }

  /**
   * Asks the queue manager which queue the visit's branch and service origin id map to, and writes
   * it under "toQueue" keys. The service origin id must already be on the event, so service info
   * has to be copied first.
   */
  private void addQueueInfoToStartServiceEventForAggregations(VisitJpa visit,
      QueueManager queueManager, VisitEventJpa visitEvent, String timeZone) throws QException {
    QueueInfo queueInfo =
        queueManager.getQueueIdAccordingToSegmentation(visit.getBranchId(),
            (Integer) visitEvent.getParameter("serviceOrigId"), timeZone, null);

    visitEvent.setParameter("toQueueName", queueInfo.getName());
    visitEvent.setParameter("toQueueType", queueInfo.getQueueType());
    visitEvent.setParameter("toQueueLogicId", queueInfo.getId());

    // A null service level leaves "toQueueServiceLevel" out.
    if (queueInfo.getServiceLevel() != null) {
      visitEvent.setParameter("toQueueServiceLevel",
          Integer.valueOf(transformServiceLevelToSeconds(queueInfo)));
    }
  }

  /**
   * Multiplies by 60; for example, a service level of 5 becomes 300.
   */
  private int transformServiceLevelToSeconds(QueueInfo queueInfo) {
    return queueInfo.getServiceLevel().intValue() * 60;
  }

  /**
   * Reset variant of the start service event. It has no session, so no user info, unit type or
   * mobile URLs are added, and a null time zone is passed to the queue lookup. The current service
   * event supplies the service details and the parent.
   */
  public VisitEventJpa createVisitEventForStartServiceByReset(EventTime eventTime, VisitJpa visit,
      EndType endType, QueueManager queueManager) throws QException {

    String eventName = VisitEventType.VISIT_START_SERVICE.toString();

    VisitEventJpa visitEvent = new VisitEventJpa(eventTime, eventName, visit, visit.getBranchId());
    visitEvent.setTransactionIds(visit);

    Long currentServiceId = visit.getCurrentServiceId();
    VisitEventJpa serviceVisitEvent = getVisitEventById(visit, currentServiceId);
    addServiceInfoFromEvent(visitEvent, serviceVisitEvent);
    visitEvent.setParent(serviceVisitEvent);
    addEndTypeToEvent(visitEvent, endType);

    addQueueInfoToStartServiceEventForAggregations(visit, queueManager, visitEvent, null);

    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);
    return visitEvent;
  }


  /**
   * Returns the first SET_OUTCOME found for the parent, or null when the DAO gives null or an
   * empty list.
   */
  protected VisitEventJpa findOutcomeVisitEvent(Long parentId) throws QException {

    List<VisitEventJpa> visitEventOutcomeList =
        visitEventDao.findByParent(parentId, VisitEventType.SET_OUTCOME.name());

    if (visitEventOutcomeList != null && visitEventOutcomeList.size() > 0) {
      return visitEventOutcomeList.get(0);
    }
    return null;
  }

  /**
   * A null service point adds nothing, including no service point transaction id. The logic id is
   * derived from the unit id by CommonUtil.
   */
  protected void addServicePointInfoToVisitEvent(VisitEventJpa visitEvent,
      ServicePointJpa servicePoint) {
    if (servicePoint != null) {
      visitEvent.setParameter("servicePointId", servicePoint.getId());
      visitEvent.setParameter("servicePointLogicId",
          Integer.valueOf(CommonUtil.getUnitLogicId(servicePoint.getId())));
      visitEvent.setParameter("servicePointName", servicePoint.getName());
      visitEvent.setParameter("servicePointProfileUnitName", servicePoint.getProfileUnitName());
      visitEvent.setServicePointTransactionId(servicePoint.getTransactionId());
    }
  }

  /**
   * Same derivation as for service points; a null entry point adds nothing.
   */
  protected void addEntryPointInfo(VisitEventJpa visitEvent, EntryPointJpa entryPoint) {
    if (entryPoint != null) {
      visitEvent.setParameter("entryPointId", entryPoint.getId());
      visitEvent
          .setParameter("entryPointLogicId", Integer.valueOf(CommonUtil.getUnitLogicId(entryPoint.getId())));
      visitEvent.setParameter("entryPointName", entryPoint.getName());
      visitEvent.setParameter("entryPointProfileUnitName", entryPoint.getProfileUnitName());
    }
  }

  public VisitEventJpa updateVisitEvent(VisitEventJpa visitEvent) throws QException {
    return visitEventDao.update(visitEvent);
  }

  /**
   * Creates a generic visit event carrying the given event name and parameters. The branch id is
   * set explicitly.
   */
  public VisitEventJpa createVisitEventGeneric(EventTime eventTime, VisitJpa visit,
      SessionJpa session, String eventName, Integer branchId, ServicePointJpa servicePoint,
      EntryPointJpa entryPoint, WorkProfileJpa workProfile, Map<String, String> parameters)
      throws QException {

    // The stored event name is always VISIT_GENERIC; the caller's name is kept in the
    // "genericVisitEvent" parameter.
    String genericName = VisitEventType.VISIT_GENERIC.name();

    VisitEventJpa genericEvent =
        createVisitEvent(eventTime, visit, genericName, session, servicePoint, entryPoint, workProfile);

    // Replaces whatever branch id the event had with the one given.
    genericEvent.setBranchId(branchId);
    genericEvent.setParameter("genericVisitEvent", eventName);

    // Caller parameters are written after the standard ones, so equal keys such as user values are
    // overwritten by the caller's strings.
    if (parameters != null) {
      for (String key : parameters.keySet()) {
        genericEvent.setParameter(key, parameters.get(key));
      }
    }
    // Visits without a current service get no service details instead of failing.
    if (visit.getCurrentServiceId() != null) {
      addServiceInfoToVisitEvent(genericEvent, visit);
    }

    // The event is stored only for a visit that is persisted, but it is appended to the visit
    // either way.
    if (visit.isVisitPersisted()) {
      log.debug("Visit {} exists on JIQL, persisting generic event {}.", visit.getId(), eventName);
      visitEventDao.create(genericEvent);
    } else {
      log.debug("Visit {} doesn't exist on JIQL. It has maybe been ended.", visit.getId());
    }
    visit.addVisitEvent(genericEvent);
    log.debug("Added generic visit event {} to visit {}.", eventName, visit.getId());

    return genericEvent;
  }

  private void removeParameterFromVisitEvent(VisitEventJpa visitEvent,
      String nameOfParameterToRemove) {
    visitEvent.getParameters().remove(nameOfParameterToRemove);
  }

  /**
   * Records a REMOVE_DELIVERED_SERVICE carrying all three transaction ids of the delivered service
   * event it undoes; no work profile is passed.
   */
  public VisitEventJpa createVisitEventForRemoveDeliveredService(EventTime eventTime, VisitJpa visit,
      DeliveredServiceJpa deliveredService, SessionJpa session, ServicePointJpa servicePoint,
      VisitEventJpa deliveredServiceEvent) throws QException {

    String eventName = VisitEventType.REMOVE_DELIVERED_SERVICE.name();

    VisitEventJpa visitEvent =
        createVisitEvent(eventTime, visit, eventName, session, servicePoint, null, null);

    visitEvent.setTransactionIds(deliveredServiceEvent.getVisitTransactionId(),
        deliveredServiceEvent.getServiceTransactionId(),
        deliveredServiceEvent.getDeliveredServiceTransactionId());
    addDeliveredServiceInfoToVisitEvent(visitEvent, deliveredService);

    VisitEventJpa visitEventForService =
        findVisitEventForService(visit, visit.getCurrentServiceId());
    visitEvent.setParent(visitEventForService);

    addServiceInfoToVisitEvent(visitEvent, visit);
    visitEventDao.create(visitEvent);
    visit.addVisitEvent(visitEvent);

    return visitEvent;
  }

  /**
   * The user name is written under three keys. First and last names come from session parameters,
   * and the staff transaction id comes from the session.
   */
  private void addUserInfoToVisitEvent(VisitEventJpa visitEvent, SessionJpa session) {
    visitEvent.setParameter("loggedInUserName", session.getUserName());
    visitEvent.setParameter("userName", session.getUserName());
    visitEvent.setParameter("user", session.getUserName());
    visitEvent.setParameter("userId", session.getUserId());
    visitEvent.setParameter("firstName", (String) session.getParameter("firstName"));
    visitEvent.setParameter("lastName", (String) session.getParameter("lastName"));

    visitEvent.setStaffTransactionId(session.getStaffTransactionId());
  }

  /**
   * A null work profile leaves any earlier work profile values untouched.
   */
  private void addWorkProfileInfoToVisitEvent(VisitEventJpa visitEvent, WorkProfileJpa workProfile) {
    if (workProfile != null) {
      visitEvent.setParameter("workProfile", workProfile.getId());
      visitEvent.setParameter("workProfileOrigId", workProfile.getOrigId());
      visitEvent.setParameter("workProfileName", workProfile.getName());
    }
  }
}
