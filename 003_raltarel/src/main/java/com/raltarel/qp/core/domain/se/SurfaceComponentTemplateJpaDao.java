/*
 * Stateless bean that gives component templates the generic JpaDao operations, backed by the
 * qp_central EntityManager the container injects through setEntityManager.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class SurfaceComponentTemplateJpaDao extends JpaDao<SurfaceComponentTemplate> implements SurfaceComponentTemplateDao {

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }


}
