/*
 * Turns one JSON event into a typed event object and starts a background thread that sends SMS or
 * email notifications for it. handleEvent reads the parameter object and the event name under
 * caller-supplied keys, picks a branch by event name, copies recognised keys into the event, and
 * hands it to a handle method. For visit events, the handle methods check a Settings switch per
 * branch and queue and then call a launch method. Launch methods get services from the SMS and
 * email factories and start the thread. Custom alert events drive an SLA state machine whose
 * enabled/sent state is written back as global variables.
 */
package com.raltarel.qp.notification.integration;

import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.notification.client.connectors.rest.EntryPointClient;
import com.raltarel.qp.notification.integration.sms.ApplicationLogicArrivalThread;
import com.raltarel.qp.notification.integration.sms.ApplicationLogicCustomEventThread;
import com.raltarel.qp.notification.integration.sms.ApplicationLogicTicketCallThread;
import com.raltarel.qp.notification.integration.sms.ApplicationLogicTicketEndThread;
import com.raltarel.qp.notification.integration.sms.ApplicationLogicTicketPrintThread;
import com.raltarel.qp.notification.integration.sms.ApplicationLogicTicketReminderThread;
import com.raltarel.qp.notification.integration.sms.ArrivalEvent;
import com.raltarel.qp.notification.integration.sms.CustomEmailThread;
import com.raltarel.qp.notification.integration.sms.CustomEvent;
import com.raltarel.qp.notification.integration.sms.CustomSmsThread;
import com.raltarel.qp.notification.integration.sms.EmailService;
import com.raltarel.qp.notification.integration.sms.EmailServiceFactory;
import com.raltarel.qp.notification.integration.sms.SmsService;
import com.raltarel.qp.notification.integration.sms.SmsServiceFactory;
import com.raltarel.qp.notification.integration.sms.TicketCallEvent;
import com.raltarel.qp.notification.integration.sms.TicketCreateEvent;
import com.raltarel.qp.notification.integration.sms.TicketEndEvent;
import com.raltarel.qp.notification.integration.sms.TicketReminderEvent;
import com.raltarel.qp.notification.integration.sms.dataholder.DataLoader;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.SlaAlertJson;
import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.raltarel.qp.notification.integration.sms.util.SplicerPojo;
import com.raltarel.qp.notification.server.connectors.rest.pojo.CustomEmailEvent;
import com.raltarel.qp.notification.server.connectors.rest.pojo.CustomSmsEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHandler {
	/**
	 * Event names compared case-insensitively in handleEvent.
	 */
	public static final String VISIT_CALL_ALERT = "VISIT_CALL_ALERT";
	public static final String VISIT_CREATE_ALERT = "VISIT_CREATE_ALERT";
	public static final String VISIT_END_ALERT = "VISIT_END_ALERT";
	public static final String VISIT_REMIND_ALERT = "VISIT_REMIND_ALERT";
	public static final String ARRIVAL_ALERT = "ARRIVAL_ALERT";
	/**
	 * Substring used as the fallback test for custom events; it is matched case-sensitively with
	 * contains.
	 */
	public static final String ALERT = "ALERT";
	
	
	
	/**
	 * Alert types in a custom SLA alert: one compares a waiting-customer count, the other a wait
	 * time.
	 */
	public static final String WAIT_CUST_ALERT = "WAIT_CUST_ALERT";
	public static final String WAIT_TIME_ALERT = "WAIT_TIME_ALERT";
	
	/**
	 * State value of an armed SLA alert, compared case-insensitively with the alert's enabled key;
	 * SENT marks one that has fired.
	 */
	public static final String ENABLED = "ENABLED";
	public static final String ENABLED_KEY = "enabled";
	/**
	 * Keys read from each SLA alert JSON in launchCustomEventThread; a missing key throws
	 * JSONException there.
	 */
	public static final String TYPE = "type";
	public static final String NOTIFICATION = "notification";
	public static final String SLA = "sla";
	public static final String RESET = "reset";
	public static final String INDEX = "index";	
	
	
	
	/**
	 * Values of an alert's notification key, compared case-sensitively with equals.
	 */
	public static final String EMAIL = "EMAIL";
	public static final String SMS = "SMS";
	public static final String SENT = "SENT";
	
	
	/**
	 * Global variable names are this prefix plus branch id, an underscore and the alert index,
	 * e.g. notificationSlaAlert_12_3 for branch 12, index 3.
	 */
	public static final String NOTIFICATION_SLA_ALERT_PREFIX = "notificationSlaAlert_";
	public static final String JSON_PARAMETERS_KEY_NAME = "paramKey";
	public static final String JSON_EVENT_KEY_NAME = "eventKey";
	private Logger log = LoggerFactory.getLogger(EventHandler.class);

	/**
	 * Throws JSONException when the parameter object, event name or time is missing, or when a
	 * recognised key holds a value of the wrong type. A non-numeric queueId throws
	 * NumberFormatException, which is not caught here. The exact-name tests must stay ahead of the
	 * contains(ALERT) test, because every named alert also contains "ALERT" and would otherwise go
	 * to the custom path. A name that contains neither a known name nor "ALERT" is dropped without
	 * logging.
	 */
	public void handleEvent(JSONObject jsonEvent, String paramKey,
			String eventKey, String timeKey) throws JSONException {
		JSONObject jsonParams = jsonEvent.getJSONObject(paramKey);
		String eventName = jsonEvent.getString(eventKey);

		// One splicer holds the whole parameter object as text and is shared by every visit and
		// arrival handler; the custom path builds its own splicer for each queue.
		Splicer splicer = new SplicerPojo();
		splicer.setSourceText(jsonParams.toString());

		if (eventName.equalsIgnoreCase(VISIT_CALL_ALERT)) {
			TicketCallEvent event = new TicketCallEvent();
			event.setEventName(eventName);

			event.setEventTime(jsonEvent.getString(timeKey));
			// Keys match regardless of case, but each value is read under the exact literal
			// spelling, so a key like "QueueId" passes the test and then getString("queueId")
			// throws. Keys not listed are ignored.
			Iterator<?> it = jsonParams.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (key.equalsIgnoreCase("servicePointName")) {
					event.setServicePointName(jsonParams
							.getString("servicePointName"));
				} else if (key.equalsIgnoreCase("queueId")) {

					// The queue id arrives as a long number in text and is integer-divided by
					// 100000000000, keeping only the leading digits: "312345678901" gives 3.
					// Values below the divisor give 0.
					Long longQueueId = new Long(jsonParams
							.getString("queueId"));
					Long divide = new Long("100000000000");
					Long queueId = longQueueId / divide;
					event.setQueueId(queueId.intValue());
				} else if (key.equalsIgnoreCase("ticket")) {
					event.setTicketNumber(jsonParams.getString("ticket"));
				} else if (key.equalsIgnoreCase("service")) {
					event.setServiceId(jsonParams
							.getInt("service"));
				} else if (key.equalsIgnoreCase("servicePointId")) {
					// The long servicePointId and the int servicePoint are stored separately; the
					// call handler uses the int one as the workstation id.
					event.setServicePointIdLong(jsonParams
							.getLong("servicePointId"));
				} else if (key.equalsIgnoreCase("servicePoint")) {
					event.setServicePointId(jsonParams
							.getInt("servicePoint"));
				} else if (key.equalsIgnoreCase("queueName")) {
					event.setQueueName(jsonParams.getString("queueName"));
				} else if (key.equalsIgnoreCase("serviceOrigId")) {
					event.setServiceOrigId(jsonParams
							.getInt("serviceOrigId"));
				} else if (key.equalsIgnoreCase("serviceExtName")) {
					event.setExternalServiceName(jsonParams
							.getString("serviceExtName"));
				} else if (key.equalsIgnoreCase("branchId")) {
					event.setBranchId(jsonParams.getInt("branchId"));
				} else if (key.equalsIgnoreCase("visitId")) {
					event.setVisitId(jsonParams.getInt("visitId"));
				} else if (key.equalsIgnoreCase("phoneNumber")) {
					event.setPhoneNumber(jsonParams.getString("phoneNumber"));
				}
			}
			handleTicketCallEvent(splicer, event);
		} else if (eventName.equalsIgnoreCase(VISIT_CREATE_ALERT)) {
			// Same copying as the call branch, but with entry-point fields instead of
			// service-point fields, plus email and queue service level.
			TicketCreateEvent event = new TicketCreateEvent();
			event.setEventName(eventName);

			event.setEventTime(jsonEvent.getString(timeKey));
			Iterator<String> it = jsonParams.keys();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equalsIgnoreCase("entryPointName")) {
					event.setEntryPointName(jsonParams
							.getString("entryPointName"));
				} else if (key.equalsIgnoreCase("queueId")) {

					Long longQueueId = new Long(jsonParams
							.getString("queueId"));
					Long divide = new Long("100000000000");
					Long queueId = longQueueId / divide;
					event.setQueueId(queueId.intValue());
				} else if (key.equalsIgnoreCase("ticket")) {
					event.setTicketNumber(jsonParams.getString("ticket"));
				} else if (key.equalsIgnoreCase("service")) {
					event.setServiceId(jsonParams
							.getInt("service"));
				} else if (key.equalsIgnoreCase("entryPointId")) {
					event.setEntryPointIdLong(jsonParams
							.getLong("entryPointId"));
				} else if (key.equalsIgnoreCase("entryPoint")) {
					event.setEntryPointId(jsonParams
							.getInt("entryPoint"));
				} else if (key.equalsIgnoreCase("queueName")) {
					event.setQueueName(jsonParams.getString("queueName"));
				} else if (key.equalsIgnoreCase("serviceOrigId")) {
					event.setServiceOrigId(jsonParams
							.getInt("serviceOrigId"));
				} else if (key.equalsIgnoreCase("serviceExtName")) {
					event.setExternalServiceName(jsonParams
							.getString("serviceExtName"));
				} else if (key.equalsIgnoreCase("branchId")) {
					event.setBranchId(jsonParams.getInt("branchId"));
				} else if (key.equalsIgnoreCase("visitId")) {
					event.setVisitId(jsonParams.getInt("visitId"));
				} else if (key.equalsIgnoreCase("phoneNumber")) {
					event.setPhoneNumber(jsonParams.getString("phoneNumber"));
				} else if (key.equalsIgnoreCase("email")) {
					event.setEmail(jsonParams.getString("email"));
				} else if (key.equalsIgnoreCase("queueServiceLevel")) {
					event.setServiceLevel(jsonParams
							.getInt("queueServiceLevel"));
				}
			}
			handleTicketCreateEvent(splicer, event);
		} else if (eventName.equalsIgnoreCase(VISIT_END_ALERT)) {
			// Same fields as the create branch except queueServiceLevel.
			TicketEndEvent event = new TicketEndEvent();
			event.setEventName(eventName);

			event.setEventTime(jsonEvent.getString(timeKey));
			Iterator<String> it = jsonParams.keys();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equalsIgnoreCase("entryPointName")) {
					event.setEntryPointName(jsonParams
							.getString("entryPointName"));
				} else if (key.equalsIgnoreCase("queueId")) {

					Long longQueueId = new Long(jsonParams
							.getString("queueId"));
					Long divide = new Long("100000000000");
					Long queueId = longQueueId / divide;
					event.setQueueId(queueId.intValue());
				} else if (key.equalsIgnoreCase("ticket")) {
					event.setTicketNumber(jsonParams.getString("ticket"));
				} else if (key.equalsIgnoreCase("service")) {
					event.setServiceId(jsonParams
							.getInt("service"));
				} else if (key.equalsIgnoreCase("entryPointId")) {
					event.setEntryPointIdLong(jsonParams
							.getLong("entryPointId"));
				} else if (key.equalsIgnoreCase("entryPoint")) {
					event.setEntryPointId(jsonParams
							.getInt("entryPoint"));
				} else if (key.equalsIgnoreCase("queueName")) {
					event.setQueueName(jsonParams.getString("queueName"));
				} else if (key.equalsIgnoreCase("serviceOrigId")) {
					event.setServiceOrigId(jsonParams
							.getInt("serviceOrigId"));
				} else if (key.equalsIgnoreCase("serviceExtName")) {
					event.setExternalServiceName(jsonParams
							.getString("serviceExtName"));
				} else if (key.equalsIgnoreCase("branchId")) {
					event.setBranchId(jsonParams.getInt("branchId"));
				} else if (key.equalsIgnoreCase("visitId")) {
					event.setVisitId(jsonParams.getInt("visitId"));
				} else if (key.equalsIgnoreCase("phoneNumber")) {
					event.setPhoneNumber(jsonParams.getString("phoneNumber"));
				} else if (key.equalsIgnoreCase("email")) {
					event.setEmail(jsonParams.getString("email"));
				}
			}
			handleTicketEndEvent(splicer, event);
		} else if (eventName.equalsIgnoreCase(VISIT_REMIND_ALERT)) {
			// Same as the end branch minus email, so the reminder event never carries an email
			// address.
			TicketReminderEvent event = new TicketReminderEvent();
			event.setEventName(eventName);

			event.setEventTime(jsonEvent.getString(timeKey));
			Iterator<String> it = jsonParams.keys();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equalsIgnoreCase("entryPointName")) {
					event.setEntryPointName(jsonParams
							.getString("entryPointName"));
				} else if (key.equalsIgnoreCase("queueId")) {

					Long longQueueId = new Long(jsonParams
							.getString("queueId"));
					Long divide = new Long("100000000000");
					Long queueId = longQueueId / divide;
					event.setQueueId(queueId.intValue());
				} else if (key.equalsIgnoreCase("ticket")) {
					event.setTicketNumber(jsonParams.getString("ticket"));
				} else if (key.equalsIgnoreCase("service")) {
					event.setServiceId(jsonParams
							.getInt("service"));
				} else if (key.equalsIgnoreCase("entryPointId")) {
					event.setEntryPointIdLong(jsonParams
							.getLong("entryPointId"));
				} else if (key.equalsIgnoreCase("entryPoint")) {
					event.setEntryPointId(jsonParams
							.getInt("entryPoint"));
				} else if (key.equalsIgnoreCase("queueName")) {
					event.setQueueName(jsonParams.getString("queueName"));
				} else if (key.equalsIgnoreCase("serviceOrigId")) {
					event.setServiceOrigId(jsonParams
							.getInt("serviceOrigId"));
				} else if (key.equalsIgnoreCase("serviceExtName")) {
					event.setExternalServiceName(jsonParams
							.getString("serviceExtName"));
				} else if (key.equalsIgnoreCase("branchId")) {
					event.setBranchId(jsonParams.getInt("branchId"));
				} else if (key.equalsIgnoreCase("visitId")) {
					event.setVisitId(jsonParams.getInt("visitId"));
				} else if (key.equalsIgnoreCase("phoneNumber")) {
					event.setPhoneNumber(jsonParams.getString("phoneNumber"));
				}
			}
			handleTicketReminderEvent(splicer, event);
		} else if (eventName.equalsIgnoreCase(ARRIVAL_ALERT)) {
			// Arrival events are never gated by Settings.isEnabled; which alerts apply is decided
			// later from the configured arrival alerts.
			ArrivalEvent event = new ArrivalEvent();

			event.setEventName(eventName);
			event.setEventTime(jsonEvent.getString(timeKey));
			Iterator<String> it = jsonParams.keys();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equalsIgnoreCase("appointmentId")) {
					event.setAppointmentId(jsonParams
							.getInt("appointmentId"));

				} else if (key.equalsIgnoreCase("queueId")) {

					Long longQueueId = new Long(jsonParams
							.getString("queueId"));
					Long divide = new Long("100000000000");
					Long queueId = longQueueId / divide;
					event.setQueueId(queueId.intValue());
				} else if (key.equalsIgnoreCase("shortQueueId")) {					
					// shortQueueId is used without division. When both queueId and shortQueueId
					// are present, whichever the iterator yields later overwrites the other.
					Long queueId = new Long(jsonParams
							.getString("shortQueueId"));
					event.setQueueId(queueId.intValue());
				} else if (key.equalsIgnoreCase("ticket")) {
					event.setTicketNumber(jsonParams.getString("ticket"));
				} else if (key.equalsIgnoreCase("service")) {
					event.setServiceId(jsonParams
							.getInt("service"));
				} else if (key.equalsIgnoreCase("entryPointId")) {
					event.setEntryPointIdLong(jsonParams
							.getLong("entryPointId"));
				} else if (key.equalsIgnoreCase("entryPoint")) {
					event.setEntryPointId(jsonParams
							.getInt("entryPoint"));
				} else if (key.equalsIgnoreCase("queueName")) {
					event.setQueueName(jsonParams.getString("queueName"));
				} else if (key.equalsIgnoreCase("serviceOrigId")) {
					event.setServiceOrigId(jsonParams
							.getInt("serviceOrigId"));
				} else if (key.equalsIgnoreCase("serviceExtName")) {
					event.setExternalServiceName(jsonParams
							.getString("serviceExtName"));
				} else if (key.equalsIgnoreCase("transfer")) {

					// transfer is true only when the value's text is exactly lower-case "true";
					// any other text gives false.
					event.setTransfer(jsonParams
							.getString("transfer").equals("true"));
				} else if (key.equalsIgnoreCase("branchId")) {					
					event.setBranchId(jsonParams.getInt("branchId"));
				} else if (key.equalsIgnoreCase("visitId")) {
					event.setVisitId(jsonParams.getInt("visitId"));
				} else if (key.equalsIgnoreCase("parameters")) {
					// parameters and properties both fill the same field, so the later key in
					// iteration order wins.
					event.setParameters(jsonParams.getString("parameters"));
				} else if (key.equalsIgnoreCase("properties")) {
					event.setParameters(jsonParams.getString("properties"));
				}
			}
			// The arrival thread also gets the complete parameter text, not only the copied
			// fields.
			event.setFullEventString(jsonParams.toString());
			handleArrivalEvent(splicer, event);
		} else if (eventName.contains(ALERT)) {
			// Only branchName, branchId and allQueues are copied for a custom event; the time
			// still comes from the outer event object.
			CustomEvent event = new CustomEvent();
			event.setEventName(eventName);
			event.setEventTime(jsonEvent.getString(timeKey));
			Iterator<String> it = jsonParams.keys();
			while (it.hasNext()) {
				String key = it.next();
								
				if (key.equalsIgnoreCase("branchName")) {
					event.setBranchName(jsonParams.getString("branchName"));					
				}else if (key.equalsIgnoreCase("branchId")) {					
					event.setBranchId(jsonParams.getInt("branchId"));
				}else if (key.equalsIgnoreCase("allQueues")) {
					// Takes the text between the first "[" and the next "]", splits it on commas,
					// and maps the integer before the first "|" of each item to the whole item.
					// For example, "[5|a,7|b]" gives {5="5|a", 7="7|b"}. Text with no brackets
					// makes substringBetween return null, and the split then throws
					// NullPointerException. A non-integer id throws NumberFormatException. A
					// repeated id keeps the later item.
					String allQueues = jsonParams.getString("allQueues");
					String value = StringUtils.substringBetween(allQueues, "[", "]");
					String[] split = value.split("\\,");
					   Map<Integer, String> allQueuesWithQId = new HashMap<Integer, String>();
					   for (String string : split) {
						int Qid = Integer.parseInt(string.split("\\|")[0].trim());
						allQueuesWithQId.put(Qid, string);
					}
					   event.setAllQueuesWithQId(allQueuesWithQId);										
				}				
			}
			
			handleCustomEvent(event);
		} 
	}

	/**
	 * customerId is always passed as 1. The print thread starts only when Settings enables
	 * "TCREATE" for this branch and queue. Any exception is logged and not rethrown, so one bad
	 * event does not reach the caller.
	 */
	private void handleTicketCreateEvent(Splicer splicer, TicketCreateEvent event) {
		log.debug("Visit create event received");
		try {
			int branchId = event.getBranchId();
			int queueId = event.getQueueId();
			int workstationId = event.getEntryPointId();
			int serviceId = event.getServiceOrigId();
			int customerId = 1;
			String ticketNumber = event.getTicketNumber();
			String phoneNumber = event.getPhoneNumber();
			String email = event.getEmail();
			int visitId = event.getVisitId();
			String eventName = event.getEventName();
			
			if (Settings.isEnabled("TCREATE", branchId,queueId)) {
				launchTicketPrintThread(splicer, branchId,queueId, workstationId,
						serviceId, customerId, visitId, ticketNumber,
						phoneNumber, email);
			}
		} catch (Exception e) {
			log.error("Unable to parse ticket create event", e);
		}
	}

	/**
	 * Gated by the "TEND" switch for branch and queue; passes both phone number and email to the
	 * launch method.
	 */
	private void handleTicketEndEvent(Splicer splicer, TicketEndEvent event) {
		log.debug("Visit end event received");
		try {
			int branchId = event.getBranchId();
			int queueId = event.getQueueId();
			int workstationId = event.getEntryPointId();
			int serviceId = event.getServiceOrigId();
			int customerId = 1;
			String ticketNumber = event.getTicketNumber();
			String phoneNumber = event.getPhoneNumber();
			String email = event.getEmail();
			int visitId = event.getVisitId();
			if (Settings.isEnabled("TEND", branchId,queueId)) {
				launchTicketEndThread(splicer, branchId, queueId, workstationId,
						serviceId, customerId, visitId, ticketNumber,
						phoneNumber, email);
			}
		} catch (Exception e) {
			log.error("Unable to parse ticket create event", e);
		}
	}

	/**
	 * Gated by "TREMIND"; only the phone number is forwarded, since the reminder thread takes no
	 * email.
	 */
	private void handleTicketReminderEvent(Splicer splicer,	TicketReminderEvent event) {
		log.debug("Visit reminder event received");
		try {
			int branchId = event.getBranchId();
			int queueId = event.getQueueId();
			int workstationId = event.getEntryPointId();
			int serviceId = event.getServiceOrigId();
			int customerId = 1;
			String ticketNumber = event.getTicketNumber();
			String phoneNumber = event.getPhoneNumber();
			int visitId = event.getVisitId();
			if (Settings.isEnabled("TREMIND", branchId,queueId)) {
				launchTicketReminderThread(splicer, branchId, queueId,
						workstationId, serviceId, customerId, visitId,
						ticketNumber, phoneNumber);
			}
		} catch (Exception e) {
			log.error("Unable to parse ticket create event", e);
		}

	}

	/**
	 * Gated by "TCALL"; the workstation id comes from the int servicePoint key, not from the
	 * entry-point fields.
	 */
	private void handleTicketCallEvent(Splicer splicer, TicketCallEvent event) {
		log.debug("Visit call event received");
		try {
			int branchId = event.getBranchId();
			int queueId = event.getQueueId();
			int workstationId = event.getServicePointId();
			int serviceId = event.getServiceOrigId();
			int customerId = 1;
			String ticketNumber = event.getTicketNumber();
			String phoneNumber = event.getPhoneNumber();
			int visitId = event.getVisitId();			
			if (Settings.isEnabled("TCALL", branchId,queueId)) {
				launchTicketCallThread(splicer, branchId, queueId, workstationId,
						serviceId, customerId, visitId, ticketNumber,
						phoneNumber);
			}
		} catch (Exception e) {
			log.error("Unable to parse ticket call event", e);
		}
	}

	/**
	 * Passes the whole alert configuration, keyed by branch id and then queue id, so
	 * launchCustomEventThread can look up this branch's alerts.
	 */
	private void handleCustomEvent(CustomEvent event){
		log.debug("Custom event received");
		
		try {
			int branchId = event.getBranchId();	
			Map<Integer, Map<Integer, List<JSONObject>>> smsAlertsMap = Settings.getSmsAlertsMap();																
			launchCustomEventThread(branchId, event, smsAlertsMap);
		} catch (Exception e) {
			log.error("Unable to parse custom event", e);
		}		
	}
	
	/**
	 * Unlike the visit handlers, this one reads the queue id only to select alerts and starts
	 * threads without a Settings switch.
	 */
	private void handleArrivalEvent(Splicer splicer, ArrivalEvent event) {
		log.debug("Arrival event received");		
		try {
			int branchId = event.getBranchId();			
			int workstationId = event.getEntryPointId();
			int serviceId = event.getServiceOrigId();
			
			int customerId = 1;
			String ticketNumber = event.getTicketNumber();
			int visitId = event.getVisitId();
			int appointmentId = event.getAppointmentId();						
			int queueId = event.getQueueId();   
			boolean transfer = event.getTransfer();
					
			launchArrivalThread(splicer, branchId, workstationId, serviceId, queueId, transfer, customerId, visitId,
					ticketNumber, appointmentId, event);
		} catch (Exception e) {
			log.error("Unable to parse arrival event", e);
		}
	}
	/**
	 * Checks run in order: SMS service, non-blank phone number, phone pattern, non-blank message.
	 * The first failure logs and returns without starting a thread.
	 */
	private void handleCustomSmsEvent(Splicer splicer, CustomSmsEvent event) {
		String phoneNumber = event.getPhoneNumber();
		String messageText = event.getMessage();
		SmsService smsService = SmsServiceFactory.getSmsImplementation();
		if (smsService == null) {
			log.error("Not sending sms. Unable to get SMS Service definition");
			return;
		}
		if (phoneNumber == null || phoneNumber.trim().equals("")) {
			log.error("Not sending sms. Phone number is empty");
			return;
		}
		if (!isValidPhoneNumber(phoneNumber)) {
			log.error("Not sending sms. Phone number is incorrect, should be like (+46987654321 or 46987654321)");
			return;
		}
		if (messageText == null || messageText.trim().equals("")) {
			log.error("Not sending sms. Message is empty");
			return;
		}
		new CustomSmsThread(smsService, splicer, event).start();
	}

	/**
	 * Returns only when both services are missing; if just one is missing, the thread still starts
	 * and receives null for it.
	 */
	private void launchTicketPrintThread(Splicer splicer, int branchId,
			int queueId, int workstationId, int serviceId, int customerId,
			int visitId, String ticketNumber, String phoneNumber, String email) {
		SmsService smsService = SmsServiceFactory.getSmsImplementation();
		EmailService emailService = EmailServiceFactory.getEmailImplementation();
		if(smsService==null&&emailService==null){
			return;
		}
		new ApplicationLogicTicketPrintThread(smsService, splicer, branchId, queueId,
				workstationId, serviceId, customerId, visitId, ticketNumber,
				phoneNumber, email, emailService).start();
	}

	/**
	 * The constructor takes visitId, customerId, serviceId in that order, unlike the other thread
	 * constructors, which take serviceId first.
	 */
	private void launchTicketCallThread(Splicer splicer, int branchId,
			int queueId, int workstationId, int serviceId, int customerId,
			int visitId, String ticketNumber, String phoneNumber) {
		SmsService smsService = SmsServiceFactory.getSmsImplementation();
		if(smsService==null){
			return;
		}
		new ApplicationLogicTicketCallThread(smsService, splicer, branchId, queueId,
				workstationId, visitId, customerId, serviceId, ticketNumber,
				phoneNumber).start();
	}

	/**
	 * Neither service is checked, so the end thread may receive null for either one.
	 */
	private void launchTicketEndThread(Splicer splicer, int branchId,
			int queueId, int workstationId, int serviceId, int customerId,
			int visitId, String ticketNumber, String phoneNumber, String email) {
		SmsService smsService = SmsServiceFactory.getSmsImplementation();
		EmailService emailService = EmailServiceFactory.getEmailImplementation();
		new ApplicationLogicTicketEndThread(smsService, emailService, splicer,
				branchId, queueId, workstationId, serviceId, customerId,
				visitId, ticketNumber, phoneNumber, email).start();
	}

	private void launchTicketReminderThread(Splicer splicer, int branchId,
			int queueId, int workstationId, int serviceId, int customerId,
			int visitId, String ticketNumber, String phoneNumber) {
		SmsService smsService = SmsServiceFactory.getSmsImplementation();
		if(smsService==null){
			return;
		}
		new ApplicationLogicTicketReminderThread(smsService, splicer,
				branchId, queueId, workstationId, serviceId, customerId,
				visitId, ticketNumber, phoneNumber).start();
	}

	/**
	 * Alerts are selected by branch, service, queue, the transfer flag and whether appointmentId
	 * differs from -1. With no matching alerts, nothing is loaded or started.
	 */
	private void launchArrivalThread(Splicer splicer, int branchId, int workstationId,
			int serviceId, int queueId, boolean transfer, int customerId, int visitId, String ticketNumber, int appointmentId,
			ArrivalEvent event) {
		
		JSONArray alerts = Settings.getArrivalAlerts(branchId, serviceId, queueId, transfer, appointmentId!=-1);
		if (alerts == null || alerts.length() == 0) {
			log.debug("Not sending arrival event, no alert found for event ["
					+ branchId + ":" + serviceId + "]");			
			return;
		}

  		         
		// User settings are loaded once per event, before any thread starts, and only when at
		// least one alert exists.
		DataLoader.loadUserSettings(branchId);
		for (int i = 0; i < alerts.length(); i++) {
			try {
				JSONObject alert = alerts.getJSONObject(i);

				if (alert == null) {
					continue;
				}				
					
				// Each alert starts one thread on its own channel; a notification value other than
				// the exact strings EMAIL or SMS is skipped. A missing notification key throws
				// JSONException, which the catch below logs before moving on to the next alert.
				if (alert.getString("notification").equals(EMAIL)) {
					EmailService emailService = EmailServiceFactory.getEmailImplementation();
					if (emailService == null) {
						log.error("Unable to get Email Service definition");
						// Returning here abandons all remaining alerts, including those for the
						// other channel.
						return;
					}
					new ApplicationLogicArrivalThread(emailService, branchId, appointmentId,serviceId, alert,
							splicer, event).start();
				} else if (alert.getString("notification").equals(SMS)) {
					SmsService smsService = SmsServiceFactory.getSmsImplementation();
					if (smsService == null) {
						log.error("Unable to get SMS Service definition");
						return;
					}
					new ApplicationLogicArrivalThread(smsService, branchId, appointmentId, serviceId, alert, splicer, event).start();
				}
			} 
			catch (JSONException e) {
				log.error("Reading the role for this event failed.");				
			}
		}
	}
	
	/**
	 * For each queue in the branch's alert map that also appears in the event's allQueues, each
	 * alert moves between two states. An ENABLED alert fires and becomes SENT once the queue
	 * reaches its sla. A SENT alert becomes ENABLED again once the queue falls to its reset level.
	 * Each state change is published as a global variable. Any JSONException while reading an
	 * alert ends processing of every remaining queue and alert for the branch.
	 */
	private void launchCustomEventThread(int branchId, CustomEvent event, Map<Integer, Map<Integer, List<JSONObject>>> smsAlertsMap){	

		  
		if(!smsAlertsMap.containsKey(branchId)) { 
			log.debug("No alerts for branch with id : " + branchId);
			return;                      
        }		
		
		Map<Integer, List<JSONObject>> alertsForBranch = smsAlertsMap.get(branchId);
		boolean usersLoaded = false;		
		
		try {
			
		for (Map.Entry<Integer, List<JSONObject>> alertQueueEntry : alertsForBranch.entrySet()) {
			int alertInstanceId =0;
			/*
			 * Dont send the notification if Alert is already sent. 
			 * It will send the notification only when an SLA is broken.
			*/
			String logMessage="";
			
			int alertQueueId = alertQueueEntry.getKey();
										
			// Queues the event does not report are skipped, so their alerts keep their current
			// state.
			if(!event.getAllQueuesWithQId().containsKey(alertQueueId)){                                
				continue;
			}						
								
			List<JSONObject> alertsForQueue = alertQueueEntry.getValue();
			
			for (JSONObject alertJson : alertsForQueue) {
				
				String alertType = alertJson.getString(TYPE);
				String enabled = alertJson.getString(ENABLED_KEY);
				String notification = alertJson.getString(NOTIFICATION);
				int sla = alertJson.getInt(SLA);				
				int reset = alertJson.getInt(RESET);
				alertInstanceId = alertJson.getInt(INDEX);						
											
				EventQueue eventQueue = event.getEventQueue(alertQueueId, sla);
				String eventName = event.getEventName();
				
				String details = "Branch Id : " + branchId + ", alert : " + alertInstanceId;
					
				if (enabled.equalsIgnoreCase(ENABLED)) {
					boolean ready = false;
					// The two type checks are independent; an alert whose type matches neither
					// never becomes ready.
					if (alertType.equalsIgnoreCase(WAIT_CUST_ALERT)) {
						int size = eventQueue.getWaitCustomers();
						if (size >= sla) {
							ready = true;
						}
					}
					// sla is in the unit that becomes seconds when multiplied by 60: sla 5 fires
					// at a wait time of 300 or more.
					if (alertType.equalsIgnoreCase(WAIT_TIME_ALERT)) {
						int slaSec = sla * 60;
						int wt = eventQueue.getWaitTime();
						if (wt >= slaSec) {
							ready = true;
						}
					}
					if (ready) {
						/*
						 * Send the Message
						 */
						logMessage = "SLA is broken. Starting to send notification to staff. " + details;
						log.debug(logMessage);
						// Each fired alert gets a new splicer filled with JSON built from that
						// queue's event data, not from the raw event parameters.
						Splicer splicer = new SplicerPojo();
						try {
							Map<String, Object> eventPojoMap = eventQueue.getEventPojoMap();
							String json = event.getJsonString(eventPojoMap);
							splicer.setSourceText(json);							
							// Loads user settings at most once per call, and only when some alert
							// actually fires.
							if (!usersLoaded) {
								DataLoader.loadUserSettings(branchId);
								usersLoaded = true;
							}

							// A notification value that matches neither channel starts no thread,
							// yet the alert is still marked SENT and published below.
							if (notification.equals(EMAIL)) {
								EmailService emailService = EmailServiceFactory.getEmailImplementation();
								if (emailService == null) {
									log.error("Unable to get Email Service definition");
									// Returning here stops processing of all remaining queues and
									// alerts, and this alert is not marked SENT.
									return;
								}
								new ApplicationLogicCustomEventThread(emailService, branchId, alertQueueId, alertJson, splicer, eventName).start();
							} else if (notification.equals(SMS)) {
								SmsService smsService = SmsServiceFactory.getSmsImplementation();
								if (smsService == null) {
									log.error("Unable to get SMS Service definition");
									return;
								}
								new ApplicationLogicCustomEventThread(smsService, branchId, alertQueueId, alertJson, splicer, eventName).start();
							}
							/*
							 * Add the Entry to Global Var
							 */
							alertJson.put(ENABLED_KEY, SENT);
							// The alert JSON is changed in place to SENT and then serialised and
							// stored under the prefixed name. The same alert does not fire again
							// until it is reset.
							String newStatus = SlaAlertJson.jsonToAlert(alertJson);	
							GlobalVariable var = new GlobalVariable();
							String name = NOTIFICATION_SLA_ALERT_PREFIX + branchId + "_" + alertJson.getString(INDEX);
							var.setName(name);
							var.setValue(newStatus);
							EntryPointClient.setGlobalVariable(var);
							
						} catch (IOException e) {
							// An IOException from building the JSON, serialising the alert or
							// setting the variable skips only this alert. If the exception comes
							// after the put, the in-memory alert already reads SENT.
							log.error("Can't parse the SLA Event");
							continue;
						}
					} else {
						/*
						 * not broken the SLA
						 * Log it
						 */
						logMessage = "SLA is not broken for the alert " + details;
						log.debug(logMessage);
					}
				} else if (enabled.equalsIgnoreCase(SENT)) {
					/*
					 * If already sent the message, check for whether it should be set again
					 */
					boolean timeToReset = false;
					// Re-arming needs the count to drop to reset or below, e.g. sla 10 and reset 4
					// fire at 10 customers and re-arm at 4.
					if (alertType.equalsIgnoreCase(WAIT_CUST_ALERT)) {
						int size = eventQueue.getWaitCustomers();
						if (size <= reset) {
							timeToReset = true;
						}
					}
					// The same scaling as the fire check: reset 2 re-arms at a wait time of 120 or
					// less.
					if (alertType.equalsIgnoreCase(WAIT_TIME_ALERT)) {
						int resetSec = reset * 60;
						int wt = eventQueue.getWaitTime();
						if (wt <= resetSec) {
							timeToReset = true;
						}
					}
					if (timeToReset) {
						/*
						 * reset
						 */
						logMessage = "SLA fallen bellow the reset level. Resetting the alert to enable. "+ details ;
						log.debug(logMessage);
						// Writing ENABLED back and publishing it under the same name lets the next
						// event fire this alert again.
						alertJson.put(ENABLED_KEY, ENABLED);
						String newStatus = SlaAlertJson.jsonToAlert(alertJson);	
						GlobalVariable var = new GlobalVariable();
						String name = NOTIFICATION_SLA_ALERT_PREFIX + branchId	+ "_" + alertJson.getString(INDEX);
						var.setName(name);
						var.setValue(newStatus);
						EntryPointClient.setGlobalVariable(var);								

					} else {
						logMessage = "still above the SLA level. " + details;
						log.debug(logMessage);
					}
				}
			}
		}
		} catch (JSONException e) {
			// Caught outside both loops, so one malformed alert ends the whole branch's processing
			// for this event.
			log.error("Reading the role for this event failed.");
		}
	}	
	
	/**
	 * Checks run in order: email service, non-blank recipient, address pattern, non-blank subject.
	 * Each failure logs and returns; any other exception is logged, not rethrown.
	 */
	private void handleCustomEmailEvent(Splicer splicer, CustomEmailEvent event) {
		try {
			EmailService emailService = EmailServiceFactory.getEmailImplementation();
			if (emailService == null) {
				log.error("Not sending email. Unable to get Email Service definition");
				return;
			}
			if (event.getTo() == null || event.getTo().trim().equals("")) {
				log.error("Not sending email. Receiver email is empty");
				return;
			}
			if (!isValidEmailAddress(event.getTo())) {
				log.error("Not sending email. Receiver email is incorrect");
				return;
			}
			if (event.getSubject() == null || event.getSubject().trim().equals("")) {
				log.error("Not sending email. Email subject is empty");
				return;
			}
			new CustomEmailThread(emailService, event).start();
		} catch (Exception e) {
			log.error("Not sending email. Unable to parse custom email event", e);
		}
	}
		
	private static boolean isValidEmailAddress(String emailAddress) {
		String pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	    java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern);
	    java.util.regex.Matcher m = p.matcher(emailAddress);
	    return m.matches();
	}
	
	private static boolean isValidPhoneNumber(String phoneNumber) {
		// The whole string must be an optional "+" followed by exactly 11 digits. "+46987654321"
		// and "46987654321" match; a 10-digit number or one with spaces does not.
		String pattern = "(\\+|)[0-9]{11}";
	    java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern);
	    java.util.regex.Matcher m = p.matcher(phoneNumber);
	    return m.matches();
	}
	
}
