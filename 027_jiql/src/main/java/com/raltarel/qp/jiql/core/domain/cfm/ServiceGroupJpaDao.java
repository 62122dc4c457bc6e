/*
 * Runs service group lookups as JPQL on the entity manager inherited from JpaDao, which the
 * container injects for the qp_agent unit through setEntityManager. Each runtime failure from a
 * query is rewrapped as a QException by QExceptionUtil.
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

public class ServiceGroupJpaDao extends JpaDao<ServiceGroupJpa> implements ServiceGroupDao {
	
	@Override
	public List<ServiceGroupJpa> findByOrigId(Integer origId) throws QException {
		try {
			String strQuery = "SELECT sg FROM ServiceGroupJpa sg " +
					"WHERE sg.origId = :origId";
			Query query = getEntityManager().createQuery(strQuery);
			query.setParameter("origId", origId);
			return (List<ServiceGroupJpa>)query.getResultList();
		} catch (NoResultException e) {
			return null;
		} catch( RuntimeException e ) {
			throw QExceptionUtil.createQException( e );
		}
	}

	@Override
	public List<Integer> getAllUsedServiceGroupIds() throws QException {
		try {
			// Joining through BranchJpa.serviceGroups keeps only groups attached to at least one
			// branch, and DISTINCT turns a group shared by several branches into a single id.
			String queryStr = "SELECT DISTINCT sg.id FROM BranchJpa b JOIN b.serviceGroups sg";
			TypedQuery<Integer> q = entityManager.createQuery(queryStr, Integer.class);

			return q.getResultList();
		} catch (NoResultException nre) {
			return null;
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}


	@PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}	
	
}
