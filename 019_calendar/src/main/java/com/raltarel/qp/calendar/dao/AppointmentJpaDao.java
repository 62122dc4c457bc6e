/*
 * Implements appointment persistence with JPA queries on the entity manager inherited from JpaDao.
 * The create, update and delete methods here pass the appointment to CacheEvictionHelper before
 * writing, so cached entries for the dates it touches are wiped. Per-day and blocking lookups are
 * cached under caller-supplied keys, and the blocking cache is cleared in bulk through
 * invalidateBlockingAppointmentCache. Appointment start and end are stored as strings, so time
 * windows are compared as strings. Reservation expiry compares the created field against a Date
 * instead.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.util.JpqlUtil;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.TimeUtil;
import com.raltarel.qp.calendar.util.cache.CacheEvictionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class AppointmentJpaDao extends JpaDao<Appointment> implements AppointmentDao{
	
	@Autowired
	SettingsUtil settingsUtil;

	@Autowired
	CacheEvictionHelper cacheEvictionHelper;
		
	/**
	 * The cache is wiped with the appointment's own times before it is persisted through the base
	 * class.
	 */
	public Appointment createAppointment(Appointment a) throws CalException {
		cacheEvictionHelper.wipeAffectedLocalDateTimesFromCache(a);
		return super.create(a);
	}
	
	/**
	 * Only the appointment as passed in is given to the cache helper.
	 */
	public Appointment update(Appointment a) throws CalException {
		cacheEvictionHelper.wipeAffectedLocalDateTimesFromCache(a);
		return super.update(a);
	}
	
	public void delete(Appointment a) throws CalException {
		cacheEvictionHelper.wipeAffectedLocalDateTimesFromCache(a);
		super.delete(a);
	}
	
	/**
	 * Returns quietly when no appointment has the id. Otherwise it loads the appointment first so
	 * the cache helper can read its times before it is removed.
	 */
	public void deleteById(Long id) throws CalException {
		Appointment a = super.findById(id);
		if (a == null) {
			return;
		}
		cacheEvictionHelper.wipeAffectedLocalDateTimesFromCache(a);
		super.delete(a);
	}
	
	public Appointment findByPublicId(String publicId) throws CalException {
		return super.findByPublicId(publicId);
	}
	
	public Appointment findByQpId(Integer qpId) throws CalException {
		return super.findByQpId(qpId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Appointment> getAll(Map<String, List<String>> params) throws CalException {

		// JpqlUtil builds the whole query text from params, and paging is applied only when a
		// limit key is present.
		String jpql = JpqlUtil.buildGetAppointmentJpaQuery(params);
		TypedQuery<Appointment> q = entityManager.createQuery(jpql, Appointment.class);
		
		if(params.containsKey("limit")) {
			// Offset defaults to 0. Each value is the first list entry parsed as an int, so a
			// non-numeric value throws NumberFormatException. For example, limit=20 with offset=40
			// returns rows 41 to 60.
			int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset").get(0)) : 0;
			int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit").get(0)) : 0;
			q.setFirstResult(offset);
			q.setMaxResults(limit);
		}
		
		return q.getResultList();
	}
	
	/**
	 * Runs one native query per chunk of at most 500 ids and concatenates the rows. For example,
	 * 1,201 ids give queries over indices 0-499, 500-999 and 1000-1200. An empty list runs no
	 * query and returns an empty list.
	 */
	public List<Object[]> getCustomerIdsForAppointmentsByIds(List<Long> ids) {
		List<Object[]> finalList = new ArrayList<Object[]>();
		final int oraChunk = 500;
		for (int a = 0; a < ids.size(); a += oraChunk) {
			// Caps the last chunk at the list size so subList never runs past the end.
			int toIndex = a + oraChunk <= ids.size() ? a + oraChunk : ids.size();
			String sql = JpqlUtil.buildGetCustomerIdsForAppointmentsByIdsQuery(ids.subList(a, toIndex));
			finalList.addAll(entityManager.createNativeQuery(sql).getResultList());
		}
		
		return finalList;
	}
	
	@Override
	public Boolean isConflictingAppointment(Appointment a) throws CalException {
		// An existing appointment conflicts if it starts before end and ends after start.
		Query query = entityManager.createQuery("SELECT a FROM Appointment a WHERE a.resource.id = :resourceId AND " + 
				"(a.start < :end AND a.end > :start)");
		// The appointment must have a resource, or this line throws NullPointerException.
		query.setParameter("resourceId", a.getResource().getId());
		query.setParameter("start", a.getStart());
		query.setParameter("end", a.getEnd());
		@SuppressWarnings("unchecked")
		List<Appointment> resourceAppointments = query.getResultList();
		// Intervals that only touch do not count: one ending at 10:00 and another starting at
		// 10:00 give no conflict.
		return resourceAppointments.size() > 0;
	}
	
	/**
	 * The result is cached in appointmentCache under the caller's cacheKey, so the key must
	 * identify both resource and day. A repeat call with the same key returns the cached list
	 * without querying.
	 */
	@Override
	@Cacheable(value="appointmentCache", key="#cacheKey")
	public List<Appointment> findAppointmentsForResourceByDateInLocalTimeZone(Long resourceId, String startOfDayInUTCForTZ, String cacheKey) throws CalException {
		DateTime dateTime = TimeUtil.parseToDateTime(startOfDayInUTCForTZ);
		// The window spans one day minus one second: a start at 05:00:00 UTC gives an end at
		// 04:59:59 UTC on the next day.
		DateTime end = dateTime.withFieldAdded(DurationFieldType.days(), 1).withFieldAdded(DurationFieldType.seconds(), -1);
		String utcStart = startOfDayInUTCForTZ;
		String utcEnd = TimeUtil.toUTC(end);
		// Uses the same overlap test as isConflictingAppointment, so appointments crossing either
		// edge of the day are included.
		Query query = entityManager.createQuery("SELECT a FROM Appointment a WHERE a.resource.id = :resourceId AND " +
				"(a.start < :end AND a.end > :start)");
		query.setParameter("resourceId", resourceId);
		query.setParameter("start", utcStart);
		query.setParameter("end", utcEnd);
		@SuppressWarnings("unchecked")
		List<Appointment> result = query.getResultList();
		return result;
	}

	/**
	 * The body only logs. Eviction of every entry comes from the annotation through the Spring
	 * proxy, so a call made from inside this class would not evict.
	 */
	@Override
	@CacheEvict(value = "blockingAppointmentCache", allEntries = true)
	public void invalidateBlockingAppointmentCache() {
		if (log.isDebugEnabled()) {
			log.debug("Explicitly evicted BlockingAppointmentCache");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Appointment> getAppointmentsForService(Service service, Map<String, List<String>> params) throws CalException {
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<Appointment> query = cb.createQuery(Appointment.class);
		Root<Appointment> root = query.from(Appointment.class);
		// An inner join on services, so appointments with no services never match.
		Join<Appointment, Service> owner = root.join("services");
		Predicate datePredicate = getStartAndEndDatePredicate(params, query, root, cb);
		
		List<Predicate> predicateList = new ArrayList<Predicate>();
		predicateList.add(cb.equal(owner, service));
		// A null date predicate is skipped, leaving the service filter alone.
		if(datePredicate != null) {
			predicateList.add(datePredicate);
		}
		Predicate[] predicates = predicateList.toArray(new Predicate[0]);
		query = query.where(predicates);
		TypedQuery<Appointment> q = entityManager.createQuery(query);
		applyPaging(params, q);
		return q.getResultList();
	}
	@Override
	public Integer getAppointmentCountForBranch(Long branchId) throws CalException {
		// JPA returns COUNT as a Long, hence the cast to Number before narrowing to int.
		return ((Number) entityManager.createQuery("SELECT COUNT(a) FROM Appointment a WHERE a.branch.id=:branchId")
				.setParameter("branchId", branchId)
				.getSingleResult()).intValue();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Appointment> getAppointmentsForCustomer(Long customerId, Map<String, List<String>> params) throws CalException {
		// The id is narrowed to int and written into the query text. With one id the builder
		// yields just that number, e.g. 42 gives "WHERE c IN (42)".
		Set<Integer> customerIds = new HashSet<>();
		customerIds.add(customerId.intValue());
		StringBuilder buf = new StringBuilder();
		for (Integer id : customerIds) {
			buf.append(id).append(",");
		}
		if (buf.length() > 0) {
			buf.setLength(buf.length() - 1);
		}
		String jpql = "SELECT a FROM Appointment a join a.customers c WHERE c IN (" + buf.toString() +
				")";
		Query q = entityManager.createQuery(jpql);
		applyPaging(params, q);
		List<Appointment> list = q.getResultList();
		// Touching the collections here loads them while the entity manager that read them is
		// still in use.
		lazyLoadSubCollections(list);
		return list;
	}

	// Touches the lazy collections so they are loaded before the list is returned
	private void lazyLoadSubCollections(List<Appointment> list) {
		if ( list == null ) return;
		for (Appointment appt : list) {
			if (appt.getServices() != null) {
				appt.getServices().size();
			}
			if (appt.getCustomers() != null) {
				appt.getCustomers().size();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	@Cacheable(value = "blockingAppointmentCache", key = "#cacheKey")
	public List<Appointment> getBlockingAppointments(String dayStartUTC, String dayEndUTC, Long branchId, String cacheKey) {
		// An appointment is blocking if its flag is set or its status is above 999. The branch
		// clause returns branch-wide blocks with no resource for this branch, plus blocks with no
		// branch, which come back for whatever branch is asked. The result is cached under
		// cacheKey until invalidateBlockingAppointmentCache clears the cache.
		return entityManager.createQuery("SELECT a FROM Appointment a WHERE (a.blocking = TRUE OR a.status > 999)" +
				" AND a.start < :dayEndUTC AND a.end > :dayStartUTC" +
				" AND ((a.branch.id = :branchId AND a.resource is null) OR a.branch is null)")
				.setParameter("branchId", branchId)
				.setParameter("dayStartUTC", dayStartUTC)
				.setParameter("dayEndUTC", dayEndUTC)
				.getResultList();
	}

	public List<Appointment> getAppointmentsForResource(Long id, Map<String, List<String>> params) throws CalException {
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<Appointment> query = cb.createQuery(Appointment.class);
		Root<Appointment> root = query.from(Appointment.class); 
		// Navigating resource.id makes an inner join, so appointments without a resource are not
		// returned.
		Expression<Long> resourceIdExpression = root.get("resource").get("id");
		Predicate datePredicate = getStartAndEndDatePredicate(params, query, root, cb);
		
		List<Predicate> predicateList = new ArrayList<Predicate>();
		predicateList.add(cb.equal(resourceIdExpression, id));
		if(datePredicate != null) {
			predicateList.add(datePredicate);
		}
		Predicate[] predicates = predicateList.toArray(new Predicate[0]);
		query = query.where(predicates);
		TypedQuery<Appointment> q = entityManager.createQuery(query); 
		applyPaging(params, q);
		return q.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Appointment> getNonBlockingAppointmentsWithoutQpId() throws CalException {
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<Appointment> query = cb.createQuery(Appointment.class);
		Root<Appointment> root = query.from(Appointment.class);
		Expression<Integer> qpIdExpression = root.get("qpId");
		Expression<Integer> statusExpression = root.get("status");
		Expression<Boolean> blockingExpression = root.get("blocking");
		// All three conditions must hold. The qp id must be null, the status must be below 1000
		// (the complement of the status > 999 test in getBlockingAppointments), and the blocking
		// flag must be null or false, so a null flag counts as non-blocking.
		query = query.where(cb.isNull(qpIdExpression), cb.lt(statusExpression, 1000), cb.or(cb.isNull(blockingExpression), cb.isFalse(blockingExpression)));
		TypedQuery<Appointment> q = entityManager.createQuery(query); 
		return q.getResultList();
	}

	@Override
	public void deleteAppointmentsEligibleForRemoval() throws CalException {
		
		// The cutoff is UTC now minus the configured number of days. With 30, any appointment
		// whose end string is at or before the instant 30 days ago is loaded and removed.
		DateTime utcNow = DateTime.now(DateTimeZone.forOffsetHours(0));
		
		utcNow = utcNow.withFieldAdded(DurationFieldType.days(), -settingsUtil.getDeleteAfterDays());
		String utcNowStr = TimeUtil.toUTC(utcNow);
		
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<Appointment> query = cb.createQuery(Appointment.class);
		Root<Appointment> root = query.from(Appointment.class);
		Expression<String> endExpr = root.get("end");
		query.where(cb.lessThanOrEqualTo(endExpr, utcNowStr));
		TypedQuery<Appointment> q = entityManager.createQuery(query); 
		List<Appointment> resultList = q.getResultList();
		if (log.isDebugEnabled()) {
			log.debug("Got {} appointments eligible for removal", resultList.size());
		}
    	
    	// Deletes one at a time through delete() so each appointment's cached dates are wiped
    	// before removal.
    	for (Appointment toDelete : resultList) {
    		delete(toDelete);
    	}

	}

	@Override
	public void deleteExpiredReservations(int expiryTimeSeconds) throws CalException {
		// Works in two passes. The first clears and merges the customer and service links of every
		// expired appointment, and the second wipes each one's cache entries and removes it.
		List<Appointment> list = getExpiredReservations(expiryTimeSeconds);
		Iterator<Appointment> i = list.iterator();
		while(i.hasNext()) {
			Appointment toDelete = i.next();
			toDelete.setCustomers(null);
			toDelete.setServices(null);
			entityManager.merge(toDelete);
		}
		i = list.iterator();
		while(i.hasNext()) {
			Appointment toDelete = i.next();
			cacheEvictionHelper.wipeAffectedLocalDateTimesFromCache(toDelete);
			entityManager.remove(toDelete);
		}
	}

	@SuppressWarnings("unchecked")
	List<Appointment> getExpiredReservations(int expiryTimeSeconds) {
		// Selects appointments with status 10 whose created time is older than the given age. For
		// example, 900 seconds puts the cutoff 15 minutes before now.
		DateTime expiryDateTime = DateTime.now()
	    		.withFieldAdded(DurationFieldType.seconds(), -expiryTimeSeconds);
	    return entityManager.createQuery("SELECT a FROM Appointment a WHERE a.status = :statusCode" +
				" AND a.created < :expiryDateTime")
				.setParameter("statusCode", 10)
				.setParameter("expiryDateTime", expiryDateTime.toDate())
				.getResultList();
	}

}
