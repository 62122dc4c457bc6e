/*
 * Gives each queue a numeric id, a size, a service level, a visit creation time as a string and
 * its waiting time at a given instant.
 */
package com.raltarel.qp.api.cfm;

import org.joda.time.DateTime;

import com.raltarel.qp.exception.QException;

/**
 * A queue as the calling rules and rule conditions see it.
 */
public interface Queue {

    Long getQueueId();

    /**
     * Unlike isEmpty, this can throw QException.
     */
    int size() throws QException;

    boolean isEmpty();

    Integer getServiceLevel();

    String getVisitCreateTime();

    /**
     * Milliseconds the queue has waited until now.
     */
    long calculateWaitingTime(DateTime now) throws QException;
}
