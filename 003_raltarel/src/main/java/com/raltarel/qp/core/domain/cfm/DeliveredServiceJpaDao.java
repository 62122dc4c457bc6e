/*
 * Stateless EJB that implements DeliveredServiceDao with only the inherited JpaDao operations,
 * plus container injection of the qp_central EntityManager.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class DeliveredServiceJpaDao extends JpaDao<DeliveredServiceJpa> implements DeliveredServiceDao {
    public DeliveredServiceJpaDao() {
    }
    
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
