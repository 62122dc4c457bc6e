/*
 * Declares data access for Capacity entities on top of the generic Dao, adding a lookup of the
 * appointment profiles that use a given capacity.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Capacity;

import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.CacheEvict;

public interface CapacityDao extends Dao<Capacity> {

	@Override
	List<Capacity> getAll(Map<String, List<String>> params) throws CalException;

	@CacheEvict(value = "branchCache", allEntries = true)
	Capacity create(Capacity capacity) throws CalException;

	@CacheEvict(value = "capacityCache", allEntries = true)
	Capacity update(Capacity capacity) throws CalException;

	@CacheEvict(value = "capacityCache", allEntries = true)
	void deleteById(Long capacityId) throws CalException;

	/**
	 * Lists the appointment profiles whose capacity has the given id.
	 */
	List<AppointmentProfile> getAppointmentProfilesForCapacity(Long capacityId)
			throws CalException;
}
