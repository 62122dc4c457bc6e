/*
 * Stores and loads Capacity entities through JpaDao, caching getAll and findById results in
 * resourceCache and clearing that whole cache on every create, update and delete. Each read path
 * (getAll, findById, search) passes its result through lazyLoadCapacity. That loads a capacity's
 * days and their blocks before the objects are returned or cached.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Capacity;
import com.raltarel.qp.calendar.model.CapacityDay;

import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class CapacityJpaDao extends JpaDao<Capacity> implements CapacityDao {

	@Override
	@CacheEvict(value = "resourceCache", allEntries = true)
	public Capacity create(Capacity capacity) throws CalException {
		return super.create(capacity);
	}

	@Override
	@CacheEvict(value = "resourceCache", allEntries = true)
	public Capacity update(Capacity capacity) throws CalException {
		return super.update(capacity);
	}

	@Override
	@CacheEvict(value = "resourceCache", allEntries = true)
	public void delete(Capacity capacity) throws CalException {
		super.delete(capacity);
	}

	@Override
	@CacheEvict(value = "resourceCache", allEntries = true)
	public void deleteById(Long capacityId) throws CalException {
		super.deleteById(capacityId);
	}

	@Override
	public List<AppointmentProfile> getAppointmentProfilesForCapacity(
			Long capacityId) throws CalException {
		// Matches profiles by the id of their capacity association; an unknown id gives an empty
		// list.
		return entityManager
				.createQuery(
						"SELECT ap FROM AppointmentProfile ap WHERE ap.capacity.id = :capacityId")
				.setParameter("capacityId", capacityId).getResultList();
	}

	@Override
    @Cacheable("resourceCache")
	public List<Capacity> getAll(Map<String, List<String>> params)
			throws CalException {
		// The params map is not used in the query, so every call returns all capacities.
		List<Capacity> clist = entityManager.createQuery(
				"SELECT c FROM Capacity c").getResultList();
		lazyLoadCapacities(clist);
		return clist;

	}

	private void lazyLoadCapacities(List<Capacity> clist) {
		for (Capacity c : clist) {
			lazyLoadCapacity(c);
		}
	}

	/**
	 * Only two levels are loaded, days and each day's blocks. A missing capacity and null
	 * collections are skipped, and size() forces the load.
	 */
	private void lazyLoadCapacity(Capacity c) {
		// Lazy load these two levels
		if (c != null && c.getCapacityDays()!=null) {
			// Calling size() initializes each day's block collection while the entity manager is
			// still open.
			for (CapacityDay cd : c.getCapacityDays()) {
				if(cd.getCapacityBlocks()!=null) {
					cd.getCapacityBlocks().size();//Lazy load
				}
				
			}
		}
	}
	
	@Override
	@Cacheable("resourceCache")
	public Capacity findById(Object id) throws CalException {
		// A null result from the lookup is passed through, since lazyLoadCapacity skips null.
		Capacity c = super.findById(id);
		lazyLoadCapacity(c);
		return c;

	}

	@Override
	public List<Capacity> search(Map<String, List<String>> params) throws CalException {
		List<Capacity> clist = super.search(params);
		lazyLoadCapacities(clist);
		return clist;
	}
}
