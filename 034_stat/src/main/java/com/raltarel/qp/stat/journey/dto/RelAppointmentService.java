/*
 * Links an appointment to a service key and records whether that service was served. The id comes
 * from StatTable. The served flag is a Boolean wrapper, so it is null until set.
 */
package com.raltarel.qp.stat.journey.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

public class RelAppointmentService extends StatTable {
    private Integer appointmentId;
    private Long serviceKey;
    private Boolean served;

    public Integer getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(Integer appointmentId) {
        this.appointmentId = appointmentId;
    }

    public Long getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(Long serviceKey) {
        this.serviceKey = serviceKey;
    }

    /**
     * May return null, so callers that unbox it must check for null first.
     */
    public Boolean getServed() {
        return served;
    }

    public void setServed(Boolean served) {
        this.served = served;
    }
}
