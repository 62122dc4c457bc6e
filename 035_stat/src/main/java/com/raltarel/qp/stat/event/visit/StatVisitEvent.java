/*
 * Carries one visit statistics event: the visit and branch, the visit timestamp, and the ids of
 * the visit, service-point, staff, service and delivered-service transactions it ties to. It also
 * holds delay time, appointment data, and the origin ids of this event and its parent event. The
 * full constructor turns the event name into a VisitEventType and passes time and parameters to
 * StatBaseEvent, while the empty constructor and setters build it field by field. Only the
 * no-argument path keeps the field defaults for the delay and the appointment flag.
 */
package com.raltarel.qp.stat.event.visit;

import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.stat.event.StatBaseEvent;

import java.io.Serializable;
import java.util.Map;

public class StatVisitEvent extends StatBaseEvent {
    private VisitEventType eventType;
    private Long visitId;
    private Integer branchId;
    private Long visitTimestamp;
    private Long visitTransactionId;
    private Long servicePointTransactionId;
    private Long staffTransactionId;
    /**
     * Stays 0 only when the object is built through the no-argument constructor; the full
     * constructor overwrites it with whatever is passed, null included.
     */
    private Integer delayTime = 0;
    private Integer appointmentId;
    /**
     * Same default rule as delayTime; a null stored here is read back as false by
     * isAppointmentTransaction.
     */
    private Boolean appointmentTransaction = false;
    private Long serviceTransactionId;
    private Long deliveredServiceTransactionId;
    private Long visitEventOriginId;
    private Long parentVisitEventOriginId;

    public StatVisitEvent() {
    }

    /**
     * Takes the event type as a String name, unlike the other stat events, which take enum values.
     */
    public StatVisitEvent(String eventName, String eventTime, Long visitId, Integer branchId, Long visitTimestamp,
                          Long visitStatTransactionId, Long servicePointStatTransactionId, Long staffStatTransactionId,
                          Map<String, Serializable> parameters, Integer delayTime, Integer appointmentId,
                          Boolean appointmentTransaction, Long serviceTransactionId, Long deliveredServiceTransactionId,
                          Long visitEventOriginId, Long parentVisitEventOriginId) {
        super(eventTime, parameters);
        // Enum.valueOf needs the exact constant name, case included: an unknown name throws
        // IllegalArgumentException and a null name throws NullPointerException, so construction
        // fails after the base class is set up but before the remaining fields are set.
        this.eventType = VisitEventType.valueOf(eventName);
        this.visitId = visitId;
        this.branchId = branchId;
        this.visitTimestamp = visitTimestamp;
        // Arguments whose names contain Stat are stored in fields without it, so
        // getVisitTransactionId returns what was passed as visitStatTransactionId.
        this.visitTransactionId = visitStatTransactionId;
        this.staffTransactionId = staffStatTransactionId;
        this.servicePointTransactionId = servicePointStatTransactionId;
        this.delayTime = delayTime;
        this.appointmentId = appointmentId;
        this.appointmentTransaction = appointmentTransaction;
        this.serviceTransactionId = serviceTransactionId;
        this.deliveredServiceTransactionId = deliveredServiceTransactionId;
        this.visitEventOriginId = visitEventOriginId;
        this.parentVisitEventOriginId = parentVisitEventOriginId;
    }

    public Long getServiceTransactionId() {
        return this.serviceTransactionId;
    }

    public void setServiceTransactionId(Long serviceTransactionId) {
        this.serviceTransactionId = serviceTransactionId;
    }

    public Long getDeliveredServiceTransactionId() {
        return this.deliveredServiceTransactionId;
    }

    public void setDeliveredServiceTransactionId(Long deliveredServiceTransactionId) {
        this.deliveredServiceTransactionId = deliveredServiceTransactionId;
    }

    public Long getVisitEventOriginId() {
        return this.visitEventOriginId;
    }

    public void setVisitEventOriginId(Long visitEventOriginId) {
        this.visitEventOriginId = visitEventOriginId;
    }

    public Long getParentVisitEventOriginId() {
        return this.parentVisitEventOriginId;
    }

    public void setParentVisitEventOriginId(Long parentVisitEventOriginId) {
        this.parentVisitEventOriginId = parentVisitEventOriginId;
    }

    public void setEventType(VisitEventType visitEventType) {
        this.eventType = visitEventType;
    }

    public VisitEventType getEventType() {
        return this.eventType;
    }

    public Long getVisitId() {
        return this.visitId;
    }

    public void setVisitId(Long visitId) {
        this.visitId = visitId;
    }


    public Integer getBranchId() {
        return this.branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }


    public Long getVisitTimestamp() {
        return this.visitTimestamp;
    }

    public void setVisitTimestamp(Long visitTimestamp) {
        this.visitTimestamp = visitTimestamp;
    }

    public Long getVisitTransactionId() {
        return this.visitTransactionId;
    }

    public void setVisitTransactionId(Long visitStatTransactionId) {
        this.visitTransactionId = visitStatTransactionId;
    }

    public Long getServicePointTransactionId() {
        return this.servicePointTransactionId;
    }

    public void setServicePointTransactionId(Long servicePointTransactionId) {
        this.servicePointTransactionId = servicePointTransactionId;
    }

    public Long getStaffTransactionId() {
        return staffTransactionId;
    }

    public void setStaffTransactionId(Long staffTransactionId) {
        this.staffTransactionId = staffTransactionId;
    }

    public void setDelayTime(Integer delayTime) {
        this.delayTime = delayTime;
    }

    public Integer getDelayTime() {
        return this.delayTime;
    }

    public void setAppointmentId(Integer appointmentId) {
        this.appointmentId = appointmentId;
    }

    public Integer getAppointmentId() {
        return this.appointmentId;
    }

    /**
     * Prints only eventType, visitId and branchId before the base class text, so transaction ids,
     * delay and appointment data stay out of log output.
     */
    @Override
    public String toString() {
        return "StatVisitEvent{" +
                "eventType=" + eventType +
                ", visitId=" + visitId +
                ", branchId=" + branchId +
                "} " + super.toString();
    }


    /**
     * Folds null into false, so this yields true only when true is stored; after
     * setIsAppointmentTransaction(null), for example, it returns false rather than null.
     */
    public Boolean isAppointmentTransaction() {
        return appointmentTransaction != null && appointmentTransaction;
    }

    /**
     * Stores the value as given, null included; isAppointmentTransaction is the matching read
     * side.
     */
    public void setIsAppointmentTransaction(Boolean isAppointmentTransaction) {
        this.appointmentTransaction = isAppointmentTransaction;
    }
}
