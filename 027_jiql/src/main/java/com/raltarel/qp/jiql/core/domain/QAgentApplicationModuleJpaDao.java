/*
 * Binds the generic JpaDao operations to QAgentApplicationModuleJpa, with the entity manager
 * injected for the qp_agent persistence unit through the setter.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class QAgentApplicationModuleJpaDao extends JpaDao<QAgentApplicationModuleJpa> implements QAgentApplicationModuleDao {

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
