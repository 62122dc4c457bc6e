/*
 * Reads the published ticket templates that belong to a branch profile, using the qp_central
 * entity manager that the container injects through setEntityManager.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.core.domain.publish.PublishedTicketTemplateDao;
import com.raltarel.qp.core.domain.publish.PublishedTicketTemplateJpa;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
@Local(PublishedTicketTemplateDao.class)
public class PublishedTicketTemplateJpaDao extends JpaDao<PublishedTicketTemplateJpa> implements PublishedTicketTemplateDao {

    @Override
    public List<PublishedTicketTemplateJpa> getTemplatesForBranchProfile(Integer branchProfileId) {
        // Filters on the id of each template's branch profile, and an unknown id gives an empty
        // list. There is no try block, so runtime failures are not converted to QException.
        return entityManager
                .createQuery("select tt from PublishedTicketTemplateJpa tt WHERE tt.branchProfileJpa.id = :branchProfileId").setParameter("branchProfileId", branchProfileId)
                .getResultList();
    }

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;

    }
}
