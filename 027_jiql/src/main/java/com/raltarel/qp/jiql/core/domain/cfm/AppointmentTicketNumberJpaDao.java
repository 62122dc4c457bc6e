/*
 * Binds the generic JpaDao operations for AppointmentTicketNumberJpa to the entity manager of the
 * "qp_agent" persistence unit, which the container injects.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class AppointmentTicketNumberJpaDao extends JpaDao<AppointmentTicketNumberJpa> implements AppointmentTicketNumberDao {

    @Override
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager em) {
        entityManager = em;        
    }

}
