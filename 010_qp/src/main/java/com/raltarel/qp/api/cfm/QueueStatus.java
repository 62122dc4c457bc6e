/*
 * Lists the two states a queue can be in, open or closed.
 */
package com.raltarel.qp.api.cfm;

public enum QueueStatus {
    OPEN,
    CLOSED
}
