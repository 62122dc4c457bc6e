/*
 * String constants naming the five STAT event types: agent, branch, device, appointment and
 * journey.
 */
package com.raltarel.qp.stat.event;

/**
 * Different STAT event types.
 */
public class StatEventType {

    public final static String AGENT_EVENT = "agentEvent";
    public final static String BRANCH_EVENT = "branchEvent";
    public final static String DEVICE_EVENT = "deviceEvent";
    public final static String APPOINTMENT_EVENT = "appointmentEvent";
    public final static String JOURNEY_EVENT = "journeyEvent";

}
