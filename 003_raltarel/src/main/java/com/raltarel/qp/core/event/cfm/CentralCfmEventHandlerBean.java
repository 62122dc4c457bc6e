/*
 * Stateless bean that forwards events to the public JMS topic through the injected MessageSender.
 */
package com.raltarel.qp.core.event.cfm;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CentralCfmEventHandlerBean implements CentralCfmEventHandler {

	private static final Logger log = LoggerFactory.getLogger(CentralCfmEventHandlerBean.class);

	@EJB
	MessageSender messageSender;

	@Override
	public void handleEvent(Event event) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("ENTER - handleEvent: " + event.getEventName() + " of type " + event.getEventType());
		}

		// Only events of type PUBLIC are forwarded, using the two-argument send. Every other type
		// is logged at warn level and dropped without an exception. A null event type throws
		// NullPointerException at this switch.
		switch (event.getEventType()) {
		case PUBLIC:
			messageSender.sendObjectMessage(MessageDestination.PUBLIC, event);
			break;
		default:
			if (log.isWarnEnabled()) {
				log.warn("Could not handle event : " + event.getEventName() + " of type " + event.getEventType()
						+ ". This class only handles CFM events.");
			}
			break;
		}
	}
}
