/*
 * Holds three topic names as string constants, apart from the queue names.
 */
package com.raltarel.qp.constants;

public class JmsTopicConstants {
  /**
   * Topic names
   */
  public final static String QP_EVENTS_TOPIC_NAME = "qpEventTopic";

  public final static String PUBLIC_EVENTS_TOPIC_NAME = "qpPublicEventTopic";

  public final static String NON_PERSISTENT_CUSTOM_EVENTS_TOPIC_NAME = "nonPersistentCustomEvents";

}
