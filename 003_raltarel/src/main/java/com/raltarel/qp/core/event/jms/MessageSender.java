package com.raltarel.qp.core.event.jms;

import com.raltarel.qp.exception.QException;

import java.io.Serializable;

import javax.ejb.Local;

/**
 * Sends messages on the internal and public topics. Implementations should send each message in a separate JMS transaction.
 */

@Local
public interface MessageSender {
	
	/**
	 * Sends the objectMessage on the specified destination. Maps to a call to
	 * {@link #sendObjectMessage(MessageDestination, Serializable, boolean)} with generateMessageId=true.
	 * 
	 * @param destination
	 *            the target topic
	 * @param messagePayload
	 *            the message to put on the topic
	 * @throws QException
	 *             if anything goes wrong
	 */
	public void sendObjectMessage(MessageDestination destination, Serializable messagePayload) throws QException;

	/**
	 * Sends the objectMessage on the specified destination topic.
	 * 
	 * @param destination
	 *            the target topic
	 * @param messagePayload
	 *            the message to put on the topic
	 * @param generateMessageId
	 *            if true an ID will be created for the message and added to the message
	 * 
	 * @throws QException
	 *             if anything goes wrong
	 */
	public void sendObjectMessage(MessageDestination destination, Serializable messagePayload, boolean generateMessageId) throws QException;

	/**
	 * Sends a message for the statistic queue.
	 * 
	 * @param destination
	 *            the destination queue.
	 * @param payload
	 *            the string that will be put as a message on the queue
	 * @param qpEventType
	 *            the type of the event
	 * @throws QException
	 *             if the message could not be sent
	 */
	public void sendStatEventMessage(MessageDestination destination, String payload, String qpEventType) throws QException;

	/**
	 * This method allows other components in the QM system to create events for the internal stat queue.
	 * 
	 * @param messagePayload
	 *            an object which implements the {@link Serializable} interface
	 * @throws QException
	 *             if the message could not be sent
	 */
	public void sendInternalStatEventMessage(Serializable messagePayload) throws QException;	

}
