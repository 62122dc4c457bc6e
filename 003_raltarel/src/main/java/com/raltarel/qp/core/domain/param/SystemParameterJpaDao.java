/*
 * Runs the JPQL queries behind SystemParameterDao against the qp_central persistence unit,
 * filtering on the profile id and the definition id inside the composite key. Every method turns
 * runtime persistence exceptions into QException.
 */
package com.raltarel.qp.core.domain.param;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class SystemParameterJpaDao extends JpaDao<SystemParameterJpa> implements SystemParameterDao {
	/**
	 * The container injects the entity manager through this setter into the field inherited from
	 * JpaDao.
	 */
	@PersistenceContext(unitName="qp_central")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager =  entityManager;
	}

	@Override
	public List<SystemParameterJpa> getParameters(Integer profileId) throws QException {
		try {
			TypedQuery<SystemParameterJpa> query = entityManager.createQuery(
					  "select sp from SystemParameterJpa sp"
                     +" where sp.primaryKey.profileId = :profileId"
					, SystemParameterJpa.class);
			query.setParameter("profileId", profileId);

			// A profile with no rows gives an empty list.
			return query.getResultList();
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}
	
	@Override
	public SystemParameterJpa getSystemParameter(Integer profileId, String key) throws QException {
		try {
			String queryStr = "select sp from SystemParameterJpa sp"
					+ " where sp.primaryKey.profileId = :profileId and sp.primaryKey.systemParameterDefinition.id = :key";
			TypedQuery<SystemParameterJpa> query = entityManager.createQuery(queryStr, SystemParameterJpa.class);
			query.setParameter("profileId", profileId);
			query.setParameter("key", key);
			// The profile and definition together form the primary key, so only one row can match.
			// No match raises NoResultException, which is turned into null below.
			return query.getSingleResult();
		} catch (NoResultException nre) {
			return null;
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public boolean parameterExists(Integer profileId, String key) throws QException {
		try {
			String queryStr = "select sp from SystemParameterJpa sp"
					+ " where sp.primaryKey.profileId = :profileId and sp.primaryKey.systemParameterDefinition.id = :key";
			TypedQuery<SystemParameterJpa> query = entityManager.createQuery(queryStr, SystemParameterJpa.class);
			query.setParameter("profileId", profileId);
			query.setParameter("key", key);
			// Checks the size of a result list instead of calling getSingleResult, so a missing
			// parameter gives false rather than an exception.
			return !query.getResultList().isEmpty();
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public List<SystemParameterJpa> findByGroup(String group) throws QException {
		try {
			String queryStr = "select sp from SystemParameterJpa sp"
					+ " where sp.primaryKey.systemParameterDefinition.id LIKE :key";
			TypedQuery<SystemParameterJpa> query = entityManager.createQuery(queryStr, SystemParameterJpa.class);
			// Appends the LIKE wildcard, so group "mail" matches every id that starts with "mail".
			// A % or _ inside group also acts as a wildcard, and rows of all profiles are
			// returned.
			query.setParameter("key", group + "%");
			return query.getResultList();
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}
}
