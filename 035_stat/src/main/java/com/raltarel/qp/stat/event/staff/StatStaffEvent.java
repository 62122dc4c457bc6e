/*
 * Carries one staff statistics event: what the staff member did and where (branch, service point
 * id, name and profile unit name). It also holds the staff transaction it belongs to, a
 * transaction count and a session outcome string. Event time and the parameter map go to
 * StatBaseEvent through the full constructor, while the empty constructor and setters fill it
 * field by field. Getters return the stored wrapper or string as is, so any unset field reads as
 * null.
 */
package com.raltarel.qp.stat.event.staff;

import com.raltarel.qp.api.event.StaffEventType;
import com.raltarel.qp.stat.event.StatBaseEvent;

import java.io.Serializable;
import java.util.Map;

public class StatStaffEvent extends StatBaseEvent {
    private StaffEventType staffEventType;
    private Integer branchId;
    private Integer servicePointId;
    private String servicePointName;
    private String servicePointProfileUnitName;
    private Long staffTransactionId;
    private Integer numberOfTransactions;
    /**
     * Free text rather than an enum, so any value is stored without a check.
     */
    private String sessionOutcome;

    public StatStaffEvent() {
    }

    /**
     * Time and parameters come first, then the event type, and the profile unit name is the last
     * argument although its field sits beside the service point name. Because name, outcome and
     * profile unit name are all String, passing arguments in field order would compile and
     * silently store the strings in the wrong fields. The staffStatTransactionId argument is
     * stored as staffTransactionId.
     */
    public StatStaffEvent(String timeStamp, Map<String, Serializable> stateParameters, StaffEventType staffEventType,
                          Integer branchId, Integer servicePointId, String servicePointName, Long staffStatTransactionId,
                          Integer numberOfTransactions, String sessionOutcome, String servicePointProfileUnitName) {
        super(timeStamp, stateParameters);
        this.staffEventType = staffEventType;
        this.branchId = branchId;
        this.servicePointId = servicePointId;
        this.servicePointName = servicePointName;
        this.staffTransactionId = staffStatTransactionId;
        this.numberOfTransactions = numberOfTransactions;
        this.sessionOutcome = sessionOutcome;
        this.servicePointProfileUnitName = servicePointProfileUnitName;
    }

    public StaffEventType getStaffEventType() {
        return this.staffEventType;
    }

    public void setStaffEventType(StaffEventType staffEventType) {
        this.staffEventType = staffEventType;
    }

    public Integer getBranchId() {
        return this.branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Integer getServicePointId() {
        return this.servicePointId;
    }

    public void setServicePointId(Integer servicePointId) {
        this.servicePointId = servicePointId;
    }


    public String getServicePointName() {
        return this.servicePointName;
    }

    public void setServicePointName(String servicePointName) {
        this.servicePointName = servicePointName;
    }


    public Long getStaffTransactionId() {
        return this.staffTransactionId;
    }

    public void setStaffTransactionId(Long staffTransactionId) {
        this.staffTransactionId = staffTransactionId;
    }

    public Integer getNumberOfTransactions() {
        return this.numberOfTransactions;
    }

    public void setNumberOfTransactions(Integer numberOfTransactions) {
        this.numberOfTransactions = numberOfTransactions;
    }

    public String getSessionOutcome() {
        return this.sessionOutcome;
    }

    public void setSessionOutcome(String sessionOutcome) {
        this.sessionOutcome = sessionOutcome;
    }


    public String getServicePointProfileUnitName() {
        return this.servicePointProfileUnitName;
    }

    public void setServicePointProfileUnitName(String servicePointProfileUnitName) {
        this.servicePointProfileUnitName = servicePointProfileUnitName;
    }

    /**
     * Lists every own field, with the three strings in single quotes, before appending the base
     * class text.
     */
    @Override
    public String toString() {
        return "StatStaffEvent{" +
                "staffEventType=" + staffEventType +
                ", branchId=" + branchId +
                ", servicePointId=" + servicePointId +
                ", servicePointName='" + servicePointName + '\'' +
                ", servicePointProfileUnitName='" + servicePointProfileUnitName + '\'' +
                ", staffTransactionId=" + staffTransactionId +
                ", numberOfTransactions=" + numberOfTransactions +
                ", sessionOutcome='" + sessionOutcome + '\'' +
                "} " + super.toString();
    }
}
