/*
 * Stateless DAO for BranchParameterJpa that inherits its operations from JpaDao and only receives
 * the qp_central EntityManager through container injection.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class BranchParameterJpaDao extends JpaDao<BranchParameterJpa> implements BranchParameterDao {
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
