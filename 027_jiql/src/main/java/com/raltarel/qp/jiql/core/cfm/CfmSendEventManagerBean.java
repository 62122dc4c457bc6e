/*
 * Sends the events held in a CfmResult to a device manager, an event listener and the
 * management-information (MI) subscriber registry, and passes a filtered set on to agent-journey
 * statistics. sendEvents first tags every event with the names of all events in the same result,
 * then routes each event by its "origEventType" parameter to a staff, service point, visit or
 * public handler. Each handler sends copies of the event, not the event itself. Device manager
 * failures are logged and swallowed, but an event listener failure is rethrown unchecked and stops
 * the remaining events. The statistics path merges events rebuilt from stored visit events with
 * the result's non-visit events.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.stat.event.AgentJourneyEventManagerBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation to send CFM events after execution of commands
 */
public class CfmSendEventManagerBean implements CfmSendEventManager {
  /**
   * Instance logger; every debug helper checks isDebugEnabled first, so parameter strings are only
   * built when debug logging is on.
   */
  private final Logger log = LoggerFactory.getLogger(CfmSendEventManagerBean.class);
  /**
   * All four collaborators below are injected through setters and must be set before any send
   * method runs, since none is null-checked.
   */
  private ConnectionManager connectionManager;
  private DeviceManager deviceManager;
  private EventListener eventListener;
  private AgentJourneyEventManagerBean agentJourneyEventManagerBean;

  public void setConnectionManager(ConnectionManager connectionManager) {
    this.connectionManager = connectionManager;
  }

  public void setDeviceManager(DeviceManager deviceManager) {
    this.deviceManager = deviceManager;
  }
  public void setEventListener(EventListener eventListener) {
    this.eventListener = eventListener;
  }
  public void setAgentJourneyEventManagerBean(AgentJourneyEventManagerBean agentJourneyEventManagerBean) {
    this.agentJourneyEventManagerBean = agentJourneyEventManagerBean;
  }

  @Override
  public void sendEvents(Integer branchId, CfmResult cfmResult) {
    // Order matters: the events are delivered, including MI, before the statistics events are
    // built from the same result.
    sendEvents(cfmResult, true);
    sendStatEvents(branchId, cfmResult);
  }

  @Override
  public void sendEventsNoMIOrStat(CfmResult cfmResult) {
    // Routes the events to the device manager and the listener only; the MI copies and the
    // statistics call are both skipped.
    sendEvents(cfmResult, false);
  }

  protected void sendEvents(CfmResult cfmResult, boolean sendToManagementInformation) {

    // A null result does nothing, and so does a result whose event list is empty.
    if (cfmResult != null && anyEventsToSend(cfmResult.getEvents())) {
      // The names are collected before any sending so that each event carries the full sibling
      // list, including its own name. Example: events [A, B] both get ["A", "B"]. The same list
      // instance is shared by all events.
      ArrayList<String> eventNames = new ArrayList<String>();
      for (QPEvent event : cfmResult.getEvents()) {
        eventNames.add(event.getEventName());
      }
      // Send events
      for (QPEvent event : cfmResult.getEvents()) {
        event.setParameter("eventSiblings", eventNames);
        Serializable eventType = event.getParameter("origEventType");
        // An event without a String origEventType, or with a value matching none of the four
        // simple class names, is skipped, though it has already received eventSiblings.
        if (eventType != null && eventType instanceof String) {
          if (eventType.equals(VisitEventJpa.class.getSimpleName())) {
            sendEventForVisitEvent(event, sendToManagementInformation);
          } else if (eventType.equals(StaffEventJpa.class.getSimpleName())) {
            sendEventForStaffEvent(event, sendToManagementInformation);
          } else if (eventType.equals(ServicePointEventJpa.class.getSimpleName())) {
            sendEventForServicePointEvent(event, sendToManagementInformation);
          } else if (eventType.equals(QPEvent.class.getSimpleName())) {
            logDebugForQPEvent(event);
            sendPublicEvent(event, sendToManagementInformation);
          }
        }
      }
    }
  }

  @Override
  public void sendStatEvents(Integer branchId, CfmResult cfmResult) {
    if (cfmResult != null) {
      // Example: two stat visits, one with three visit events and one with null visit events, plus
      // result events [visit, staff, service point] give 3 + 0 + 2 = 5 events, in that order.
      List<QPEvent> eventsToSendToStat = new ArrayList<>();

      List<QPEvent> endedVisitEvents = getVisitEvents(cfmResult);
      eventsToSendToStat.addAll(endedVisitEvents);

      List<QPEvent> staffAndServicePointEvents = getStaffAndServicePointEvents(cfmResult);
      eventsToSendToStat.addAll(staffAndServicePointEvents);

      // The journey manager is only called when at least one event was gathered.
      if (anyEventsToSend(eventsToSendToStat)) {
        agentJourneyEventManagerBean.sendJourneyStatEventsIfStatIsEnabled(eventsToSendToStat);
      }
    }
  }

