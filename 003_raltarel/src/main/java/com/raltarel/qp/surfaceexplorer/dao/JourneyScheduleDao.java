package com.raltarel.qp.surfaceexplorer.dao;

import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.vm.ServiceMapping;
import com.raltarel.qp.exception.QException;

import java.util.Calendar;
import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view over ServiceMapping rows. Every operation reports failure to the caller as a
 * QException.
 */
@Local
public interface JourneyScheduleDao {

    /**
     * Get all service mappings in the given date interval.
     *
     * @param startDate - Will include all mappings which starts or continues during the interval.
     * @param endDate - Will include all mappings which ends or continues during the interval.
     *
     * @return A list of the found mappings.
     *
     * @throws QException
     *             If the operation fails.
     */
    public List<ServiceMapping> getScheduling(Calendar startDate, Calendar endDate) throws QException;

    /**
     * Get a list of all mappings in the database.
     *
     * @return A list of the mappings.
     *
     * @throws QException
     *             If the operation fails.
     */
    public List<ServiceMapping> getAllScheduling() throws QException;

    /**
     * Will fetch the mapping with the lowest start date for the given service.
     *
     * @param service
     * @param afterDate The date that the mappings date must be after.
     *
     * @return The found mapping.
     *
     * @throws QException
     *             If the operation fails.
     */
    public ServiceMapping getFirstAfterDate(ServiceJpa service, Calendar afterDate) throws QException;


    /**
     * Saves a mapping to the database.
     *
     * @param mapping The mapping to save.
     *
     * @return The saved mapping.
     *
     * @throws QException
     *             If the operation fails.
     */
    public ServiceMapping saveMapping(ServiceMapping mapping) throws QException;

    /**
     * Removes a service mapping.
     *
     * @param mapping The mapping to remove.
     *
     * @throws QException
     *             If the operation fails.
     */
    public void removeMapping(ServiceMapping mapping) throws QException;

    /**
     * Returns the mapping with the given ID, or null when no such row exists.
     */
    public ServiceMapping findById(Integer mappingId) throws QException;
}
