/*
 * Declares the appointment queries beyond the generic operations inherited from Dao. Each query
 * returns its matches as AppointmentJpa lists, as branch and start-time pairs or as a single time
 * string, and reports failures as QException.
 */
package com.raltarel.qp.appointment.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Interface defining the Appointment JPA object data access methods.
 */
public interface AppointmentDao extends Dao<AppointmentJpa> {

    /**
     * Returns all appointment for the given serach criteria from the database
     * as a {@link java.util.List List} of {@link com.raltarel.qp.appointment.domain.AppointmentJpa AppointmentJpa}.
     */
    public List<AppointmentJpa> findByFreeText(String[] searchKeys, Object[] searchValues) throws QException;

    /**
     * Matches CREATED appointments in the branch whose start time begins with date and whose
     * update time is later than lastUpdateTime.
     */
    public List<AppointmentJpa> getAppointmentsByBranchAndDate(Integer branchId, String date, String lastUpdateTime) throws QException;

    public List<AppointmentJpa> getAppointmentsByExternalId(String externalId) throws QException;

    public List<AppointmentJpa> getAppointmentsWithCustomers() throws QException;

    /**
     * where is appended after "select a from AppointmentJpa a", so it must be JPQL that uses the
     * alias a.
     */
    public List<AppointmentJpa> findByWhere(String where) throws QException;

    /**
     * @param oldestDateToSave Appointments ending before this date are returned.
     * @param branchId The branch to search in.
     */
    public List<AppointmentJpa> getAppointmentsOlderThan(String oldestDateToSave, Integer branchId) throws QException;

    /**
     * @return The latest update time of the branch's appointments.
     */
    public String getLastUpdateTime(Integer branchId) throws QException;

    public List<AppointmentJpa> getAppointmentsByCustomerIdAndDate(Long customerId, String date) throws QException;

    /**
     * Returns the BranchId and StartTime of all appointments for this Customer
     */
    public List<AppointmentBranchIdAndStartTime> getAppointmentBranchIdAndStartTimeByCustomer(Long customerId) throws QException;
    
    /**
     * A null or non-positive batchSize means no row limit; results come ordered by update time,
     * then id.
     */
    public List<AppointmentJpa> getAppointmentsForNotifications(String where, Integer batchSize) throws QException;
}