  private List<QPEvent> getVisitEvents(CfmResult cfmResult) {
    List<QPEvent> qpEvents = new ArrayList<>();

    // Each VisitJpa's stored visit events are transformed back into QPEvents. A null visit
    // contributes nothing.
    for (VisitJpa visitToSendToStat : cfmResult.getVisitsToSendToStat()) {
      List<QPEvent> endedVisitEvents = getEndedVisitEvents(visitToSendToStat);

      qpEvents.addAll(endedVisitEvents);
    }
    return qpEvents;
  }

  private List<QPEvent> getEndedVisitEvents(VisitJpa visitToSendToStat) {
    List<QPEvent> qpEvents = new ArrayList<>();
    if (visitToSendToStat != null) {
      List<QPEvent> endedVisitEvents = getQpEvents(visitToSendToStat);

      // A visit without visit events yields no events
      if (endedVisitEvents != null) {
        qpEvents.addAll(endedVisitEvents);
      }
    }
    return qpEvents;
  }

  private List<QPEvent> getQpEvents(VisitJpa visit) {
    // A new transformer is created for each visit.
    EventTransformationUtil eventTransformationUtil = new EventTransformationUtil();
    List<VisitEventJpa> visitEvents = visit.getVisitEvents();
    List<QPEvent> qpEvents = null;
    if(visitEvents!=null){
      qpEvents = eventTransformationUtil.transformFromVisitEvents(visitEvents);
    }
    
    return qpEvents;
  }

  private List<QPEvent> getStaffAndServicePointEvents(CfmResult cfmResult) {
    // Despite the delegate's name, this keeps only the result events for which isVisitEvent() is
    // false.
    List<QPEvent> cfmResultEvents = cfmResult.getEvents();

    return getVisitEvents(cfmResultEvents);
  }

  private List<QPEvent> getVisitEvents(List<QPEvent> events) {
    List<QPEvent> eventsToSendToStat = new ArrayList<>();

    for (QPEvent event : events) {
      if (!event.isVisitEvent()) {
        eventsToSendToStat.add(event);
      }
    }
    return eventsToSendToStat;
  }

  private boolean anyEventsToSend(List<QPEvent> eventsToSendToStat) {
    return !eventsToSendToStat.isEmpty();
  }

  /**
   * Send events for staff events.
   *
   * @param qpEvent the staff event to send
   */
  void sendEventForStaffEvent(QPEvent qpEvent, boolean sendToManagementInformation) {
    logDebugForQPEventForUser(qpEvent);
    // An absent "sendEvent" parameter counts as true. A present value must be a Boolean, or the
    // cast throws. The listener and MI steps further down run whatever this flag says.
    if ((qpEvent.getParameter("sendEvent") == null) || ((Boolean) qpEvent.getParameter("sendEvent"))) {
      try {
        // Staff events only reach the device manager when they carry a unit id.
        if (qpEvent.getUnitId() != null) {
          deviceManager.handleEvent(new QPEvent(qpEvent));
        }
      } catch (Exception e) {
        log.error("Failed to send user event to device manager. Message " + e.getMessage(), QException.getQPStackTrace(e));
      }
    }
    try {
      eventListener.handleEvent(new QPEvent(qpEvent));
    } catch (QException e) {
      // Only the message is kept; the original QException and its stack trace are dropped, and the
      // MI event for this event is not sent.
      throw new QRuntimeException(e.getMessage());
    }
    if (sendToManagementInformation) {
      sendManagementInformationEvent(qpEvent);
    }
  }

  void sendManagementInformationEvent(Event qpEvent) {
    // A copy is retyped as MI so the caller's event keeps its own type.
    QPEvent miEvent = new QPEvent(qpEvent);
    miEvent.setEventType(EventType.MI);
    connectionManager.getEventListenerRegistryBean().notifySubscriber(miEvent);
  }

  /**
   * Send events for service point events.
   *
   * @param qpEvent the service point event to send
   */
  void sendEventForServicePointEvent(QPEvent qpEvent, boolean sendToManagementInformation) {
    logDebugForQPEventForServicePoint(qpEvent);
    // Send to device manager
    if ((qpEvent.getParameter("sendEvent") == null) || ((Boolean) qpEvent.getParameter("sendEvent"))) {
      try {
        deviceManager.handleEvent(new QPEvent(qpEvent));
      } catch (Exception e) {
        log.error("Failed to send user event to device manager. Message " + e.getMessage(), QException.getQPStackTrace(e));
      }
    }
    try {
      eventListener.handleEvent(new QPEvent(qpEvent));
    } catch (QException e) {
      throw new QRuntimeException(e.getMessage());
    }
    if (sendToManagementInformation) {
      sendManagementInformationEvent(qpEvent);
    }
  }

