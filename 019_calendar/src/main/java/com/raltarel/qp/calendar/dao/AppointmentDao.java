/*
 * Declares the data-access contract for appointments. It covers lookups by public id or qp id, and
 * queries by customer, resource, service, branch or time window. It also covers create, update and
 * delete, bulk removal of old appointments and expired reservations, and clearing of the
 * blocking-appointment cache. Query methods take request parameters as a map from each key to a
 * list of string values.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Service;

import java.util.List;
import java.util.Map;

public interface AppointmentDao extends Dao<Appointment> {
	
	Appointment findByPublicId(String publicId) throws CalException;
	Appointment findByQpId(Integer qpId) throws CalException;
	
	/**
	 * Returns a raw List, which the JPA implementation fills with appointments joined to the given
	 * customer id.
	 */
	List getAppointmentsForCustomer(Long id, Map<String, List<String>> params) throws CalException;
	List<Appointment> getAppointmentsForResource(Long id, Map<String, List<String>> params) throws CalException;
	List<Appointment> getNonBlockingAppointmentsWithoutQpId() throws CalException;
	/**
	 * Start and end are UTC strings compared against the stored appointment times, and the last
	 * argument is the key the implementation caches the result under.
	 */
	List<Appointment> getBlockingAppointments(String StartUTC, String EndUTC, Long id, String key);
	
	// CUD
	Appointment createAppointment(Appointment a) throws CalException;
	Appointment update(Appointment a) throws CalException;
	void deleteById(Long id) throws CalException;
	
	@Override
	List<Appointment> getAll(Map<String, List<String>> params) throws CalException;
	
	void deleteAppointmentsEligibleForRemoval() throws CalException;
	
	/**
	 * The argument is an age in seconds measured back from now.
	 */
	void deleteExpiredReservations(int expiryTimeSeconds) throws CalException;
	List<Appointment> findAppointmentsForResourceByDateInLocalTimeZone(Long resourceId, String startDayUTC, String cacheKey) throws CalException;
	void invalidateBlockingAppointmentCache();
	
	List<Appointment> getAppointmentsForService(Service service, Map<String, List<String>> params) throws CalException;
	Integer getAppointmentCountForBranch(Long branchId) throws CalException;
	List<Object[]> getCustomerIdsForAppointmentsByIds(List<Long> ids);
	Boolean isConflictingAppointment(Appointment a) throws CalException;
}
