package com.raltarel.qp.constants;

/**
 * JMS Queue names
 */
public class JmsQueueConstants
{
  //ActiveMQ queues where to send events from Agent to Central
  public static final String CENTRAL_AGENT_EVENT_QUEUE_NAME = "centralAgentEventQueue";
  /**
   * Senders and listeners must name the same queue string, or messages land in a queue nobody
   * consumes.
   */
  public static final String CENTRAL_JOURNEY_EVENT_QUEUE_NAME = "centralJourneyEventQueue";

  //ActiveMQ queues where to send events from Central to Agent
  public static final String AGENT_DEVICE_EVENT_QUEUE_NAME = "agentDeviceEventQueue";
  public static final String AGENT_VISIT_EVENT_QUEUE_NAME = "agentVisitEventQueue";
  public static final String AGENT_AUDITING_EVENT_QUEUE_NAME = "agentAuditingEventQueue";

  //ActiveMQ queue to which events are sent to upload to central stat from agent
  public static final String STAT_CENTRAL_JOURNEY_EVENT_QUEUE_NAME = "statCentralJourneyEventQueue";
  public static final String STAT_AGENT_EVENT_QUEUE_NAME = "statAgentEventQueue";

  //ActiveMQ queue for upload device and visit events to stat
  public static final String STAT_DEVICE_EVENT_QUEUE_NAME = "statDeviceEventQueue";
  public static final String STAT_VISIT_EVENT_QUEUE_NAME = "statVisitEventQueue";

  //ActiveMQ queue for running kettle job
  public static final String STAT_KETTLE_JOB_QUEUE_NAME = "statKettleJobQueue";

  //ActiveMQ queue for auditing events
  public static final String AUDITING_CENTRAL_EVENT_QUEUE_NAME = "centralAuditingEventQueue";

  //ActiveMQ queues for failed stat journey, agent, device and visit events
  public static final String DEAD_LETTER_STAT_CENTRAL_JOURNEY_EVENT_QUEUE_NAME = "statCentralJourneyEventDeadLetterQueue";
  /**
   * These four pair one-to-one with the stat journey, agent, device and visit queues; the kettle
   * job queue has no dead-letter queue here.
   */
  public static final String DEAD_LETTER_STAT_AGENT_EVENT_QUEUE_NAME = "statAgentEventDeadLetterQueue";
  public static final String DEAD_LETTER_STAT_DEVICE_EVENT_QUEUE_NAME = "statDeviceEventDeadLetterQueue";
  public static final String DEAD_LETTER_STAT_VISIT_EVENT_QUEUE_NAME = "statVisitEventDeadLetterQueue";

  //ActiveMQ queue for failed auditing central events
  public static final String DEAD_LETTER_AUDITING_CENTRAL_EVENT_QUEUE_NAME = "auditingCentralEventDeadLetterQueue";
  //ActiveMQ bridge names

  public static final String CENTRAL_AGENT_EVENT_BRIDGE_NAME = "centralAgentEventBridge";
  /**
   * Bridge names repeat the two agent-to-central queue names, with Bridge in place of Queue.
   */
  public static final String CENTRAL_JOURNEY_EVENT_BRIDGE_NAME = "centralJourneyEventBridge";

  /**
   * This is a connection factory name, not a queue.
   */
  public static final String JMS_CONNECTION_FACTORY_NAME = "QPStatConnectionFactory";
}
