package com.raltarel.qp.stat;

/**
 * Class for naming the JMS constants
 */
public class StatJMSConstants {

    /**
     * Property names for stat JMS messages; renaming a value stops it matching properties set
     * under the old name.
     */
    public static final String PAYLOAD = "payload";
    public static final String EVENT_TYPE = "eventType";
    public static final String RESEND_COUNTER = "resendCounter";
    public static final String MESSAGE_VERSION = "messageVersion";
    public static final String EVENT_SAVED = "eventSaved";
    public static final String TIMESTAMP_FIRST_FAILURE = "timestampFirstFailure";

    /**
     * Version of the format of the message.
     */
    public static final Integer CURRENT_MESSAGE_VERSION = 1;
}
