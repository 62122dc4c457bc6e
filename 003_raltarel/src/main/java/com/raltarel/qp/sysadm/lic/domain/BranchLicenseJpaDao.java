/*
 * Stateless bean supplying JpaDao operations for branch licenses. The container injects the
 * qp_central persistence context into the inherited entityManager.
 */
package com.raltarel.qp.sysadm.lic.domain;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class BranchLicenseJpaDao
    extends JpaDao<BranchLicenseJpa>
    implements BranchLicenseDao {

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em) {
        entityManager = em;
    }

}
