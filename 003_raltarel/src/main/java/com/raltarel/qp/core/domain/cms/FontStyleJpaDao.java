/*
 * Stateless bean giving font styles the generic JPA operations, bound to the central persistence
 * unit through setter injection.
 */
package com.raltarel.qp.core.domain.cms;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class FontStyleJpaDao extends JpaDao<FontStyleJpa> implements FontStyleDao {

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em) {
        entityManager = em;
    }

}
