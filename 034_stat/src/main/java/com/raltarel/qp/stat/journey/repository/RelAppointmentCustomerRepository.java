/*
 * Inserts and updates rows that link appointments to customers, each carrying booked and served
 * flags. Before inserting, creation checks that the row and its appointment id and customer id are
 * non-null, throwing ValidationException otherwise. To change the served flag, a method sets it on
 * the object it is given and passes that object to the DAO's served update. addCustomerFromVisit
 * looks up the link first and then takes either the insert path or the update path.
 */
package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.stat.journey.dao.RelAppointmentCustomerDAO;
import com.raltarel.qp.stat.journey.dto.RelAppointmentCustomer;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RelAppointmentCustomerRepository {

    /**
     * Set once, through constructor injection.
     */
    private RelAppointmentCustomerDAO relAppointmentCustomerDAO;

    @Autowired
    public RelAppointmentCustomerRepository(RelAppointmentCustomerDAO relAppointmentCustomerDAO) {
        this.relAppointmentCustomerDAO = relAppointmentCustomerDAO;
    }

    /**
     * Returns whatever the DAO's insert returns, but only after validation passes.
     */
    public RelAppointmentCustomer createAndGetRelAppointmentCustomer(RelAppointmentCustomer relAppointmentCustomer) {
        validateDimAppointmentCustomer(relAppointmentCustomer);
        return relAppointmentCustomerDAO.insert(relAppointmentCustomer);
    }

    /**
     * Clears the served flag rather than deleting the row, so the link between appointment and
     * customer remains.
     */
    public void setAppointmentCustomerDeletedFromVisit(RelAppointmentCustomer relAppointmentCustomer) {
        relAppointmentCustomer.setServed(false);
        relAppointmentCustomerDAO.updateServed(relAppointmentCustomer);
    }

    public void setAppointmentCustomerServed(RelAppointmentCustomer relAppointmentCustomer) {
        relAppointmentCustomer.setServed(true);
        relAppointmentCustomerDAO.updateServed(relAppointmentCustomer);
    }

    private void validateDimAppointmentCustomer(RelAppointmentCustomer relAppointmentCustomer) {

        if(relAppointmentCustomer == null)
            throw new ValidationException("appointment customer must not be null");
        if(relAppointmentCustomer.getAppointmentId() == null)
            throw new ValidationException("appointment customer appointment key must not be null");
        if(relAppointmentCustomer.getCustomerId() == null)
            throw new ValidationException("appointment customer customer key must not be null");
    }

    /**
     * Removes every customer link for the appointment in a single DAO call.
     */
    public void deleteAllCustomers(Integer appointmentId) {
        relAppointmentCustomerDAO.deleteAllCustomers(appointmentId);
    }

    /**
     * A customer with no link to the appointment gets a new row with booked false and served true,
     * while an existing link is only switched to served.
     */
    public void addCustomerFromVisit(RelAppointmentCustomer relAppointmentCustomer) {
        RelAppointmentCustomer appointmentCustomer = relAppointmentCustomerDAO.getAppointmentCustomer(relAppointmentCustomer.getAppointmentId(), relAppointmentCustomer.getCustomerId());
        if(appointmentCustomer == null) {
            relAppointmentCustomer.setBooked(false);
            relAppointmentCustomer.setServed(true);
            createAndGetRelAppointmentCustomer(relAppointmentCustomer);
        } else {
            // The row loaded from the DB is updated, not the argument, so the argument's flags
            // stay as they were.
            setAppointmentCustomerServed(appointmentCustomer);
        }
    }
}
