/*
 * Stateless JPA DAO for FaultJpa, exposed locally as FaultDao, with its persistence operations
 * inherited from JpaDao.
 */
package com.raltarel.qp.core.domain.fm;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
@Local(FaultDao.class)
public class FaultJpaDao extends JpaDao<FaultJpa> implements FaultDao
{
    /**
     * The container injects the qp_central persistence context here, and the inherited
     * entityManager field then serves every query.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em)
    {
        super.entityManager = em;
    }
}
