/*
 * Implements RuleConditionTemplateDao with JPQL against the "qp_central" unit, using the
 * EntityManager that the container sets through setEntityManager. The lookup by rule type and
 * description treats a missing row as an error and raises QException. The lookup by condition
 * class returns null when nothing matches. Both wrap other runtime failures in QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.domain.RuleType;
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
public class RuleConditionTemplateJpaDao extends JpaDao<RuleConditionTemplateJpa> implements RuleConditionTemplateDao {

	public RuleConditionTemplateJpaDao() {
		super();
	}

	@Override
	public List<RuleConditionTemplateJpa> getConditionTemplates(RuleType ruleType) {
		TypedQuery<RuleConditionTemplateJpa> query = entityManager.createQuery(
				"select t from RuleConditionTemplateJpa t where t.ruleType = :ruleType",
				RuleConditionTemplateJpa.class);
		query.setParameter("ruleType", ruleType);
		return query.getResultList();
	}

	/**
	 * If no row matches, or more than one does, getSingleResult throws, and the catch turns that
	 * into QException, so this method never returns null.
	 */
	@Override
	public RuleConditionTemplateJpa getConditionTemplate(RuleType ruleType, String description) throws QException {
		try {
			String queryStr = "select t from RuleConditionTemplateJpa t where t.ruleType = :ruleType "
				+ "AND t.description = :description";
			TypedQuery<RuleConditionTemplateJpa> query = entityManager.createQuery(queryStr,
					RuleConditionTemplateJpa.class);
			query.setParameter("ruleType", ruleType);
			query.setParameter("description", description);
			return query.getSingleResult();
		} catch(RuntimeException e){
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public RuleConditionTemplateJpa findByConditionClassAndDescription(String implementation, String description)
			throws QException {
		try {
			String queryStr = "select t from RuleConditionTemplateJpa t where t.conditionClass = :implementation "
					+ "AND t.description = :description";
			TypedQuery<RuleConditionTemplateJpa> query = entityManager.createQuery(queryStr,
					RuleConditionTemplateJpa.class);
			query.setParameter("implementation", implementation);
			query.setParameter("description", description);
			return query.getSingleResult();
		} catch (NoResultException nre){
			return null;
		} catch(RuntimeException e){
			throw QExceptionUtil.createQException(e);
		}
	}

	/**
	 * The container injects the "qp_central" EntityManager here, and every query in this class
	 * uses it.
	 */
	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager entityManager){
		this.entityManager = entityManager;
	}
}
