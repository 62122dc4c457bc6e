/*
 * Looks up and deletes VisitEventJpa rows with JPQL, using the entity manager that the container
 * injects for the "qp_agent" unit through the setter at the end. Both lookups catch any runtime
 * failure and rethrow it as a QException built by QExceptionUtil.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class VisitEventJpaDao extends JpaDao<VisitEventJpa> implements VisitEventDao {

	@Override
	public List<VisitEventJpa> findByParent(Long parentId, String eventName) throws QException {
		try {
			// Both conditions must hold: the parent's id and the exact event name. Under JPQL
			// equality a null eventName matches no rows.
			String strQuery = "SELECT ve FROM VisitEventJpa ve WHERE ve.parent.id = :parentId AND ve.eventName = :eventName";
			Query qry = getEntityManager().createQuery(strQuery);
			qry.setParameter("parentId", parentId);
			qry.setParameter("eventName", eventName);

			return qry.getResultList();
		}
		catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}

	}

	@Override
	public void deleteVisitEvents(Long visitId) throws QException {
		// A bulk delete goes straight to the database. VisitEventJpa instances already managed,
		// and any visitEvents list already loaded on a visit, keep their entries. executeUpdate
		// needs an active transaction.
		String queryString = "DELETE FROM VisitEventJpa ve WHERE ve.visit.id = :visitId";
		Query query = getEntityManager().createQuery(queryString);
		query.setParameter("visitId", visitId);
		query.executeUpdate();
	}

	@Override
	public VisitEventJpa findLastByVisit(Long visitId) throws QException {
		try {
			// The highest id is taken as the latest event, and setMaxResults(1) fetches only that
			// row.
			String strQuery = "SELECT ve FROM VisitEventJpa ve WHERE ve.visit.id = :visitId ORDER BY ve.id DESC";
			Query qry = getEntityManager().createQuery(strQuery);
			qry.setParameter("visitId", visitId);
			qry.setMaxResults(1);
			List<VisitEventJpa> visitEventJpas = qry.getResultList();
			// If the visit has no events, get(0) throws IndexOutOfBoundsException, and the catch
			// below wraps it like any other failure.
			return visitEventJpas.get(0);
		}
		catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}

	}

	@PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
}
