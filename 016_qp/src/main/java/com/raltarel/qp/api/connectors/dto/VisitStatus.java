/*
 * Reports where one visit stands: its ids, the queue it waits in and its place there, waiting
 * times, any appointment, the service point and staff member, and a CurrentStatus. It is a JAXB
 * root element and Java-serializable with plain get/set pairs, so whoever builds it fills every
 * field and nothing is derived inside. Boxed fields read null when unset; queueSize alone is
 * primitive and reads 0.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VisitStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A numeric Long, while ticketId is a separate String; the two are set independently.
     */
    private Long visitId;
    private String ticketId;
    private Integer queueId;
    private String queueName;
    /**
     * The only primitive here, so an unset queue size reads 0, the same as an empty queue.
     */
    private int queueSize;
    /**
     * Boxed and may stay null; no check keeps it within 1 to queueSize.
     */
    private Integer positionInQueue;
    private Integer waitingTime;
    /**
     * Set separately from waitingTime; nothing here requires the total to be at least the current
     * wait.
     */
    private Integer totalWaitingTime;
    private Integer appointmentId;
    /**
     * A String, so its format is set by the producer and never parsed here.
     */
    private String appointmentTime;
    private String currentServiceName;
    /**
     * Paired with servicePointName, but the two are set separately and nothing links them.
     */
    private Integer servicePointLogicId;
    private String servicePointName;
    private String staffFirstName;
    private String staffLastName;
    /**
     * Carried as an opaque String; this class neither computes nor verifies it.
     */
    private String checksum;
    private CurrentStatus currentStatus;

    /**
     * The three states a visit can report; currentStatus holds one of them, or null when unset.
     * Adding a constant widens the values that consumers of this type may receive.
     */
    public enum CurrentStatus {
        IN_QUEUE,
        CALLED,
        DELAYED
    }

    public Long getVisitId() {
        return visitId;
    }

    public void setVisitId(Long visitId) {
        this.visitId = visitId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public Integer getQueueId() {
        return queueId;
    }

    public void setQueueId(Integer queueId) {
        this.queueId = queueId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public Integer getPositionInQueue() {
        return positionInQueue;
    }

    public void setPositionInQueue(Integer positionInQueue) {
        this.positionInQueue = positionInQueue;
    }

    public Integer getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(Integer waitingTime) {
        this.waitingTime = waitingTime;
    }

    public Integer getTotalWaitingTime() {
        return totalWaitingTime;
    }

    public void setTotalWaitingTime(Integer totalWaitingTime) {
        this.totalWaitingTime = totalWaitingTime;
    }

    public Integer getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(Integer appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getAppointmentTime() {
        return appointmentTime;
    }

    public void setAppointmentTime(String appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    public String getCurrentServiceName() {
        return currentServiceName;
    }

    public void setCurrentServiceName(String currentServiceName) {
        this.currentServiceName = currentServiceName;
    }

    public Integer getServicePointLogicId() {
        return servicePointLogicId;
    }

    public void setServicePointLogicId(Integer servicePointLogicId) {
        this.servicePointLogicId = servicePointLogicId;
    }

    public String getServicePointName() {
        return servicePointName;
    }

    public void setServicePointName(String servicePointName) {
        this.servicePointName = servicePointName;
    }

    public String getStaffFirstName() {
        return staffFirstName;
    }

    public void setStaffFirstName(String staffFirstName) {
        this.staffFirstName = staffFirstName;
    }

    public String getStaffLastName() {
        return staffLastName;
    }

    public void setStaffLastName(String staffLastName) {
        this.staffLastName = staffLastName;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public CurrentStatus getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(CurrentStatus currentStatus) {
        this.currentStatus = currentStatus;
    }
}
