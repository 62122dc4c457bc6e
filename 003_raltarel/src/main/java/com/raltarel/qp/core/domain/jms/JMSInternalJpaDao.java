/*
 * Stateless JPA DAO for JMSInternalJpa, exposed locally as JMSInternalDao, relying entirely on
 * inherited JpaDao operations.
 */
package com.raltarel.qp.core.domain.jms;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
@Local(JMSInternalDao.class)
public class JMSInternalJpaDao extends JpaDao<JMSInternalJpa> implements JMSInternalDao
{
    /**
     * Setter injection stores the qp_central context in the inherited field used by the base
     * operations.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em)
    {
        super.entityManager = em;
    }
}
