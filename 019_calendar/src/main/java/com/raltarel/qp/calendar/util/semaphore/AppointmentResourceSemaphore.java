package com.raltarel.qp.calendar.util.semaphore;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Appointment;

/**
 * Implementations must make the conflict check and the insert act as one step per resource.
 */
public interface AppointmentResourceSemaphore {

    /**
     * Locks the resource at the beginning of the critical method and releases it at the end
     * @throws CalException if resource is already occupied
     */
    public Appointment createAppointment(Appointment appointment, boolean isReservation) throws CalException;

}
