/*
 * Binds the generic JpaDao operations for CallingRuleToQueueTemplateJpa to the container-injected
 * entity manager of the "qp_agent" unit.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class CallingRuleToQueueTemplateJpaDao extends JpaDao<CallingRuleToQueueTemplateJpa> implements CallingRuleToQueueTemplateDao {

    @Override
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager em) {
        entityManager = em;        
    }

}
