/*
 * Looks up rule action templates with JPQL against the "qp_central" persistence unit. The
 * container injects that unit's EntityManager through setEntityManager into the field inherited
 * from JpaDao, and every query here needs it set first. The two list queries return their results
 * directly, with an empty list when nothing matches. The two single-row lookups turn persistence
 * failures into QException, and they treat a missing row differently: one raises QException, the
 * other returns null.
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
public class RuleActionTemplateJpaDao extends JpaDao<RuleActionTemplateJpa> implements RuleActionTemplateDao{
	public RuleActionTemplateJpaDao() {
		super();
	}

	@Override
	public List<RuleActionTemplateJpa> getActionTemplates(RuleType ruleType) {
		TypedQuery<RuleActionTemplateJpa> query = entityManager.createQuery(
				"select t from RuleActionTemplateJpa t where t.ruleType = :ruleType",
				RuleActionTemplateJpa.class);
		query.setParameter("ruleType", ruleType);
		return query.getResultList();
	}
	
	@Override
	public List<RuleActionTemplateJpa> getAllActionTemplates() {
		TypedQuery<RuleActionTemplateJpa> query = entityManager.createQuery(
				"select t from RuleActionTemplateJpa t",
				RuleActionTemplateJpa.class);
		return query.getResultList();
	}

	/**
	 * getSingleResult throws NoResultException when nothing matches and NonUniqueResultException
	 * when several rows share this description and rule type. Both are RuntimeExceptions, so the
	 * catch turns either case into a QException.
	 */
	@Override
	public RuleActionTemplateJpa findRuleActionTemplate(String actionDescription, RuleType ruleType) throws QException {
		try {
			TypedQuery<RuleActionTemplateJpa> query = entityManager.createQuery(
						"select t from RuleActionTemplateJpa t where t.description = :description "
						+ "and t.ruleType = :ruleType",
						RuleActionTemplateJpa.class);
			query.setParameter("description", actionDescription);
			query.setParameter("ruleType", ruleType);
			return query.getSingleResult();
		} catch(RuntimeException e){
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public RuleActionTemplateJpa findByActionClassAndCommand(String implementation, String command) throws QException
	{
		try {
			TypedQuery<RuleActionTemplateJpa> query = entityManager
				.createQuery("select t "
					+ "from RuleActionTemplateJpa t "
					+ "where t.actionClass = :actionClass "
					+ "and t.command = :command", RuleActionTemplateJpa.class);
			query.setParameter("actionClass", implementation);
			query.setParameter("command", command);
			return query.getSingleResult();
		} catch (NoResultException nre) {
			return null;
		} catch(RuntimeException e){
			throw QExceptionUtil.createQException(e);
		}
	}

	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager entityManager){
		this.entityManager = entityManager;
	}

}
