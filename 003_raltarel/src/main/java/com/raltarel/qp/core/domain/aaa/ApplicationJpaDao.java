/*
 * Serves ApplicationJpa entities through a local stateless bean bound to the qp_central
 * persistence unit, and returns all stored applications as a set.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;

import java.util.HashSet;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
@Local(ApplicationDao.class)
public class ApplicationJpaDao extends JpaDao<ApplicationJpa> implements ApplicationDao {
    @Override
    public Set<Application> getApplications() throws QException {
        Set<Application> applications = new HashSet<Application>();
        // Each entity goes into a HashSet, and ApplicationJpa keeps Object identity for equals, so
        // two distinct entities are never merged.
        for (Application application : super.getAll()) {
            applications.add(application);
        }
        return applications;
    }

    /**
     * The container injects the entity manager for qp_central through this setter.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
