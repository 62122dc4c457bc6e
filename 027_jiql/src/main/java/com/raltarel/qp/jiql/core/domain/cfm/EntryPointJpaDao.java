/*
 * Runs the EntryPointDao queries as JPQL over EntryPointJpa, selecting by the branch relation's id
 * and optionally by device type, origId and logicId. Each method wraps any JPA RuntimeException
 * into a QException with QExceptionUtil. The entity manager comes from container injection of unit
 * qp_agent in setEntityManager.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

public class EntryPointJpaDao extends JpaDao<EntryPointJpa> implements EntryPointDao {

	@Override
	public List<EntryPointJpa> getEntryPoints(Integer branchId) throws QException {
		try {
			String query = "SELECT e FROM EntryPointJpa e WHERE e.branch.id = :branchId";
			return getEntityManager().createQuery(query).setParameter("branchId", branchId)
					.getResultList();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public void deleteEntryPoints(Integer branchId) throws QException {
		try {
			// Bulk DELETE runs in the database without cascades and without touching EntryPointJpa
			// instances already loaded; the flush then writes pending changes of the persistence
			// context right away.
			String query = "DELETE FROM EntryPointJpa e WHERE e.branch.id = :branchId";
			getEntityManager().createQuery(query).setParameter("branchId", branchId).executeUpdate();
			getEntityManager().flush();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

    @Override
    public List<EntryPointJpa> getEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException {
        try {
            String queryStr = "SELECT ep FROM EntryPointJpa ep WHERE ep.branch.id = :branchId AND ep.deviceTypes LIKE :deviceType";
            TypedQuery<EntryPointJpa> query = getEntityManager().createQuery(queryStr, EntryPointJpa.class);
            query.setParameter("branchId", branchId);
            // The value is wrapped in % wildcards so any stored deviceTypes string containing it
            // matches, e.g. "A" matches "B,A,C"; a null deviceType becomes the text "%null%"
            // through string concatenation.
            query.setParameter("deviceType", "%" + deviceType + "%");
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

	@Override
	public List<EntryPointJpa> findByBranchAndOrigId(Integer branchId, Integer origId) throws QException {
		try {
			String queryString = "SELECT ep FROM EntryPointJpa ep WHERE ep.branch.id = :branchId AND ep.origId = :origId";
			TypedQuery<EntryPointJpa> query = getEntityManager().createQuery(queryString, EntryPointJpa.class);
			query.setParameter("branchId", branchId);
			query.setParameter("origId", origId);
			// Can return several entry points for one origId in a branch;
			// findByBranchOrigIdAndLogicId adds logicId to pick one.
			return query.getResultList();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public EntryPointJpa findByBranchOrigIdAndLogicId(Integer branchId, Integer origId, Integer logicId)
			throws QException {
		try {
			String queryString = "SELECT ep FROM EntryPointJpa ep WHERE ep.branch.id = :branchId AND ep.origId = :origId AND ep.logicId = :logicId";
			TypedQuery<EntryPointJpa> query = getEntityManager().createQuery(queryString, EntryPointJpa.class);
			query.setParameter("branchId", branchId);
			query.setParameter("origId", origId);
			query.setParameter("logicId", logicId);
			// getSingleResult throws NoResultException or NonUniqueResultException when zero or
			// several rows match; both arrive in the catch and become QException.
			return query.getSingleResult();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@PersistenceContext(unitName="qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

}
