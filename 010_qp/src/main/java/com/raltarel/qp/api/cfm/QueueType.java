/*
 * Ties each queue kind to a fixed integer code and looks a kind up again from its code.
 */
package com.raltarel.qp.api.cfm;

/**
 * The kinds of queues. The code is the type digit of a queue id. A service point pool has the
 * code of UnitType.SERVICE_POINT, so its id reads as a service point pool either way.
 */
public enum QueueType {
    QUEUE(0),
    SERVICE_POINT_POOL(1),
    USER_POOL(2),
    APPOINTMENT_QUEUE(3),
    DELAY_QUEUE(4),
    USER_QUEUE(5);

    /**
     * Unique per constant, so the lookup below returns at most one match.
     */
    private final int code;

    QueueType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * The queue type with the given code, or null for an unknown code.
     */
    public static QueueType getQueueType(int code) {
        // Scans the constants in declaration order and returns the first whose code matches. For
        // example, 3 returns APPOINTMENT_QUEUE, while 6 or -1 fall through to null.
        for (QueueType queueType : values()) {
            if (queueType.code == code) {
                return queueType;
            }
        }
        return null;
    }
}
