package com.raltarel.qp.core.event.jms;

/**
 * List of possible destinations for JMS messages
 *
 */
public enum MessageDestination {
	/**
	 * InternalAndPublicTopicJMSMessageSender accepts only INTERNAL and PUBLIC; any other value
	 * raises E3510 there.
	 */
	PUBLIC, STAT, CENTRAL_AGENT_EVENT, CENTRAL_JOURNEY_EVENT, INTERNAL
}
