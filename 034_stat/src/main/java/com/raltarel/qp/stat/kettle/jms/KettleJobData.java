/*
 * A mutable Serializable bean that carries the identifiers, the Kettle job, an event count and the
 * event type for one Kettle job event. It can be built empty and filled through setters, built
 * from an event type and an event id, or copied from another instance.
 */
package com.raltarel.qp.stat.kettle.jms;

import com.raltarel.qp.stat.kettle.configuration.KettleJob;
import com.raltarel.qp.stat.kettle.configuration.KettleJobEventType;

import java.io.Serializable;

public class KettleJobData implements Serializable {

    private Long eventId;
    private String agentId;
    private Integer branchId;
    private Long visitTransactionId;
    /**
     * The other ids are boxed, but staffTransactionId and servicePointTransactionId are primitive
     * longs, so an unset value reads as 0 rather than null.
     */
    private long staffTransactionId;
    private long servicePointTransactionId;
    /**
     * This is a non-transient field, so Java serialization of this class fails at runtime unless
     * the referenced KettleJob object is itself serializable.
     */
    private KettleJob kettleJob;
    private Integer numberOfEvents;
    private KettleJobEventType jobEventType;

    public KettleJobData() {
    }

    /**
     * Sets only the event type and the event id, so every other reference field stays null and the
     * two primitive ids stay 0.
     */
    public KettleJobData(KettleJobEventType kettleJobEventType, Long eventId) {
        this.jobEventType = kettleJobEventType;
        this.eventId = eventId;
    }

    /**
     * Copies the fields one by one. The kettleJob reference is shared with the source rather than
     * duplicated, so changes to that object show through both instances. Passing null throws a
     * NullPointerException on the first getter call.
     */
    public KettleJobData(KettleJobData kettleJobData) {
        this.eventId = kettleJobData.getEventId();
        this.agentId = kettleJobData.getAgentId();
        this.branchId = kettleJobData.getBranchId();
        this.visitTransactionId = kettleJobData.getVisitTransactionId();
        this.staffTransactionId = kettleJobData.getStaffTransactionId();
        this.servicePointTransactionId = kettleJobData.getServicePointTransactionId();
        this.kettleJob = kettleJobData.getKettleJob();
        this.numberOfEvents = kettleJobData.getNumberOfEvents();
        this.jobEventType = kettleJobData.getJobEventType();
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Long getVisitTransactionId() {
        return visitTransactionId;
    }

    public void setVisitTransactionId(Long visitTransactionId) {
        this.visitTransactionId = visitTransactionId;
    }

    public long getStaffTransactionId() {
        return staffTransactionId;
    }

    public void setStaffTransactionId(long staffTransactionId) {
        this.staffTransactionId = staffTransactionId;
    }

    public long getServicePointTransactionId() {
        return servicePointTransactionId;
    }

    public void setServicePointTransactionId(long servicePointTransactionId) {
        this.servicePointTransactionId = servicePointTransactionId;
    }

    public KettleJob getKettleJob() {
        return kettleJob;
    }

    public void setKettleJob(KettleJob kettleJob) {
        this.kettleJob = kettleJob;
    }

    public KettleJobEventType getJobEventType() {
        return jobEventType;
    }

    public void setJobEventType(KettleJobEventType jobEventType) {
        this.jobEventType = jobEventType;
    }

    public Integer getNumberOfEvents() {
        return numberOfEvents;
    }

    public void setNumberOfEvents(Integer numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }

    /**
     * Lists every field for logging, and the kettleJob part relies on KettleJob's own toString.
     */
    @Override
    public String toString() {
        return "KettleJobData{" +
                ", eventId=" + eventId +
                ", agentId='" + agentId + '\'' +
                ", branchId=" + branchId +
                ", visitTransactionId=" + visitTransactionId +
                ", staffTransactionId=" + staffTransactionId +
                ", servicePointTransactionId=" + servicePointTransactionId +
                ", kettleJob=" + kettleJob +
                ", numberOfEvents=" + numberOfEvents +
                ", jobEventType=" + jobEventType + '}';
    }
}
