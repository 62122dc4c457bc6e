/*
 * JPA data access for branch configuration rows and queued branch publish tasks, through the
 * entity manager injected for the qp_agent unit. Runtime failures are mostly turned into
 * QException, but deleteBranchPublishTask logs them and returns false.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class BranchConfigJpaDao extends JpaDao<BranchConfigJpa> implements BranchConfigDao {

	private static final String JPQL_GET_VERSION_FOR_BRANCH = "SELECT bc.version FROM BranchConfigJpa bc WHERE bc.branchId = :bid";

	@Override
	public Integer getVersion(Integer branchId) throws QException {
		// Stays 0 when the branch has no row, or when the converted exception has code 2001 and is
		// suppressed.
		int version = 0;
		try {
			List resultList = getEntityManager()
					.createQuery("SELECT bc.version FROM BranchConfigJpa bc WHERE bc.branchId = :bid")
					.setParameter("bid", branchId).getResultList();
			// branchId is the entity's id, so at most one row is expected and the first is taken.
			if (resultList.size() > 0) {
				version = (Integer) resultList.get(0);
			}
		} catch (RuntimeException e) {
			QException qpe = QExceptionUtil.createQException(e);
			if (qpe.getErrorCode() != 2001) {
				throw qpe;

			}
		}
		return version;
	}

	@Override
	public void deleteByBranch(Integer branchId) throws QException {
		try {
			String queryString = "DELETE FROM BranchConfigJpa bc WHERE bc.branchId = :branchId";
			Query query = getEntityManager().createQuery(queryString);
			query.setParameter("branchId", branchId);
			query.executeUpdate();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public void addBranchPublish(Integer id, Integer version, String branchConfigurationTimestamps,
			String widgetVersions) throws QException {
		try {
			BranchPublishJpa entry = new BranchPublishJpa(id, version, branchConfigurationTimestamps, widgetVersions);
			// merge inserts a new entry or updates one with the same id. flush forces the write
			// inside the try, so database errors surface here as QException.
			entityManager.merge(entry);
			entityManager.flush();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public BranchPublishJpa getBranchPublishTask() {
		// Picks the earliest task by timeStamp; returns null when none are stored. Failures here
		// are not wrapped.
		Query q = entityManager.createQuery("SELECT p FROM BranchPublishJpa p ORDER BY p.timeStamp");
		q.setMaxResults(1);
		List<BranchPublishJpa> ids = q.getResultList();
		return ids.isEmpty() ? null : ids.get(0);
	}

	@Override
	public boolean deleteBranchPublishTask(Integer id) {
		boolean success = false;
		try {
			int rows = entityManager.createQuery("DELETE FROM BranchPublishJpa p WHERE p.id = :id")
					.setParameter("id", id).executeUpdate();
			// True only if a row was removed; an unknown id gives false, as does any caught
			// exception.
			success = rows > 0;
		} catch (Exception e) {
			log.warn("Could not remove branch publish task with id : " + id + " : " + e.getMessage(),
					QException.getQPStackTrace(e));
		}
		return success;
	}

	@PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

}
