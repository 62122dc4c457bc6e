/*
 * JPA-backed font style DAO whose only addition to the inherited generic operations is injecting
 * the qp_agent entity manager.
 */
package com.raltarel.qp.jiql.core.domain.cms;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class FontStyleJpaDao extends JpaDao<FontStyleJpa> implements FontStyleDao {

    @PersistenceContext(unitName="qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }


}
