/*
 * Stateless bean supplying the inherited generic JpaDao operations for VerticalMessageDataHolder.
 * Its only code hands the container-injected qp_central entity manager to the entityManager field
 * that JpaDao declares.
 */
package com.raltarel.qp.surfaceexplorer.dao;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class VerticalMessageDataHolderJpaDao extends JpaDao<VerticalMessageDataHolder> implements
        VerticalMessageDataHolderDao {

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em) {
        this.entityManager = em;
    }

}
