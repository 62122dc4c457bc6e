/*
 * Serves appointment calls for devices under the derived resource name APPOINTMENT. Work is
 * delegated to two injected collaborators. Create, read, update, delete, search and per-branch
 * listing go through the transformer. Service lookups and single per-branch appointments go
 * straight to AppointmentService. Both setters must have been called before use, since nothing
 * here checks for null.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.AppointmentDeviceResource;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.rest.AppointmentService;
import com.raltarel.qp.core.connectors.transformers.AppointmentServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.List;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.UriInfo;

public class AppointmentDeviceResourceBean extends AbstractDeviceResource implements AppointmentDeviceResource {

    /**
     * Handles calls that take appointment DTOs, ids or query parameters.
     */
    private AppointmentServiceTransformer appointmentServiceTransformer;
    /**
     * Used only for service lookups and getAppointmentForBranch, skipping the transformer.
     */
    private AppointmentService appointmentService;

    public void setAppointmentService(AppointmentService appointmentService) {
        this.appointmentService = appointmentService;
    }

    public void setAppointmentServiceTransformer(AppointmentServiceTransformer appointmentServiceTransformer) {
        this.appointmentServiceTransformer = appointmentServiceTransformer;
    }

    @Override
    public Appointment createAppointment(Appointment appointment) throws QException {
        return appointmentServiceTransformer.createAppointment(appointment);
    }

    @Override
    public Appointment getAppointment(Integer appointmentId) throws QException {
        return appointmentServiceTransformer.getAppointment(appointmentId);
    }

    @Override
    public void updateAppointment(Integer appointmentId, Appointment appointment) throws QException {
        appointmentServiceTransformer.updateAppointment(appointmentId, appointment);
    }

    @Override
    public void deleteAppointment(Integer appointmentId) throws QException {
        appointmentServiceTransformer.deleteAppointment(appointmentId);
    }

    @Override
    public Appointment getAppointmentByExternalId(String externalId) throws QException {
        // Reuses the transformer's getAppointment overload that takes a String, so the external id
        // is passed as is.
        return appointmentServiceTransformer.getAppointment(externalId);
    }

    @Override
    public List<Appointment> findAppointments(UriInfo uriInfo) throws QException {
        // The query parameters come from the request's UriInfo and are interpreted by the
        // transformer.
        return appointmentServiceTransformer.findAppointments(uriInfo);
    }

    @Override
    public List<Appointment> findAppointments(Integer branchId, Integer resourceId, Integer resourceGroupId, String fromDate, String toDate) throws QException {
        // This filtered overload is not served by this resource; every call fails with QException
        // E1010, whatever the arguments.
        throw new QException(QExceptionCode.E1010);
    }

    @Override
    public List<com.raltarel.qp.api.connectors.dto.AppointmentService> getServices(Integer branchId) throws QException {
        // The fully qualified DTO type avoids a clash with the imported AppointmentService REST
        // interface.
        return appointmentService.getServices(branchId);
    }

    @Override
    public com.raltarel.qp.api.connectors.dto.AppointmentService getService(Integer branchId, @PathParam("serviceId") Integer serviceId) throws QException {
        return appointmentService.getService(branchId, serviceId);
    }

    @Override
    public List<Appointment> getAppointmentsForBranch(Integer branchId) throws QException {
        return appointmentServiceTransformer.getAppointments(branchId);
    }

    @Override
    public Appointment getAppointmentForBranch(Integer branchId, Integer appointmentId) throws QException {
        // Unlike getAppointmentsForBranch, this goes to AppointmentService directly rather than
        // the transformer.
        return appointmentService.getAppointmentForBranch(branchId, appointmentId);
    }
}
