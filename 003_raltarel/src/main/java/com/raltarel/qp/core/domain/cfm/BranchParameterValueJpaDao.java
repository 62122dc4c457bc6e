/*
 * Stateless DAO for BranchParameterValueJpa that relies on JpaDao for its operations and receives
 * the qp_central EntityManager through container injection.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class BranchParameterValueJpaDao extends JpaDao<BranchParameterValueJpa> implements BranchParameterValueDao {
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
