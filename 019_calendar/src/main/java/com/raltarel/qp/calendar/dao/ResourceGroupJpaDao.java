/*
 * Gives ResourceGroup its data access by inheriting the generic JPA operations, with create,
 * update, delete and deleteById overridden only to add Spring cache eviction around the inherited
 * calls. Each of these writes clears every entry of resourceCache and appointmentCache. The read
 * methods run fixed JPQL queries keyed by a branch or resource-group id, apply the shared paging
 * rules, and the two service queries remove duplicates before returning.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.ResourceGroup;
import com.raltarel.qp.calendar.model.Service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;
import javax.ws.rs.core.MultivaluedMap;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Repository;

@Repository
public class ResourceGroupJpaDao extends JpaDao<ResourceGroup> implements
		ResourceGroupDao {

	/**
	 * Eviction empties the whole caches, not just keys for this group; by Spring's default it
	 * happens after the method returns normally, so a failed create leaves the caches as they
	 * were.
	 */
	@Override
	@Caching(evict={
		       @CacheEvict(value="resourceCache",   allEntries=true),
		       @CacheEvict(allEntries=true, value="appointmentCache")
	        })
	public ResourceGroup create(ResourceGroup resourceGroup)
			throws CalException {
		return super.create(resourceGroup);
	}
	
	@Override
	@Caching(evict={
		       @CacheEvict(value="resourceCache",   allEntries=true),
		       @CacheEvict(allEntries=true, value="appointmentCache")
	        })
	public ResourceGroup update(ResourceGroup resourceGroup)
			throws CalException {
		return super.update(resourceGroup);
	}
	
	@Override
	@Caching(evict={
		       @CacheEvict(value="resourceCache",   allEntries=true),
		       @CacheEvict(allEntries=true, value="appointmentCache")
	        })
	public void delete(ResourceGroup resourceGroup)
			throws CalException {
		super.delete(resourceGroup);
	}
	
	@Override
	@Caching(evict={
		       @CacheEvict(value="resourceCache",   allEntries=true),
		       @CacheEvict(allEntries=true, value="appointmentCache")
	        })
	public void deleteById(Object id) throws CalException {
		super.deleteById(id);
	}

	@Override
	public List<ResourceGroup> getResourceGroupsForBranch(Long id, MultivaluedMap<String, String> params) {
		// A MultivaluedMap is a Map of lists, so applyPaging accepts it; only limit and offset are
		// read from params.
		Query query = entityManager.createQuery("SELECT rg FROM ResourceGroup rg WHERE rg.branch.id = :branchId")
				.setParameter("branchId", id);
		applyPaging(params,query);
		return query.getResultList();
	}

	@Override
	public List<Service> getServicesForResourceGroup(Long id,
			Map<String, List<String>> params) throws CalException {
		Query query = entityManager
			.createQuery("SELECT s FROM AppointmentProfile ap join ap.resourceGroup rg join ap.services s " +
					"WHERE rg.id = :resourceGroupId")
			.setParameter("resourceGroupId", id);
		applyPaging(params, query);
		List<Service> services = query.getResultList();
		// A service linked to several profiles of the group comes back once per profile; the
		// HashSet keeps one per Service equals/hashCode and loses the query order, and since
		// paging ran first a page of 10 rows can give fewer than 10 services.
		Set<Service> set = new HashSet<Service>();
		set.addAll(services);
		return new ArrayList<Service>(set);
	}
	
	// Services from resources belonging to resource group are returned
	@Override
	public List<Service> getServicesForResourcesInResourceGroup(Long id,
			Map<String, List<String>> params) throws CalException {
		// Matches profiles of any group that contains a resource also in the given group: if
		// groups 1 and 2 both hold resource R, services of group 2's profiles are returned for id
		// 1.
		Query query = entityManager
				.createQuery("SELECT s FROM AppointmentProfile ap join ap.resourceGroup rg join rg.resources r1 join ap.services s "
						+ "WHERE r1.id IN (SELECT r2.id FROM ResourceGroup rg2 join rg2.resources r2 WHERE rg2.id = :resourceGroupId)")
						.setParameter("resourceGroupId", id);
		applyPaging(params, query);
		List<Service> services = query.getResultList();
		Set<Service> set = new HashSet<Service>();
		set.addAll(services);
		return new ArrayList<Service>(set);
	}
	
	@Override
	public List<AppointmentProfile> getAppointmentProfilesUsingResourceGroup(Long resourceGroupId) throws CalException {
		// No paging and no duplicate removal; a group with no profiles gives an empty list.
		return entityManager.createQuery("SELECT ap FROM AppointmentProfile ap join ap.resourceGroup rg " +
				"WHERE rg.id=:resourceGroupId")
				.setParameter("resourceGroupId", resourceGroupId).getResultList();
	}
}
