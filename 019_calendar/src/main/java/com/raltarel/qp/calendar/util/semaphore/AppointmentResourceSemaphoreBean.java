package com.raltarel.qp.calendar.util.semaphore;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.ResourceDao;
import com.raltarel.qp.calendar.manager.AuditManager;
import com.raltarel.qp.calendar.model.Appointment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This Class locks the resource at the beginning of the critical method and releases it at the end.
 */
@Component
public class AppointmentResourceSemaphoreBean implements AppointmentResourceSemaphore {

    private ResourceSemaphoreMap resourceSemaphoreMap = new ResourceSemaphoreMap();

    private static final Logger log = LoggerFactory.getLogger(AppointmentResourceSemaphoreBean.class);

    @Autowired
    AuditManager auditManager;

    @Autowired
    AppointmentDao appointmentDao;

    @Autowired
    ResourceDao resourceDao;


    /**
     * Locks the resource at the beginning of the critical method and releases it at the end
     * @throws CalException if resource is already occupied
     */
    @Override
    public Appointment createAppointment(Appointment appointment, boolean isReservation) throws CalException{
        // Locks per resource id, so different resources proceed in parallel. The conflict check
        // and insert must stay inside this block, or two callers could both pass the check and
        // double-book. The lock covers only this JVM.
        synchronized (resourceSemaphoreMap.getResourceSemaphore(appointment.getResource().getId())) {
            if (appointmentDao.isConflictingAppointment(appointment)) {
                throw new CalException("No resource available for the specified branch and service",
                        CalExceptionCode.E540);
            }
            appointment = appointmentDao.createAppointment(appointment);
            // Reservations are stored without an audit entry.
            if (!isReservation) {
                auditManager.auditCreate(appointment, "QP-PUBLIC");
            }
            return appointment;
        }
    }
}
