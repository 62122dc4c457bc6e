/*
 * Finds segmentation rules by joining each rule to its conditions and matching each condition's
 * template id. Any runtime failure is wrapped in QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class SegmentationRuleJpaDao extends JpaDao<SegmentationRuleJpa> implements SegmentationRuleDao {

	@Override
	public List<SegmentationRuleJpa> getSegmentationRulesByRuleConditionTemplate(RuleConditionTemplateJpa ruleConditionTemplate)
	throws QException {
		try {
			// The inner join returns a rule once for each matching condition, so a rule with two
			// conditions on the same template comes back twice. Rules with no conditions never
			// appear.
			TypedQuery<SegmentationRuleJpa> query = entityManager.createQuery(
					"select s from SegmentationRuleJpa s JOIN s.conditions c WHERE c.conditonTemplate.id = :ruleConditionTemplateId",
					SegmentationRuleJpa.class);
			// A null template makes getId() throw NullPointerException inside the try, and the
			// catch turns that into QException as well.
			query.setParameter("ruleConditionTemplateId", ruleConditionTemplate.getId());
			return query.getResultList();
		} catch(RuntimeException e){
			throw QExceptionUtil.createQException(e);
		}
	}

	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager entityManager){
		this.entityManager = entityManager;
	}
}
