/*
 * Declares the persistence operations for Resource on top of the generic Dao: listing by branch,
 * lookup by qpId, the services and capacity tied to a resource, and queries deciding which
 * resources are bookable or free for a weekday, a time range or a resource group. It redeclares
 * create and update with Resource as the concrete type. Times arrive either as Strings or as Joda
 * DateTime values depending on the method.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Capacity;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.Service;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface ResourceDao extends Dao<Resource> {

	public List<Resource> getResourcesForBranch(Long id, Map<String, List<String>> params) throws CalException;

	public Resource findByQpId(Integer qpId) throws CalException;

	public List<Service> getServicesForResource(Long id, Map<String, List<String>> params) throws CalException;

	public Capacity getCapacityForResource(Long id) throws CalException;
	
	public List<Resource> getBookableResourcesForDayAndTime(Integer weekDay, Long branchId, List<Long> serviceIds, String appointmentStart, String appointmentEnd, String startMinute, String endMinute) throws CalException;

	public List<Resource> getBookableResourcesForWeekDay(Integer weekDay, Long branchId, List<Long> serviceIds) throws CalException;

	public List<Resource> getAvailableResourcesInResourceGroupForInterval(Long id, String start, String end) throws CalException;

	public Integer getAvailableResourceCountInResourceGroupForInterval(Long id, String start, String end)
			throws CalException;

	public Integer getAppointmentCountForResource(Long id) throws CalException;

	/**
	 * These two checks return a plain boolean and declare no CalException, so implementations
	 * cannot throw that checked exception from them.
	 */
	public boolean isResourceAvailableForReschedule(Long appointmentId, Long resourceId, DateTime oldStart, DateTime oldEnd);

	public boolean isResourceBookableAccordingToWeekSchedule(Long resourceId, DateTime start, DateTime end);

	public Resource update(Resource entity) throws CalException;

	public Resource create(Resource entity) throws CalException;
}
