/*
 * Collects the JMS destination names used to look up regular queues, dead-letter queues, bridges
 * and the internal connection factory, each as a plain string. Dead-letter names are defined only
 * for some statistics and auditing queues, and they do not all follow one naming pattern, so
 * callers should use these constants rather than build names from the regular ones.
 */
package com.raltarel.qp.constants;

/**
 * Common field values for JMS.
 */
public class JmsQueueConstants {

    // Regular Queue Names
    public static final String CENTRAL_AGENT_EVENT_QUEUE_NAME = "centralAgentEventQueue";
    public static final String CENTRAL_JOURNEY_EVENT_QUEUE_NAME = "centralJourneyEventQueue";
    public static final String AGENT_DEVICE_EVENT_QUEUE_NAME = "agentDeviceEventQueue";
    public static final String AGENT_VISIT_EVENT_QUEUE_NAME = "agentVisitEventQueue";
    public static final String AGENT_AUDITING_EVENT_QUEUE_NAME = "agentAuditingEventQueue";
    /**
     * These five queue names carry the stat prefix; the first four have dead-letter counterparts
     * below, the kettle job queue has none in this class.
     */
    public static final String STAT_CENTRAL_JOURNEY_EVENT_QUEUE_NAME = "statCentralJourneyEventQueue";
    public static final String STAT_AGENT_EVENT_QUEUE_NAME = "statAgentEventQueue";
    public static final String STAT_DEVICE_EVENT_QUEUE_NAME = "statDeviceEventQueue";
    public static final String STAT_VISIT_EVENT_QUEUE_NAME = "statVisitEventQueue";
    public static final String STAT_KETTLE_JOB_QUEUE_NAME = "statKettleJobQueue";
    public static final String AUDITING_CENTRAL_EVENT_QUEUE_NAME = "centralAuditingEventQueue";

    // Dead Letter Queue Names
    public static final String DEAD_LETTER_STAT_CENTRAL_JOURNEY_EVENT_QUEUE_NAME = "statCentralJourneyEventDeadLetterQueue";
    public static final String DEAD_LETTER_STAT_AGENT_EVENT_QUEUE_NAME = "statAgentEventDeadLetterQueue";
    public static final String DEAD_LETTER_STAT_DEVICE_EVENT_QUEUE_NAME = "statDeviceEventDeadLetterQueue";
    public static final String DEAD_LETTER_STAT_VISIT_EVENT_QUEUE_NAME = "statVisitEventDeadLetterQueue";
    /**
     * This name orders its words as auditingCentral, while the regular
     * AUDITING_CENTRAL_EVENT_QUEUE_NAME uses centralAuditing.
     */
    public static final String DEAD_LETTER_AUDITING_CENTRAL_EVENT_QUEUE_NAME = "auditingCentralEventDeadLetterQueue";

    // Bridge Names
    public static final String CENTRAL_AGENT_EVENT_BRIDGE_NAME = "centralAgentEventBridge";
    public static final String CENTRAL_JOURNEY_EVENT_BRIDGE_NAME = "centralJourneyEventBridge";

    // JMS Connection Factory Name
    public static final String JMS_CONNECTION_FACTORY_NAME = "QPInternalQueueConnectionFactory";
}
