/*
 * Receives messages from the queue/qpStatQueue JMS queue and passes each QPEvent payload to the
 * injected stat manager's handleEvent. Payloads of any other type are skipped. Checked exceptions
 * are logged by message only, so onMessage returns normally for them.
 */
package com.raltarel.qp.core.stat;

import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.exception.QException;

import java.io.IOException;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") }, mappedName = "queue/qpStatQueue")
public class StatManagerMDB implements MessageListener {

	private StatManager statManager;

	private static final Logger log = LoggerFactory.getLogger(StatManagerMDB.class);

	@Override
	public void onMessage(Message message) {

		// The cast is unchecked, so messages on this queue are expected to be ObjectMessages; any
		// other type throws ClassCastException, which none of the catch blocks below handles.
		ObjectMessage objectMessage = (ObjectMessage) message;
		try {
			if (objectMessage.getObject() instanceof QPEvent){
				handleStatEvent((QPEvent) objectMessage.getObject());			
			}
			
		} catch (JMSException e) {
			log.error(e.getMessage());
			
		} catch (QException e) {
			log.error(e.getMessage());
			
		} catch (IOException e) {
			log.error(e.getMessage());
		}
	}

	private void handleStatEvent(QPEvent statEvent) throws JMSException, QException, IOException {
		statManager.handleEvent(statEvent);
	}

	@EJB
	public void setStatClient(StatManager statManager) {
		this.statManager = statManager;
	}

}
