/*
 * JPA-backed service point session DAO; its only own code injects the qp_agent entity manager into
 * the field the inherited generic operations use.
 */
package com.raltarel.qp.jiql.core.domain.stat;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class StatServicePointSessionJpaDao extends JpaDao<StatServicePointSessionJpa> implements
		StatServicePointSessionDao {

    @PersistenceContext(unitName="qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
