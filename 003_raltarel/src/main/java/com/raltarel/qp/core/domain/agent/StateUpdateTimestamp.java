package com.raltarel.qp.core.domain.agent;

/**
 * Class used to make sure that the state of class instance always is consistent
 * with the last event received from a stream of events.
 */
public class StateUpdateTimestamp {

    private String updateTime;

    /**
     * Only a strictly later timestamp is stored, so equal or older events are ignored. Timestamps
     * compare as strings, so their format must sort in time order.
     */
    public synchronized void setLastEventTimestamp(String eventTimestamp) {
        if (isLaterThanUpdateTime(eventTimestamp)) {
            setUpdateTime(eventTimestamp);
        }
    }

    protected synchronized boolean isLaterThanUpdateTime(String eventTimestamp) {
        // eventTimestamp must be non-null once a time is recorded.
        if ((updateTime != null) && (updateTime.compareTo(eventTimestamp) >= 0)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * An update is allowed only before any time is recorded or for the exact latest recorded
     * timestamp.
     */
    public synchronized boolean isUpdateAllowed(String eventTimestamp) {
        if ((updateTime != null) && (!updateTime.equals(eventTimestamp))) {
            return false;
        }
        else {
            return true;
        }
    }

    protected synchronized void setUpdateTime(String eventTimestamp) {
        this.updateTime = eventTimestamp;        
    }
}
