/*
 * Declares the one operation for sending an appointment to the configured callback URLs.
 */
package com.raltarel.qp.appointment.callback;

import com.raltarel.qp.api.connectors.dto.Appointment;

public interface AppointmentCallbackSenderAsync {

    public void invokeCallbacks(Appointment appointment);

}
