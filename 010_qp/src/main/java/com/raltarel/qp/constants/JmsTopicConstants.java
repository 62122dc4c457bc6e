package com.raltarel.qp.constants;

/**
 * Common field values for JMS.
 */
public class JmsTopicConstants {

    // Topic for internal events
    public static final String INTERNAL_EVENTS_TOPIC_NAME = "qpEventTopic";
    // Topic for public events
    public static final String PUBLIC_EVENTS_TOPIC_NAME = "qpPublicEventTopic";

    // Topic for non-persistent custom events
    public static final String NON_PERSISTENT_CUSTOM_EVENTS_TOPIC_NAME = "nonPersistentCustomEvents";
}
