/*
 * Holds a serializable snapshot of one visit waiting in a queue, built from its queue element and
 * the visit entity. The constructor copies the ticket, visit id and enter time from the element,
 * and the raw parameter string and appointment details from the visit. It also derives the waiting
 * time and pairs the element id with its neighbour links. positionInQueue is left for a setter to
 * fill. getParametersMap turns the stored JSON parameter string back into a map when asked.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManagerUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class VisitInfoInQueue implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ticketId;
    private Long visitId;
    private String enterQueueTime;
    private String parameters;
    private Integer appointmentId;
    private String appointmentStartTime;
    private Integer queueOrigId;

    /**
     * Neither constructor sets this, so it stays null until setPositionInQueue is called.
     */
    private Integer positionInQueue;

    private Integer waitingTime;
    private QueueElementPosition queueElementPosition;

    public VisitInfoInQueue() {

    }

    public VisitInfoInQueue(QueueElementJpa newElement, VisitJpa visitJpa, String timeZone) {
        this.ticketId = newElement.getTicketId();
        this.visitId = newElement.getVisitId();
        // The enter time is read once and used both as the stored value and as input to the
        // waiting-time calculation.
        String enterQueueTime = newElement.getEnterQueueTime();
        this.enterQueueTime = enterQueueTime;
        parameters = visitJpa.getParameters();
        // Goes from element to queue to template and stores the template's original id, not the
        // queue's own id.
        queueOrigId = newElement.getQueue().getQueueTemplate().getOrigId();
        waitingTime = QueueManagerUtil.getWaitingTime(enterQueueTime, timeZone);
        // Pairs the element id with its previous and next links.
        queueElementPosition = new QueueElementPosition(newElement.getId(), newElement.getPrevious(), newElement.getNext());
        addAppointmentInformation(visitJpa);
    }

    /**
     * Copies the appointment id and start time only when the visit exists and has an appointment
     * id. Otherwise both fields keep their current values, which are null on a new instance.
     */
    protected void addAppointmentInformation(VisitJpa visitJpa) {
        if (visitJpa != null && visitJpa.getAppointmentId() != null) {
            appointmentId = visitJpa.getAppointmentId();
            appointmentStartTime = visitJpa.getAppointmentStartTime();
        }
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public Long getVisitId() {
        return visitId;
    }

    public void setVisitId(Long visitId) {
        this.visitId = visitId;
    }

    public String getEnterQueueTime() {
        return enterQueueTime;
    }

    public void setEnterQueueTime(String enterQueueTime) {
        this.enterQueueTime = enterQueueTime;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    /**
     * Parses the JSON string into a new HashMap on every call, so editing the returned map never
     * changes the stored string. A null string gives an empty map instead of null.
     */
    public Map<String, Serializable> getParametersMap() {
        if (parameters != null) {
            return (Map) JsonUtil.convert(parameters, HashMap.class);
        } else {
            return new HashMap<String, Serializable>();
        }
    }

    public Integer getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(Integer appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getAppointmentStartTime() {
        return appointmentStartTime;
    }

    public void setAppointmentStartTime(String appointmentStartTime) {
        this.appointmentStartTime = appointmentStartTime;
    }

    public Integer getQueueOrigId() {
        return queueOrigId;
    }

    public void setQueueOrigId(Integer queueOrigId) {
        this.queueOrigId = queueOrigId;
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

    public QueueElementPosition getQueueElementPosition() {
        return queueElementPosition;
    }

    public void setQueueElementPosition(QueueElementPosition queueElementPosition) {
        this.queueElementPosition = queueElementPosition;
    }
}
