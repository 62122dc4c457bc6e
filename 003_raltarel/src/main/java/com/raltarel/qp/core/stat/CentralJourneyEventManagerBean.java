/*
 * Serializes appointment stat events to JSON and sends them to the central journey event
 * destination under the "appointmentEvent" label, but only while centralSystemManager reports stat
 * as enabled.
 */
package com.raltarel.qp.core.stat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.stat.event.journey.AppointmentEvent;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class CentralJourneyEventManagerBean {
	
	@EJB private MessageSender messageSender;
	
	@EJB private CentralSystemManager centralSystemManager;
	
	private ObjectMapper mapper = new ObjectMapper();
	
	public void sendAppointmentEventIfStatIsEnabled(AppointmentEvent event) throws QException {
		// When stat is disabled, the event is dropped without being serialized.
		if (centralSystemManager.isStatEnabled()) {
			String json = getJson(event);
			messageSender.sendStatEventMessage(MessageDestination.CENTRAL_JOURNEY_EVENT, json, "appointmentEvent");
		}
	}
	
	/**
	 * Serialization failures become QException E3505 without the Jackson message attached.
	 */
	protected <T> String getJson( T pojoToConvert) throws QException {
		try {
			return mapper.writeValueAsString(pojoToConvert);
		} catch (JsonProcessingException e) {
			throw new QException(QExceptionCode.E3505);
		}
	}
	
	
}
