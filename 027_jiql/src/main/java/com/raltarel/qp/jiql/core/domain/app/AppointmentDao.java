/*
 * Declares appointment persistence on top of the generic Dao. It adds searches by free text,
 * external id, branch, customer, update time and caller-written where clauses, plus update and
 * eviction methods tied to the converter's cache keys.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface AppointmentDao extends Dao<AppointmentJpa> {
    List<AppointmentJpa> findByFreeText(String[] fields, Object[] values) throws QException;
    
    List<Integer> getAllIds() throws QException;

    AppointmentJpa findAppointment(Integer id) throws QException;

    List<AppointmentJpa> findByExternalId(String externalId) throws QException;

    List<AppointmentJpa> getAppointmentsOlderThan(String oldestDateToSave, Integer branchId) throws QException;
    
    List<AppointmentJpa> getAppointmentsForBranch(Integer branchId) throws QException;

    String findLastUpdateTime(Integer branchId, String date) throws QException;
    
    List<AppointmentJpa> getAppointmentsUpdatedAfter(Integer branchId, String lastUpdateTimeCentral) throws QException ;

    List<AppointmentJpa> findByWhere(String whereClauseParams) throws QException;
    
    List<AppointmentJpa> findByWhere(String whereClauseWithArguments, Integer maxResults) throws QException;

    List<AppointmentJpa> getAppointmentsByCustomerAndDate(Long customerId, String date) throws QException ;

    /**
     * oldUpdateTime must be the update time held before the change, since the cached DTO is keyed
     * by id and that time.
     */
    AppointmentJpa update(AppointmentJpa appointment, String oldUpdateTime) throws QException;

    List<AppointmentJpa> getAppointmentsByCustomer(Long customerId) throws QException;

    /**
     * Removes the cache entry for the entity's current id and update time without touching the
     * database.
     */
    void evictAppointmentFromCache(AppointmentJpa entity) throws QException;

}
