/*
 * Holds one queue's wait-count and wait-time settings, parsed from a string array, together with
 * its id and SLA. getEventPojoMap exposes them as a name-to-value map.
 */
package com.raltarel.qp.notification.integration;

import java.util.HashMap;
import java.util.Map;

public class EventQueue {

    private int queueId;
    private String queueName;
    private int waitCustomers;
    private int waitTime;
    private int SLA;

    /**
     * Reads only indexes 1 to 3 and ignores index 0. Fewer than four elements throws
     * ArrayIndexOutOfBoundsException, and non-numeric text at index 1 or 2 throws
     * NumberFormatException.
     */
    public EventQueue(int queueId, String[] eventSettings, int sla) {
        this.queueId = queueId;
        this.waitCustomers = Integer.parseInt(eventSettings[1]);
        this.waitTime = Integer.parseInt(eventSettings[2]);
        this.queueName = eventSettings[3];
        this.SLA = sla;
    }

    public Map<String, Object> getEventPojoMap() {

        // Each call builds a new map, so changes a caller makes to it do not touch this object.
        // Int fields are stored boxed as Integer.
        final Map<String, Object> pojoMap = new HashMap<String, Object>();

        pojoMap.put("SLA", SLA);
        pojoMap.put("waitCustomers", waitCustomers);
        pojoMap.put("waitTime", waitTime);
        pojoMap.put("queueName", queueName);
        pojoMap.put("queueId", queueId);

        return pojoMap;
    }

    public int getWaitCustomers() {
        return waitCustomers;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public int getQueueId() {
        return queueId;
    }
}
