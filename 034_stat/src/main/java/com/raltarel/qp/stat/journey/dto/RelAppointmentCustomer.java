/*
 * Links an appointment to a customer and records whether that customer was booked and whether they
 * were served. The id comes from StatTable. The appointment id is an Integer, while the customer
 * id is a Long.
 */
package com.raltarel.qp.stat.journey.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

public class RelAppointmentCustomer extends StatTable {
    private Integer appointmentId;
    private Long customerId;
    private Boolean booked;
    private Boolean served;

    public Integer getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(Integer appointmentId) {
        this.appointmentId = appointmentId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    /**
     * Returns the wrapper, so the result is null when unset; null is distinct from false.
     */
    public Boolean getBooked() {
        return booked;
    }

    public void setBooked(Boolean booked) {
        this.booked = booked;
    }

    /**
     * Null until set; only Boolean.TRUE and Boolean.FALSE mean a recorded answer.
     */
    public Boolean getServed() {
        return served;
    }

    public void setServed(Boolean served) {
        this.served = served;
    }
}
