/*
 * Inserts and updates rows that link appointments to services, keyed by appointment id and service
 * key and carrying a served flag. Inserts are validated first and fail with
 * IllegalArgumentException when the row, its appointment id or its service key is null. A served
 * change sets the flag on the object passed in and sends that object to the DAO.
 * addServiceFromVisit inserts a link only when none exists for the pair.
 */
package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.stat.journey.dao.RelAppointmentServiceDAO;
import com.raltarel.qp.stat.journey.dto.RelAppointmentService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RelAppointmentServiceRepository {

    private RelAppointmentServiceDAO relAppointmentServiceDAO;

    @Autowired
    public RelAppointmentServiceRepository(RelAppointmentServiceDAO relAppointmentServiceDAO) {
        this.relAppointmentServiceDAO = relAppointmentServiceDAO;
    }

    public RelAppointmentService createAndGetRelAppointmentService(RelAppointmentService relAppointmentService) {
        validateDimAppointmentService(relAppointmentService);
        return relAppointmentServiceDAO.insert(relAppointmentService);
    }

    /**
     * The flag is set on the caller's object before the update, so the caller also sees the new
     * value.
     */
    public void setAppointmentServiceServed(RelAppointmentService relAppointmentService) {
        relAppointmentService.setServed(true);
        relAppointmentServiceDAO.updateServed(relAppointmentService);
    }

    public void setAppointmentServiceDeletedFromVisit(RelAppointmentService relAppointmentService) {
        relAppointmentService.setServed(false);
        relAppointmentServiceDAO.updateServed(relAppointmentService);
    }

    private void validateDimAppointmentService(RelAppointmentService relAppointmentService) {

        // Unlike the customer repository, which throws ValidationException, these checks throw
        // IllegalArgumentException.
        if(relAppointmentService == null)
            throw new IllegalArgumentException("appointment service must not be null");
        if(relAppointmentService.getAppointmentId() == null)
            throw new IllegalArgumentException("appointment service appointment key must not be null");
        if(relAppointmentService.getServiceKey() == null)
            throw new IllegalArgumentException("appointment service service key must not be null");
    }

    /**
     * Removes every service link for the appointment in a single DAO call.
     */
    public void deleteAllServices(Integer appointmentId) {
        relAppointmentServiceDAO.deleteAllServices(appointmentId);
    }

    public void addServiceFromVisit(RelAppointmentService relAppointmentService) {
        RelAppointmentService appointmentService = relAppointmentServiceDAO.getAppointmentService(relAppointmentService.getAppointmentId(), relAppointmentService.getServiceKey());
        // When no link exists, it is inserted with served false; when one exists, nothing is
        // written and its stored served flag is left unchanged.
        if(appointmentService == null) {
            relAppointmentService.setServed(false);
            createAndGetRelAppointmentService(relAppointmentService);
        }
    }
}
