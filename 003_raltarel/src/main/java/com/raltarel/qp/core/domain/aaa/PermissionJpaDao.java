/*
 * Stateless EJB exposed locally as PermissionDao, with all data access inherited from JpaDao for
 * PermissionJpa.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
@Local({PermissionDao.class})
public class PermissionJpaDao extends JpaDao<PermissionJpa> implements PermissionDao {

    // The container calls this setter with an entity manager for the qp_central unit, filling the
    // inherited field that the JpaDao operations use.
    @PersistenceContext(unitName = "qp_central")
    @Override
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    
}
