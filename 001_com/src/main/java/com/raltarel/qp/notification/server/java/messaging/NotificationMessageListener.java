/*
 * Accepts only JMS ObjectMessages whose payload is an Event. It serializes the Event to JSON with
 * Jackson, reparses it as a Jettison JSONObject, and hands it to the shared EventHandler. Any
 * other message is logged and dropped, and checked exceptions never escape onMessage.
 */
package com.raltarel.qp.notification.server.java.messaging;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.notification.integration.EventHandler;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * Message listener for the Notification module. Received event messages are translated to json and passed on to
 * the event handler.
 */
@Component("listener")
public class NotificationMessageListener implements MessageListener {
	/**
	 * Static, so one handler serves every listener instance.
	 */
	private static EventHandler eventHandler = new EventHandler();
	private static final Logger log = LoggerFactory.getLogger(NotificationMessageListener.class);
	
	private static final String JSON_PARAMETERS_KEY = "parameters";
	private static final String JSON_EVENT_KEY = "eventName";
	
	/**
	 * Is called every time a message is received by the Notification module.
	 */
	@Override
	public void onMessage(Message message) {
		try {
			JSONObject jsonEvent = getEvent(message);
			// getEvent returns null for a non-object message or a non-Event payload, so this early
			// return keeps toString from running on null.
			if(jsonEvent == null){
				log.info("Empty json event received!");
				return;
			}
			log.debug("Recieved JMS message : " + jsonEvent.toString());	
			// The three key strings tell the handler which JSON properties hold the parameters,
			// the event name and the event time.
			eventHandler.handleEvent(jsonEvent,JSON_PARAMETERS_KEY, JSON_EVENT_KEY, "eventTime");
		} catch (JSONException jsonException) {
			log.info("Unable to process received message", jsonException);
		} catch (JMSException jmsException) {
			log.info("Unable to process received message", jmsException);
		} catch (IOException ioException) {
			log.info("Unable to process received message", ioException);
		}
	}

	private JSONObject getEvent(Message message) throws JSONException, JMSException, IOException{
		JSONObject jsonEvent = null;
		if (message instanceof ObjectMessage) {
			Object payload = ((ObjectMessage) message).getObject();
			if (payload instanceof Event) {
				Event event = (Event) payload;
				ObjectMapper mapper = new ObjectMapper();
				// The round trip through a string turns the Event's bean properties into keys the
				// JSONObject can be read by.
				String eventJsonString = mapper.writeValueAsString(event);
				jsonEvent = new JSONObject(eventJsonString);
				return jsonEvent;
			} else {
				log.info("Received message payload not an event. Payload class: {}", payload.getClass());
			}
		} else {
			log.info("Received message not of expected type. Message type: {}", message.getClass());
		}
		return null;
	}
}
