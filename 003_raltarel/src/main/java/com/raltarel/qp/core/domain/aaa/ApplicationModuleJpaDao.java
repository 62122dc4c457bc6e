/*
 * Runs JPQL queries for application modules inside a local stateless bean bound to the qp_central
 * unit. findApplicationModules normalizes its arguments, then either delegates to findAll or adds
 * a filter on the application id. Both methods collect their results into a HashSet, which merges
 * rows that share a module id.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.core.domain.JpaDao;

import java.util.HashSet;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
@Local(ApplicationModuleDao.class)
public class ApplicationModuleJpaDao extends JpaDao<ApplicationModuleJpa> implements ApplicationModuleDao {

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Set<ApplicationModule> findAll(ApplicationModule.ApplicationTypeSelection selection) {
        Query query = null;
        // Each selection maps to one query; DISTRIBUTABLE and NON_DISTRIBUTABLE filter on the
        // stored integer flag being 1 or 0. The last case needs no break because nothing follows
        // it.
        switch (selection) {
            case ANY: {
                query = getEntityManager().createQuery("select a from ApplicationModuleJpa a");
                break;
            }
            case DISTRIBUTABLE: {
                query = getEntityManager().createQuery("select a from ApplicationModuleJpa a where a.distributed = 1");
                break;
            }
            case NON_DISTRIBUTABLE: {
                query = getEntityManager().createQuery("select a from ApplicationModuleJpa a where a.distributed = 0");
            }
        }
        Set<ApplicationModule> set = new HashSet<ApplicationModule>();
        set.addAll(query.getResultList());
        return set;
    }

    @Override
    public Set<ApplicationModule> findApplicationModules(String applicationId, ApplicationModule.ApplicationTypeSelection selection) {
        Query query = null;
        // A null selection is treated as ANY, so callers may omit it.
        if (selection == null) {
            ApplicationModule.ApplicationTypeSelection selection1 = selection;
            selection = ApplicationModule.ApplicationTypeSelection.ANY;
        }

        // Without an application id the search covers every application and keeps only the type
        // filter.
        if (applicationId == null) {
            return findAll(selection);
        }

        switch (selection) {
            case ANY: {
                query = getEntityManager().createQuery("select a from ApplicationModuleJpa a where a.application.id = :applicationId");
                break;
            }
            case DISTRIBUTABLE: {
                query = getEntityManager().createQuery("select a from ApplicationModuleJpa a where a.distributed = 1 and a.application.id = :applicationId");
                break;
            }
            case NON_DISTRIBUTABLE: {
                query = getEntityManager().createQuery("select a from ApplicationModuleJpa a where a.distributed = 0 and a.application.id = :applicationId");
            }
        }
        // Every branch's query names :applicationId, so one binding serves all of them. Example:
        // ("cfm", DISTRIBUTABLE) returns the modules of application cfm whose distributed value is
        // 1.
        query.setParameter("applicationId", applicationId);
        Set<ApplicationModule> set = new HashSet<ApplicationModule>();
        set.addAll(query.getResultList());
        return set;
    }
}
