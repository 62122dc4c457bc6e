/*
 * Carries a display summary of one visit: its ticket number, customer, service and two waiting
 * times. It is a JAXB root element that also goes through Java serialization, and every field is a
 * plain get/set pair with no checks.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VisitData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ticketNumber;
    private String customerName;
    private String serviceName;
    /**
     * A primitive, so an unset waiting time reads 0 and cannot be told apart from a real wait of
     * 0.
     */
    private int waitingTime;
    /**
     * Also primitive and 0 by default; it is set on its own, apart from waitingTime.
     */
    private int appointmentWaitingTime;

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public int getAppointmentWaitingTime() {
        return appointmentWaitingTime;
    }

    public void setAppointmentWaitingTime(int appointmentWaitingTime) {
        this.appointmentWaitingTime = appointmentWaitingTime;
    }
}
