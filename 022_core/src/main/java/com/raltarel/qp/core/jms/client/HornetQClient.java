package com.raltarel.qp.core.jms.client;

import com.raltarel.qp.exception.QException;

import java.util.Map;

import org.hornetq.api.core.HornetQException;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.core.client.ClientMessage;
import org.hornetq.api.core.client.ClientProducer;
import org.hornetq.api.core.client.ClientSession;
import org.hornetq.api.core.client.ClientSessionFactory;
import org.hornetq.api.core.client.ServerLocator;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HornetQClient {
	
	private static final Logger log = LoggerFactory.getLogger(HornetQClient.class);
	private ServerLocator serverLocator;

	/**
	 * Creates a client that connects to the in-VM HornetQ server.
	 */
	public HornetQClient()  {
		// The fully qualified name is needed because this class shares its simple name with the
		// HornetQ factory class. The in-VM connector only reaches a server running in the same
		// JVM.
		this.serverLocator = org.hornetq.api.core.client.HornetQClient.createServerLocatorWithoutHA(new TransportConfiguration(InVMConnectorFactory.class.getName()));
	}
	
	/**
	 * Method to send simple messages
	 * @param msg	The properties to send, each as a string property of the message.
	 * @param queueName The name of the queue where to send the message.
	 * @throws QException
	 */
	public void addMessageToQueue(Map<String, String> msg, String queueName) throws QException {
		ClientSessionFactory sessionFactory = null;
		ClientSession session = null;
		try {
			// A new factory and session are opened for every call and are never reused.
			sessionFactory = serverLocator.createSessionFactory();
			session = sessionFactory.createSession();
			ClientProducer producer = session.createProducer(queueName);
			// true marks the message durable.
			ClientMessage message = session.createMessage(true);
			// An empty map sends a message with no properties.
			for(String key : msg.keySet()){
				message.putStringProperty(key, msg.get(key));
			}
			producer.send(message);
		} catch(HornetQException e) {
			log.warn("JMS error sending event" + e.getMessage());
			throw new QException(e);
		} catch(Exception e) {
			throw new QException(e);
		} finally {
			// Runs on success and on failure. A null argument means creation failed before that
			// object existed.
			closeSession(sessionFactory, session);
		}
	}
	

	/**
	 * Method to close the previously opened session and sessionFactory
	 * @param sessionFactory The session factory previously opened
	 * @param session The session previously opened
	 */
	private void closeSession(ClientSessionFactory sessionFactory,
			ClientSession session) {
		try {
			if (session != null)
				session.close();
			if (sessionFactory != null)
				sessionFactory.close();
		} catch (Exception ex) {
			// errors while closing are ignored
		}
	}
}
