/*
 * Stateless EJB that reads calling-rule data from the qp_central persistence unit, building on the
 * generic JpaDao base. The container injects the EntityManager through setEntityManager, and both
 * queries use it. Each RuntimeException raised while a query is built or run becomes a QException
 * through QExceptionUtil.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class CallingRuleJpaDao extends JpaDao<CallingRuleJpa>
                               implements CallingRuleDao {

    @Override
    public Set<Integer> getRuleIdsForWorkProfile(Integer id)
                                          throws QException {
        try {
            // Joins each work profile to its rules collection and keeps only the rule ids, so an
            // unknown profile id or a profile without rules yields an empty set.
            TypedQuery<Integer> query =
                entityManager.createQuery("select r.id from " +
                                          "WorkProfileJpa w " +
                                          "join w.rules r " +
                                          "where w.id = :id", Integer.class);
            query.setParameter("id", id);
            List<Integer> ruleIds = query.getResultList();
            // The HashSet drops repeated ids and keeps no order.
            return new HashSet<Integer>(ruleIds);
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }


    @Override
    public List<CallingRuleJpa> getCallingRulesUsingRuleActionTemplate(RuleActionTemplateJpa ruleActionTemplate)
            throws QException{
        try {
            TypedQuery<CallingRuleJpa> query = entityManager.createQuery(
                    "select c from CallingRuleJpa c WHERE c.action.id = :ruleActionTemplateId",
                    CallingRuleJpa.class);
            // A null template fails here with a NullPointerException inside the try, so it also
            // surfaces as a QException.
            query.setParameter("ruleActionTemplateId", ruleActionTemplate.getId());
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
