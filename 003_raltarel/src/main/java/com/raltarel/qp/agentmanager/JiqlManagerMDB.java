package com.raltarel.qp.agentmanager;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.agent.JiqlManager;
import com.raltarel.qp.core.domain.jms.JMSInternalDao;
import com.raltarel.qp.core.domain.jms.JMSInternalJpa;
import com.raltarel.qp.exception.QException;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MDB to subscribe to topic. All messages sent to topic will
 * be received in this class
 */
@MessageDriven(mappedName = "topic/qpEventTopic", activationConfig = {
	@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic"),
	@ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge")})
public class JiqlManagerMDB implements MessageListener {

	private final Logger log = LoggerFactory.getLogger(JiqlManagerMDB.class.getName());
	@EJB
	JiqlManager jiqlManager;

	@EJB
	private JMSInternalDao jmsInternalDao;

	/**
	 * When a message is received in the MDB, evaluate it and call the appropriate method
	 * for the event in the jiql manager
	 * @param message topic message
	 */
	@Override
	public void onMessage(Message message) {
		try {
			// Messages that are not ObjectMessages, and payloads that are not Events, are ignored.
			if (message instanceof ObjectMessage) {
				Object object = ((ObjectMessage) message).getObject();
				if (object instanceof Event) {
					try {
						// Runs before the event is handled. Whether or not the record was found,
						// the event is still passed on.
						waitForDbToCommit((Event) object);
						jiqlManager.handleEvent((Event) object);
					} catch (QException e) {
						// The exception is only logged. With auto-acknowledge the message is still
						// acknowledged and not redelivered.
						log.error("Failed to handle event : [{}] : {} ", object, e.getMessage());
					}
				}
			}
		} catch (JMSException jmse) {
			log.error(jmse.getMessage());
		}
	}

	private void waitForDbToCommit(Event event) {
		// The parameter must be a Long or absent. With no id, there is no wait.
		Long id = (Long)event.getParameter("id");
		if(id != null) {
			// At most nine lookups. A QException or a null result causes a sleep of 100 ms times
			// the attempt, adding up to 4.5 s.
			for(int i = 1; i < 10; i++){
				try {
					JMSInternalJpa jmsInternalJpa = (JMSInternalJpa) jmsInternalDao.findById(id);
					if(jmsInternalJpa != null) {
						// The record is deleted once found, so each id is consumed by the first
						// listener that sees it.
						jmsInternalDao.deleteById(id);
						break;
					}
				}catch (QException e){
					log.debug("Lookup failed for id {} : {}", id, e.getMessage());
				}
				try {
					Thread.sleep(100L * i);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
	}
}
