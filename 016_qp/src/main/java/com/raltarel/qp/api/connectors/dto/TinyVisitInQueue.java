/*
 * Has the same fields as TinyVisit plus the id of the queue the visit waits in. The two classes
 * share no supertype, so code handling both must copy fields one by one rather than cast from one
 * to the other.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TinyVisitInQueue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long visitId;
    private String ticketId;
    /**
     * Boxed Integer: null means no queue id was set, and unboxing it in that case throws
     * NullPointerException.
     */
    private Integer queueId;
    /**
     * As in TinyVisit, waitingTime and totalWaitingTime are independent values; nothing checks
     * that the total is at least the current wait.
     */
    private Integer waitingTime;
    private Integer totalWaitingTime;
    private Integer appointmentId;
    private String appointmentTime;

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
}
