/*
 * Runs the JPQL queries and bulk deletes for staff events. Session queries and the branch listing
 * return oldest first, while unit queries return newest first. The delete methods, the session
 * lookups and findLastSetWorkProfileEvent wrap runtime failures in a QException through
 * QExceptionUtil. findByUnit and findByBranch let them propagate unchanged.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class StaffEventJpaDao extends JpaDao<StaffEventJpa> implements StaffEventDao {

	@Override
	public StaffEventJpa findBySessionAndEvent(Long sessionId, String eventName) throws QException {

		try {

			// Ordered by event time ascending, so index 0 is the earliest matching event.
			String queryStr = "SELECT ue FROM StaffEventJpa ue WHERE ue.sessionId = :sessionId and ue.eventName = :eventName ORDER BY ue.eventTime";

			TypedQuery<StaffEventJpa> query = getEntityManager().createQuery(queryStr, StaffEventJpa.class);
			query.setParameter("sessionId", sessionId);
			query.setParameter("eventName", eventName);

			List<StaffEventJpa> eventList = query.getResultList();

			// No match returns null rather than throwing.
			if (eventList == null || eventList.size() == 0) {
				return null;
			}
			if (eventList != null && eventList.size() > 1) {

				// Expect only one but delete others to ensure integrity
				for (int i = 1; i < eventList.size(); i++) {
					super.delete(eventList.get(i));
				}

			}

			// returns first element

			return eventList.get(0);
		} catch (NoResultException nre) {
			return null;

		} catch (RuntimeException re) {
			throw QExceptionUtil.createQException(re);
		}

	}

	@Override
	public List<StaffEventJpa> findBySession(Long sessionId) throws QException {
		try {
			// All of the session's events, oldest first, or an empty list when the session has
			// none.
			String queryStr = "SELECT ue FROM StaffEventJpa ue WHERE ue.sessionId = :sessionId ORDER BY ue.eventTime";
			Query query = getEntityManager().createQuery(queryStr);
			query.setParameter("sessionId", sessionId);
			return query.getResultList();
		} catch (RuntimeException re) {
			throw QExceptionUtil.createQException(re);
		}
	}

	@Override
	public void deleteBySessionId(Long sessionId) throws QException {

		try {

			// A bulk JPQL delete runs straight against the database and does not update entities
			// already loaded in the persistence context.
			String queryStr = "DELETE FROM StaffEventJpa ue WHERE ue.sessionId = :sessionId ";
			Query query = getEntityManager().createQuery(queryStr);
			query.setParameter("sessionId", sessionId);
			query.executeUpdate();
		} catch (RuntimeException re) {
			throw QExceptionUtil.createQException(re);
		}
	}

	@Override
	public void deleteByBranch(Integer branchId) throws QException {

		try {

			String queryStr = "DELETE FROM StaffEventJpa ue WHERE ue.branchId = :branchId ";
			Query query = getEntityManager().createQuery(queryStr);
			query.setParameter("branchId", branchId);
			query.executeUpdate();
		} catch (RuntimeException re) {
			throw QExceptionUtil.createQException(re);
		}
	}

	/**
	 * Get the last SetWorkProfile event for the specified branch and service point.
	 */
	@Override
	public StaffEventJpa findLastSetWorkProfileEvent(int branchId, long unitId) throws QException {
		try {
			// Sorted newest first, so the first result is the latest SetWorkProfile event for this
			// branch and unit; an empty list yields null.
			final String queryString = "SELECT ue FROM " + "StaffEventJpa ue "
					+ "WHERE ue.branchId = :branchId AND ue.unitId = :unitId AND ue.eventName = :eventName "
					+ "ORDER BY ue.eventTime DESC";
			Query query = getEntityManager().createQuery(queryString);
			query.setParameter("branchId", branchId);
			query.setParameter("unitId", unitId);
			query.setParameter("eventName", "SetWorkProfile");
			return query.getResultList().isEmpty() ? null : (StaffEventJpa) query.getResultList().get(0);
		} catch (RuntimeException re) {
			throw QExceptionUtil.createQException(re);
		}
	}


	@Override
	public List<StaffEventJpa> findByUnit(Long unitId, String eventName) {
		// Returns every event of the given name for the unit, newest first, or an empty list when
		// none match.
		String queryStr = "SELECT se FROM StaffEventJpa se WHERE se.unitId = :unitId AND se.eventName = :eventName ORDER BY se.eventTime DESC";
		Query query = getEntityManager().createQuery(queryStr);
		query.setParameter("unitId", unitId);
		query.setParameter("eventName", eventName);
		return query.getResultList();
	}

	@Override
	public List<StaffEventJpa> findByUnit(Long unitId) {
		String queryStr = "SELECT se FROM StaffEventJpa se WHERE se.unitId = :unitId ORDER BY se.eventTime DESC";
		Query query = getEntityManager().createQuery(queryStr);
		query.setParameter("unitId", unitId);
		return query.getResultList();
	}

	@Override
	public List<StaffEventJpa> findByBranch(Integer branchId) {
		// Oldest first, unlike the unit lookups.
		String queryStr = "SELECT se FROM StaffEventJpa se WHERE se.branchId = :branchId ORDER BY se.eventTime ASC";
		TypedQuery<StaffEventJpa> query = getEntityManager().createQuery(queryStr, StaffEventJpa.class);
		query.setParameter("branchId", branchId);
		return query.getResultList();
	}


	/**
	 * Injected with the qp_agent persistence unit's entity manager, stored in the inherited field.
	 */
	@PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

}
