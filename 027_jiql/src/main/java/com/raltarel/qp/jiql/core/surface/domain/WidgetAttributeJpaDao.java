/*
 * Gives widget attribute entities the generic JPA data access of JpaDao, with the container
 * injecting the EntityManager for the qp_agent persistence unit through the setter.
 */
package com.raltarel.qp.jiql.core.surface.domain;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Extension of JpaDao implementing WidgetAttributeDao.
 */

public class WidgetAttributeJpaDao extends JpaDao<JiqlWidgetAttributeJpa> implements WidgetAttributeDao {

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
