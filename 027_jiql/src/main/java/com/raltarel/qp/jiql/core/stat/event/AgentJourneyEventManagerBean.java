/*
 * Turns a batch of QPEvents into stat messages and hands them to the agent stat queue. Events are
 * copied and grouped by their "branchId" parameter. Each branch's events are sorted by their
 * "origEventType" parameter into visit, service point or staff events. Known fields are pulled out
 * of each event's parameter map, a fixed set of keys is dropped, and what remains travels as free
 * parameters. Each branch yields one StatEventMessage, which is serialized to JSON and queued
 * through AgentStatEventManagerBean; a QException from either step is logged, not rethrown. Both
 * collaborators come from the autowired setters and must be set before events are sent.
 */
package com.raltarel.qp.jiql.core.stat.event;

import com.raltarel.qp.api.event.ServicePointEventType;
import com.raltarel.qp.api.event.StaffEventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.stat.event.StatEventMessage;
import com.raltarel.qp.stat.event.servicepoint.StatServicePointEvent;
import com.raltarel.qp.stat.event.staff.StatStaffEvent;
import com.raltarel.qp.stat.event.visit.StatVisitEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AgentJourneyEventManagerBean {
	private static final Logger log = LoggerFactory.getLogger(AgentJourneyEventManagerBean.class);
	/**
	 * Only getTime reads this.
	 */
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	private AgentStatEventManagerBean agentStatEventManagerBean;
	private SystemManager systemManager;

	/**
	 * When stat is disabled the events are left untouched and nothing is queued.
	 */
	public void sendJourneyStatEventsIfStatIsEnabled(List<QPEvent> events) {
		if (systemManager.isStatEnabled()) {
			sendJourneyStatEvents(events);
		}
	}

	/**
	 * Validate and split events based on their branch. To only be invoked if
	 * stat enabled
	 */
	private void sendJourneyStatEvents(List<QPEvent> events) {
		Map<Integer, List<QPEvent>> qpEventsPerBranch = getQPEventsPerBranch(events);

		// More than one key means the batch spans several branches; each still gets its own
		// message below.
		if (qpEventsPerBranch.keySet().size() > 1) {
			log.debug("Events affecting multiple branches : \"{}\"", qpEventsPerBranch.keySet());
		}
		// The TreeMap yields branch ids in ascending order, so messages go out lowest branch
		// first.
		for (Integer branchId : qpEventsPerBranch.keySet()) {
			sendJourneyStatEvents(branchId, qpEventsPerBranch.get(branchId));
		}
	}

	private Map<Integer, List<QPEvent>> getQPEventsPerBranch(List<QPEvent> events) {
		Map<Integer, List<QPEvent>> eventsPerBranch = new TreeMap<Integer, List<QPEvent>>();
		for (QPEvent event : events) {
			// Each event is wrapped in a new QPEvent built from it, and the create methods later
			// remove parameters from these instances.
			QPEvent eventItem = new QPEvent(event);
			// A branchId stored as anything other than Integer throws ClassCastException here and
			// aborts the whole batch.
			Integer branchId = (Integer) eventItem.getParameter("branchId");
			// Events without a branch are logged and dropped, so they never reach any message.
			if (branchId == null) {
				log.error("Missing branchId parameter in event \"{}\", information about event will be missing in stat",
						eventItem);
				continue;
			}
			if (!eventsPerBranch.containsKey(branchId)) {
				eventsPerBranch.put(branchId, new ArrayList<QPEvent>());
			}
			eventsPerBranch.get(branchId).add(eventItem);
		}
		return eventsPerBranch;
	}

	protected void sendJourneyStatEvents(Integer branchId, List<QPEvent> events) {
		StatEventMessage statEventMessage = new StatEventMessage(branchId);
		for (QPEvent qpEvent : events) {
			// Removing the type here keeps it out of the free parameters sent with the stat event.
			Serializable eventType = qpEvent.getAndRemoveParameter("origEventType");

			// Events without a String type are skipped without logging.
			if (eventType == null || !(eventType instanceof String)) {
				continue;
			}
			// The type is compared with the simple JPA class names, e.g. "VisitEventJpa"; a type
			// matching none of the three is dropped.
			if (isVisitEvent(eventType)) {
				StatVisitEvent statVisitEvent = createStatVisitEvent(qpEvent);
				statEventMessage.addVisitEvent(statVisitEvent);
			} else if (isServicePointEvent(eventType)) {
				StatServicePointEvent statServicePointEvent = createStatServicePointEvent(qpEvent);
				statEventMessage.addServicePointEvent(statServicePointEvent);
			} else if (isStaffEvent(eventType)) {
				StatStaffEvent statStaffEvent = createStatStaffEvent(qpEvent);
				statEventMessage.addStaffEvent(statStaffEvent);
			}
		}
		// Sent even when every event was skipped, in which case the message carries no events.
		sendStatEvents(statEventMessage);
	}

	protected StatServicePointEvent createStatServicePointEvent(QPEvent qpEvent) {
		Map<String, Serializable> parameters = qpEvent.getParameters();
		// Each remove both reads the value and takes it out of the map, so the map passed on below
		// holds only the leftover parameters.
		Long servicePointTransactionId = (Long) parameters.remove("servicePointTransactionId");
		Long staffTransactionId = (Long) parameters.remove("staffTransactionId");
		Integer branchId = (Integer) parameters.remove("branchId");

		Integer numberOfTransactions = null;
		// Only a close event carries its transaction count out as a field; for other names the
		// field stays null and any such parameter stays in the map.
		if (qpEvent.getEventName().equals(ServicePointEventType.SERVICE_POINT_CLOSE.toString())) {
			numberOfTransactions = (Integer) parameters.remove("numberOfTransactions");
		}
		// true also strips "user" from service point events.
		removeUnusedParameters(parameters, true);
		parameters.remove("workProfileOrigId");
		parameters.remove("workProfileName");

		// valueOf throws IllegalArgumentException if the event name is not a ServicePointEventType
		// constant.
		return new StatServicePointEvent(ServicePointEventType.valueOf(qpEvent.getEventName()), qpEvent.getEventTime(),
				parameters, branchId, servicePointTransactionId, staffTransactionId, numberOfTransactions);
	}

	protected StatVisitEvent createStatVisitEvent(QPEvent qpEvent) {
		Map<String, Serializable> parameters = qpEvent.getParameters();
		Long visitId = (Long) parameters.remove("visitId");
		Integer branchId = (Integer) parameters.remove("branchId");
		Long visitTimeStamp = (Long) parameters.remove("visitTimestamp");
		Long visitTransactionId = (Long) parameters.remove("visitTransactionId");
		Long servicePointTransactionId = (Long) parameters.remove("servicePointTransactionId");
		Long staffTransactionId = (Long) parameters.remove("staffTransactionId");
		Integer delayTime = (Integer) parameters.remove("delay");
		Integer appointmentId = (Integer) parameters.remove("appointmentId");
		Long serviceTransactionId = (Long) parameters.remove("serviceTransactionId");
		Long deliveredServiceTransactionId = (Long) parameters
				.remove("deliveredServiceTransactionId");
		Long visitEventOriginId = (Long) parameters.remove("visitEventOriginId");
		Long parentVisitEventOriginId = (Long) parameters.remove("parentVisitEventOriginId");

		// If entry is not present in the parameter map, default to false
		Boolean isAppointmentTransaction = false;
		// Must run before removeUnusedParameters, which deletes this key; a key that is present
		// with a null value would throw NullPointerException on unboxing.
		if (qpEvent.getParameters().containsKey("isAppointmentTransaction")) {
			if ((Boolean) qpEvent.getParameter("isAppointmentTransaction")) {
				isAppointmentTransaction = true;
			}
		}

		// Customer name and customer list are never passed on in visit stat events.
		removeCustomerInformation(parameters);
		// false keeps "user" in the parameters of visit events, unlike service point and staff
		// events.
		removeUnusedParameters(parameters, false);

		// The event name is passed as a plain string here, while the service point and staff
		// builders convert it to an enum.
		return new StatVisitEvent(qpEvent.getEventName(), qpEvent.getEventTime(), visitId, branchId, visitTimeStamp,
				visitTransactionId, servicePointTransactionId, staffTransactionId, parameters, delayTime, appointmentId,
				isAppointmentTransaction, serviceTransactionId, deliveredServiceTransactionId, visitEventOriginId,
				parentVisitEventOriginId);
	}

	private void removeCustomerInformation(Map<String, Serializable> parameters) {
		parameters.remove("customers");
		parameters.remove("customerName");
	}

	protected StatStaffEvent createStatStaffEvent(QPEvent qpEvent) {
		Map<String, Serializable> parameters = qpEvent.getParameters();
		// Evaluated before any removal, so an unknown staff event name throws before the map is
		// changed.
		StaffEventType staffEventType = StaffEventType.valueOf(qpEvent.getEventName());
		Integer branchId = (Integer) parameters.remove("branchId");
		// The service point's logic id, not "servicePointId", becomes the staff event's service
		// point id; "servicePointId" itself is removed later.
		Integer servicePointId = (Integer) parameters.remove("servicePointLogicId");
		String servicePointName = (String) parameters.remove("servicePointName");
		Long staffTransactionId = (Long) parameters.remove("staffTransactionId");
		String sessionOutcomeType = (String) parameters.remove("sessionOutcome");
		String servicePointUnitTypeName = (String) parameters.remove("servicePointProfileUnitName");

		Integer numberOfTransactions = null;
		// As with service point close, only a session end carries its transaction count out as a
		// field.
		if (qpEvent.getEventName().equals(StaffEventType.USER_SESSION_END.toString())) {
			numberOfTransactions = (Integer) parameters.remove("numberOfTransactions");
		}

		removeUnusedParameters(parameters, true);

		return new StatStaffEvent(qpEvent.getEventTime(), parameters, staffEventType, branchId, servicePointId,
				servicePointName, staffTransactionId, numberOfTransactions, sessionOutcomeType,
				servicePointUnitTypeName);
	}

	private boolean isServicePointEvent(Serializable eventType) {
		return eventType.equals(ServicePointEventJpa.class.getSimpleName());
	}

	private boolean isVisitEvent(Serializable eventType) {
		return eventType.equals(VisitEventJpa.class.getSimpleName());
	}

	private boolean isStaffEvent(Serializable eventType) {
		return eventType.equals(StaffEventJpa.class.getSimpleName());
	}

	/**
	 * A QException from serialization or queueing is logged and swallowed; runtime exceptions
	 * still propagate.
	 */
	public void sendStatEvents(StatEventMessage statEventMessage) {
		try {
			String json = getJson(statEventMessage);
			handleVisitEvents(json);
		} catch (QException e) {
			log.error("Error sending stat event", e);
		}
	}

	/**
	 * The JSON becomes the "payload" entry; addMessageToQueue writes each map entry as a string
	 * property on the message.
	 */
	private void handleVisitEvents(String msg) throws QException {
		Map<String, String> content = new HashMap<String, String>();
		content.put("eventType", "journeyEvent");
		content.put("payload", msg);
		agentStatEventManagerBean.addMessageToQueue(content, "agentVisitEventQueue");
	}

	/**
	 * Keys absent from the map are ignored by remove. Anything not listed here and not taken out
	 * earlier stays in the event's free parameters.
	 */
	protected void removeUnusedParameters(Map<String, Serializable> parameters, boolean removeUser) {
		parameters.remove("eventSiblings");
		parameters.remove("loggedInUserName");
		parameters.remove("queueServiceLevel");
		parameters.remove("queueId");
		parameters.remove("queueType");
		parameters.remove("service");
		parameters.remove("unitName");
		parameters.remove("outcome");
		parameters.remove("outcomeCode");
		parameters.remove("appointmentStartTime");
		parameters.remove("walkDirect");
		parameters.remove("type");
		parameters.remove("queueLogicId");
		parameters.remove("queueName");
		parameters.remove("startQueueOrigId");
		parameters.remove("deliveredServiceStatus");
		parameters.remove("customerIds");
		parameters.remove("endByReset");
		parameters.remove("markTypeId");
		parameters.remove("markId");
		parameters.remove("confirmNeeded");
		parameters.remove("servicePointId");
		parameters.remove("entryPointId");
		parameters.remove("waitingTime");
		parameters.remove("totWaitTime");
		parameters.remove("callTime");
		parameters.remove("serviceIntDesc");
		parameters.remove("sendEvent");
		parameters.remove("workProfile");
		parameters.remove("isConfirmed");
		parameters.remove("enterQueueTime");
		parameters.remove("pool");
		parameters.remove("visitService");
		parameters.remove("deliveredServiceId");
		parameters.remove("nextServiceName");
		parameters.remove("nextServiceId");
		parameters.remove("nextQueueId");
		parameters.remove("removeByCustomer");
		parameters.remove("queueIdAfterDelay");
		parameters.remove("queueLogicIdAfterDelay");
		parameters.remove("queueNameAfterDelay");
		parameters.remove("origOperation");
		parameters.remove("publicEvent");
		parameters.remove("isAppointmentTransaction");
		parameters.remove("mobileBaseURL");
		parameters.remove("mobileFullURL");
		parameters.remove("phoneNumber");
		parameters.remove("print");
		parameters.remove("appId");
		parameters.remove("serviceExtName");
		parameters.remove("notes");
		parameters.remove("notificationType");

		if (removeUser) {
			parameters.remove("user");
		}
	}

	protected String getTime() {
		// Reads the server time from TimeUtilV2 and formats it with the same utility.
		DateTime current = timeUtilV2.getServerTimeAsDateTime();
		return timeUtilV2.formatAsString(current);
	}

	protected String getJson(StatEventMessage statEventMessage) throws QException {
		try {
			return JsonUtil.convert(statEventMessage);
		} catch (QRuntimeException e) {
			// Turns the unchecked serialization failure into a checked QException with code E3505,
			// which sendStatEvents catches and logs.
			throw new QException(QExceptionCode.E3505);
		}
	}

	@Autowired
	public void setAgentStatEventManager(AgentStatEventManagerBean agentStatEventManagerBean) {
		this.agentStatEventManagerBean = agentStatEventManagerBean;
	}

	@Autowired
	public void setSystemManager(SystemManager systemManager) {
		this.systemManager = systemManager;
	}
}
