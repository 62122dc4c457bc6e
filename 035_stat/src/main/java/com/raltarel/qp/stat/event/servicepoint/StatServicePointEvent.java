/*
 * Carries one service-point statistics event: the event type, the branch, the service-point and
 * staff transaction ids it belongs to, and a transaction count. The event time and parameter map
 * are held by StatBaseEvent. The full constructor hands time and parameters to the base class
 * first and then fills its own fields. The no-argument constructor and the setters let a framework
 * build it field by field instead.
 */
package com.raltarel.qp.stat.event.servicepoint;

import com.raltarel.qp.api.event.ServicePointEventType;
import com.raltarel.qp.stat.event.StatBaseEvent;

import java.io.Serializable;
import java.util.Map;

public class StatServicePointEvent extends StatBaseEvent {
    private ServicePointEventType eventType;
    private Integer branchId;
    private Long servicePointTransactionId;
    private Long staffTransactionId;
    private Integer numberOfTransactions;

    public StatServicePointEvent() {
    }

    /**
     * Argument order differs from StatStaffEvent: here the event type comes first, before time and
     * parameters, so callers building both kinds cannot reuse one argument layout.
     */
    public StatServicePointEvent(ServicePointEventType eventType, String eventTime, Map<String, Serializable> parameters, Integer branchId, Long servicePointTransactionId,
                                 Long staffTransactionId, Integer numberOfTransactions) {
        super(eventTime, parameters);
        this.eventType = eventType;
        this.branchId = branchId;
        this.servicePointTransactionId = servicePointTransactionId;
        this.staffTransactionId = staffTransactionId;
        this.numberOfTransactions = numberOfTransactions;
    }

    public Integer getBranchId() {
        return this.branchId;
    }

    public void setBranchId( Integer branchId) {
        this.branchId = branchId;
    }

    public Long getServicePointTransactionId() {
        return this.servicePointTransactionId;
    }

    public void setServicePointTransactionId( Long servicePointTransactionId) {
        this.servicePointTransactionId = servicePointTransactionId;
    }

    public Integer getNumberOfTransactions() {
        return this.numberOfTransactions;
    }

    public void setNumberOfTransactions(Integer numberOfTransactions) {
        this.numberOfTransactions = numberOfTransactions;
    }


    public Long getStaffTransactionId() {
        return staffTransactionId;
    }

    public void setStaffTransactionId(Long staffTransactionId) {
        this.staffTransactionId = staffTransactionId;
    }

    public ServicePointEventType getEventType() {
        return this.eventType;
    }

    public void setEventType( ServicePointEventType servicePointEventType) {
        this.eventType = servicePointEventType;
    }


    /**
     * Prints only eventType, branchId and servicePointTransactionId, then the base class text, so
     * staffTransactionId and numberOfTransactions do not appear in log output.
     */
    @Override
    public String toString() {
        return "StatServicePointEvent{" +
                "eventType=" + eventType +
                ", branchId=" + branchId +
                ", servicePointTransactionId=" + servicePointTransactionId +
                "} " + super.toString();
    }


}