  /**
   * Events for visit.
   *
   * @param qpEvent the visit event to send
   */
  void sendEventForVisitEvent(QPEvent qpEvent, boolean sendToManagementInformation) {
    logDebugForQPEventWithVisit(qpEvent);
    // Send to device manager
    try {
      // Visit events always go to the device manager. The sendEvent flag is not consulted here,
      // and failures are only logged.
      deviceManager.handleEvent(new QPEvent(qpEvent));
    } catch (Exception e) {
      log.error("Failed to send visit event to device manager. Message " + e.getMessage(), QException.getQPStackTrace(e));
    }
    sendPublicEvent(qpEvent, sendToManagementInformation);
  }

  void sendPublicEvent(QPEvent qpEvent, boolean sendToManagementInformation) {
    // An absent "publicEvent" parameter counts as true. When it is false, neither the MI copy nor
    // the listener copy is sent.
    if ((qpEvent.getParameter("publicEvent") == null) || ((Boolean) qpEvent.getParameter("publicEvent"))) {
      // The MI copy goes out before the listener copy. If the listener then throws, MI has already
      // been notified.
      if (sendToManagementInformation) {
        sendManagementInformationEvent(qpEvent);
      }
      try {
        eventListener.handleEvent(new QPEvent(qpEvent));
      } catch (QException e) {
        throw new QRuntimeException(e.getMessage());
      }
    }
  }


  @Override
  public void sendWorkProfileChangedEvent(QPEvent staffEvent) throws QException {
    if (log.isDebugEnabled()) {
      log.debug("Sedning a CFM visit no-show with event name {} and unitid {}", staffEvent.getEventName(),
          staffEvent.getUnitId());
    }
    if (staffEvent.getUnitId() != null) {
      // The event object itself, not a copy, is passed to the listener, and only when it has a
      // unit id. A QException propagates to the caller.
      eventListener.handleEvent(staffEvent);
    }

    // The MI copy is sent even when there is no unit id.
    sendManagementInformationEvent(staffEvent);
  }

  private void logDebugForQPEventForUser(QPEvent qpEvent) {
    if (log.isDebugEnabled()) {
      String parameters = getParametersAsString(qpEvent.getParameters());

      Object[] params = new Object[] { qpEvent.getEventName(), qpEvent.getParameter("branchId"), qpEvent.getUnitId(), parameters };
      log.debug("EVENT {}, branch {}, unitId {}, Parameters: {}", params);
    }
  }

  private void logDebugForQPEvent(QPEvent qpEvent) {
    if (log.isDebugEnabled()) {
      String parameters = getParametersAsString(qpEvent.getParameters());

      Object[] params = new Object[] { qpEvent.getEventName(), qpEvent.getUnitId(), parameters };
      log.debug("EVENT {}, unitId {}, Parameters: {}", params);
    }
  }

  private void logDebugForQPEvent(QPEvent qpEvent, Integer branchId, ServicePointJpa servicePoint) {
    if (log.isDebugEnabled()) {
      String parameters = getParametersAsString(qpEvent.getParameters());

      Object[] params =
          new Object[] { qpEvent.getEventName(), branchId, servicePoint.getName(), qpEvent.getUnitId(), parameters };
      log.debug("EVENT {}, branch {}, servicePoint {}, unitId {}, Parameters: {}", params);
    }
  }

  private void logDebugForQPEventForServicePoint(QPEvent qpEvent) {
    if (log.isDebugEnabled()) {
      String parameters = getParametersAsString(qpEvent.getParameters());

      Object[] params = new Object[] { qpEvent.getEventName(), qpEvent.getParameter("branchId"),
          qpEvent.getParameter("servicePointName"), qpEvent.getUnitId(), parameters };
      log.debug("EVENT {}, branch {}, servicePoint {}, unitId {}, Parameters: {}", params);
    }
  }

  private void logDebugForQPEventWithVisit(QPEvent qpEvent) {
    if (log.isDebugEnabled()) {
      String parameters = getParametersAsString(qpEvent.getParameters());

      Object[] params = new Object[] { qpEvent.getEventName(), qpEvent.getParameter("branchId"), qpEvent.getParameter("ticket"),
          qpEvent.getUnitId(), parameters };
      log.debug("EVENT {}, branch {}, ticketId {}, unitId {}, Parameters: {}", params);
    }
  }

  private String getParametersAsString(final Map<String, Serializable> parameters) {
    StringBuilder parametersAsString = new StringBuilder();
    if (parameters != null) {
      for (String key : parameters.keySet()) {
        // Each entry is rendered as "key : value | ", keeping the trailing separator. For example
        // {a=1, b=2} gives "a : 1 | b : 2 | ", in map iteration order. A null map gives an empty
        // string.
        parametersAsString.append(key).append(" : ").append(parameters.get(key)).append(" | ");
      }
    }
    return parametersAsString.toString();
  }
}
