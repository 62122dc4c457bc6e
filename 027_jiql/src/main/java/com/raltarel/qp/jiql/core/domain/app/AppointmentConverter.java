/*
 * Declares the single operation that turns a persisted appointment entity into an appointment DTO.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.exception.QException;

public interface AppointmentConverter {
    Appointment toAppointment(AppointmentJpa appointmentJpa) throws QException;
}
