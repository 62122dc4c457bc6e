/*
 * Names JMS queues and the connection factory as string constants. The four stat event queues each
 * have a dead-letter name made by putting "DeadLetter" before "Queue". For example,
 * statAgentEventQueue gives statAgentEventDeadLetterQueue. The first four names, without the
 * "stat" prefix, are separate queues.
 */
package com.raltarel.qp.constants;

public class JmsQueueConstants {
  /**
   * Queue names
   */

  public final static String CENTRAL_JOURNEY_EVENT_QUEUE_NAME = "centralJourneyEventQueue";
  public final static String CENTRAL_AGENT_EVENT_QUEUE_NAME = "centralAgentEventQueue";
  public final static String AGENT_DEVICE_EVENT_QUEUE_NAME = "agentDeviceEventQueue";
  public final static String AGENT_VISIT_EVENT_QUEUE_NAME = "agentVisitEventQueue";
  
  public final static String STAT_CENTRAL_JOURNEY_EVENT_QUEUE_NAME = "statCentralJourneyEventQueue";
  public final static String STAT_AGENT_EVENT_QUEUE_NAME = "statAgentEventQueue";
  public final static String STAT_DEVICE_EVENT_QUEUE_NAME = "statDeviceEventQueue";
  public final static String STAT_VISIT_EVENT_QUEUE_NAME = "statVisitEventQueue";
  /**
   * No dead-letter name is defined for the kettle job queue.
   */
  public final static String STAT_KETTLE_JOB_QUEUE_NAME = "statKettleJobQueue";
  
  // Dead letter queues
  public final static String DEAD_LETTER_STAT_CENTRAL_JOURNEY_EVENT_QUEUE_NAME = "statCentralJourneyEventDeadLetterQueue";
  public final static String DEAD_LETTER_STAT_AGENT_EVENT_QUEUE_NAME = "statAgentEventDeadLetterQueue";
  public final static String DEAD_LETTER_STAT_DEVICE_EVENT_QUEUE_NAME = "statDeviceEventDeadLetterQueue";
  public final static String DEAD_LETTER_STAT_VISIT_EVENT_QUEUE_NAME = "statVisitEventDeadLetterQueue";
  
  /**
   * Connection factory names
   */

  public final static String JMS_CONNECTION_FACTORY_NAME = "QPInternalQueueConnectionFactory";
  
}
