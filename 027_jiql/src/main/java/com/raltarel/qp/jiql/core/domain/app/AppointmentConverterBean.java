/*
 * Builds an Appointment DTO from an AppointmentJpa. Each stored service id is resolved through
 * ServiceManager against the appointment's branch, and each linked customer is loaded through
 * AppointmentCustomerManager. Both collaborators come in through setters and must be set before
 * toAppointment runs. Results are cached per appointment id and update time, and the appointment
 * DAO evicts those entries when an appointment changes.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.AppointmentService;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.ServiceManager;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;

import java.util.Map;

import org.springframework.cache.annotation.Cacheable;

public class AppointmentConverterBean implements AppointmentConverter {

    ServiceManager serviceManager;
    AppointmentCustomerManager appointmentCustomerManager;

    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public void setAppointmentCustomerManager(AppointmentCustomerManager appointmentCustomerManager) {
        this.appointmentCustomerManager = appointmentCustomerManager;
    }

    /**
     * The cache key joins id and update time, so id 42 with update time U gives "42_U". A changed
     * update time therefore leads to a fresh entry instead of a stale hit. As a Spring cache
     * annotation it only applies to calls made through the bean proxy.
     */
    @Override
    @Cacheable(value = "jiqlAppointmentCache", key = "#appointmentJpa.id + '_' + #appointmentJpa.updateTime")
    public Appointment toAppointment(AppointmentJpa appointmentJpa) throws QException {
        Appointment appointment = new Appointment();
        appointment.setId(appointmentJpa.getId());
        appointment.setExternalId(appointmentJpa.getExternalId());
        appointment.setBranchId(appointmentJpa.getBranch().getId());
        appointment.setResourceId(appointmentJpa.getResourceId());
        appointment.setResourceName(appointmentJpa.getResourceName());
        appointment.setResourceGroupId(appointmentJpa.getResourceGroupId());
        appointment.setResourceGroupName(appointmentJpa.getResourceGroupName());
        // Services are resolved one by one in stored order. Any failure other than the not-found
        // code E8031 aborts the whole conversion, and a thrown exception leaves nothing cached.
        for (Integer serviceId : appointmentJpa.getServiceIds()) {
            try {
                ServiceJpa serviceJpa = serviceManager.getServiceByOrigId(appointmentJpa.getBranch().getId(), serviceId);
                appointment.getServices().add(toService(serviceJpa));
            } catch (QException e) {
                // For a missing service, a placeholder with the dummy id is added so the list
                // keeps one entry per stored id, and the appointment is flagged with
                // APPOINTMENT_ERROR.
                if (QExceptionCode.E8031.equals(e.getQExceptionCode())) {
                    AppointmentService appointmentService = new AppointmentService();
                    appointmentService.setId(QPConstants.DUMMY_SERVICE_ID);
                    appointmentService.setDescription("SERVICE_DOES_NOT_EXIST");
                    appointmentService.setName("SERVICE_DOES_NOT_EXIST");
                    appointment.getServices().add(appointmentService);
                    appointment.setProperty("APPOINTMENT_ERROR", "SERVICE_DOES_NOT_EXIST");
                } else {
                    throw e;
                }
            }
        }
        for (CustomerJpa customer : appointmentJpa.getCustomers()) {
            // getCustomer throws E8023 when the id has no stored customer, so one missing customer
            // fails the whole conversion.
            GenericCustomer gCustomer = appointmentCustomerManager.getCustomer(customer.getId());
            appointment.getCustomers().add(gCustomer);
        }
        appointment.setStartTime(appointmentJpa.getStartTime());
        appointment.setEndTime(appointmentJpa.getEndTime());
        appointment.setUpdateTime(appointmentJpa.getUpdateTime());
        appointment.setStatus(appointmentJpa.getStatus());
        // Stored properties are copied last, so a stored APPOINTMENT_ERROR key would replace the
        // flag set above.
        if (appointmentJpa.getProperties() != null) {
            for (Map.Entry<String, Object> entry : appointmentJpa.getProperties().entrySet()) {
                appointment.setProperty(entry.getKey(), entry.getValue());
            }
        }
        return appointment;
    }

    /**
     * Copies the service's original id and prefers a non-empty external name over the internal
     * one. The description falls back to the internal one only when the external description is
     * null.
     */
    private static AppointmentService toService(ServiceJpa serviceJpa) {
        AppointmentService service = new AppointmentService();
        service.setId(serviceJpa.getOrigId());
        if (serviceJpa.getExternalName() != null && serviceJpa.getExternalName().length() > 0) {
            service.setName(serviceJpa.getExternalName());
        } else {
            service.setName(serviceJpa.getInternalName());
        }
        if (serviceJpa.getExternalDescription() != null) {
            if (serviceJpa.getExternalDescription().length() > 0) {
                service.setDescription(serviceJpa.getExternalDescription());
            }
        } else {
            service.setDescription(serviceJpa.getInternalDescription());
        }
        return service;
    }

}
