/*
 * Binds the generic JpaDao operations for CallingRuleConditionJpa to the container-injected entity
 * manager of the "qp_agent" unit.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class CallingRuleConditionJpaDao extends JpaDao<CallingRuleConditionJpa> implements CallingRuleConditionDao {

    @Override
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager em) {
        entityManager = em;
    }
}
