/*
 * Runs the appointment-event store step inside a Spring transaction, so the listener's call to
 * handleEvent commits or rolls back as one unit. rollbackFor = Throwable.class makes checked
 * exceptions roll back too, whereas Spring by default rolls back only on unchecked ones.
 */
package com.raltarel.qp.stat.messages;

import com.raltarel.qp.stat.event.journey.AppointmentEvent;
import com.raltarel.qp.stat.journey.StatAppointmentEventManagerBean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class StatCentralJourneyEventMessageListenerTransaction {

    @Autowired
    private StatAppointmentEventManagerBean statAppointmentEventManagerBean;
    
    @Transactional(rollbackFor = Throwable.class)
    public void handleEvent(AppointmentEvent appointmentEvent, String message) throws Throwable {
        statAppointmentEventManagerBean.handleEvent(appointmentEvent, message);
    }

    /**
     * Allows wiring the manager by hand alongside field injection.
     */
    public void setStatAppointmentEventManagerBean(StatAppointmentEventManagerBean statAppointmentEventManagerBean) {
        this.statAppointmentEventManagerBean = statAppointmentEventManagerBean;
    }
}
