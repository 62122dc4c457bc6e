/*
 * Snapshot of a service point's live state: the point and its branch, the staff member at it, the
 * work profile, the visit currently being served, and timing and throughput figures. All values
 * are set from outside through setters. The class computes nothing and enforces no relation
 * between fields; for example, it does not require a ticket number to be present whenever a visit
 * id is. It travels as a JAXB root element or by Java serialization.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServicePointData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This id is a Long, while the branch, staff and work profile ids are Integer, so comparisons
     * that mix them need care: Long.valueOf(5).equals(Integer.valueOf(5)) is false even though the
     * numbers match.
     */
    private Long id;
    private String name;
    private Integer branchId;
    private String branchName;
    private ServicePointState status;
    private Integer staffId;
    private String staffName;
    private String staffFullName;
    private Integer workProfileId;
    private String workProfileName;
    /**
     * The current-visit fields are all references, so null means nothing is recorded for that
     * field. They are set independently and can disagree with each other if they are updated
     * piecemeal.
     */
    private Long currentVisitId;
    private String currentTicketNumber;
    private String currentCustomerName;
    private String currentServiceName;
    /**
     * Unlike the other numeric fields, these two are primitive int, so they default to 0 and can
     * never be null. A 0 therefore cannot be told apart from a value that was never set.
     */
    private int currentTransactionTime;
    private int currentServiceCurrentTransactionTime;
    /**
     * Boxed, unlike the two transaction times above. A comparison such as currentTransactionTime >
     * serviceTargetTransTime unboxes this field and throws NullPointerException when it is null.
     */
    private Integer serviceTargetTransTime;
    private Integer customersServed;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public ServicePointState getStatus() {
        return status;
    }

    public void setStatus(ServicePointState status) {
        this.status = status;
    }

    public Integer getStaffId() {
        return staffId;
    }

    public void setStaffId(Integer staffId) {
        this.staffId = staffId;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getStaffFullName() {
        return staffFullName;
    }

    public void setStaffFullName(String staffFullName) {
        this.staffFullName = staffFullName;
    }

    public Integer getWorkProfileId() {
        return workProfileId;
    }

    public void setWorkProfileId(Integer workProfileId) {
        this.workProfileId = workProfileId;
    }

    public String getWorkProfileName() {
        return workProfileName;
    }

    public void setWorkProfileName(String workProfileName) {
        this.workProfileName = workProfileName;
    }

    public Long getCurrentVisitId() {
        return currentVisitId;
    }

    public void setCurrentVisitId(Long currentVisitId) {
        this.currentVisitId = currentVisitId;
    }

    public String getCurrentTicketNumber() {
        return currentTicketNumber;
    }

    public void setCurrentTicketNumber(String currentTicketNumber) {
        this.currentTicketNumber = currentTicketNumber;
    }

    public String getCurrentCustomerName() {
        return currentCustomerName;
    }

    public void setCurrentCustomerName(String currentCustomerName) {
        this.currentCustomerName = currentCustomerName;
    }

    public String getCurrentServiceName() {
        return currentServiceName;
    }

    public void setCurrentServiceName(String currentServiceName) {
        this.currentServiceName = currentServiceName;
    }

    public int getCurrentTransactionTime() {
        return currentTransactionTime;
    }

    public void setCurrentTransactionTime(int currentTransactionTime) {
        this.currentTransactionTime = currentTransactionTime;
    }

    public int getCurrentServiceCurrentTransactionTime() {
        return currentServiceCurrentTransactionTime;
    }

    public void setCurrentServiceCurrentTransactionTime(int currentServiceCurrentTransactionTime) {
        this.currentServiceCurrentTransactionTime = currentServiceCurrentTransactionTime;
    }

    public Integer getServiceTargetTransTime() {
        return serviceTargetTransTime;
    }

    public void setServiceTargetTransTime(Integer serviceTargetTransTime) {
        this.serviceTargetTransTime = serviceTargetTransTime;
    }

    public Integer getCustomersServed() {
        return customersServed;
    }

    public void setCustomersServed(Integer customersServed) {
        this.customersServed = customersServed;
    }
}
