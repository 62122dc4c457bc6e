/*
 * Runs JPQL against UnitTemplateJpa entities using the entity manager injected for the qp_agent
 * persistence unit. A name lookup returns the single match, or null when nothing matches or the
 * query fails. cleanUp deletes, in one bulk statement, every template whose name no UnitJpa uses
 * as its templateName.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.domain.JpaDao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

public class UnitTemplateJpaDao extends JpaDao<UnitTemplateJpa> implements UnitTemplateDao {

    private static final String JPQL_FIND_UNITTEMPLATE_BY_NAME = "SELECT t FROM UnitTemplateJpa t where t.name = :name";
    private static final String JPQL_DELETE_UNUSED_TEMPLATE_PARAMETERS = "DELETE UnitTemplateJpa ut WHERE ut.name NOT IN "
            + "(SELECT DISTINCT u.templateName FROM UnitJpa u)";

    @Override
    public UnitTemplateJpa findUnitTemplateByName(String name) {
        UnitTemplateJpa unitTemplate = null;

        try {
            // NoResultException is logged at debug level and any other failure at error level;
            // both leave the result null, so callers cannot tell a missing template from a failed
            // query.
            unitTemplate = (UnitTemplateJpa) getEntityManager().createQuery(JPQL_FIND_UNITTEMPLATE_BY_NAME).setParameter("name", name).getSingleResult();
        } catch (NoResultException noresult) {
            log.debug("Could not find UnitTemplate with name {}", name);
        } catch (Exception e) {
            log.error("Could not lookup unit template [" + name + "]. Database runtime exception", e);
        }

        return unitTemplate;
    }

    @Override
    public void cleanUp() {
        // Bulk JPQL deletes bypass the persistence context and need an active transaction;
        // templates already loaded in this entity manager stay in memory.
        getEntityManager().createQuery(JPQL_DELETE_UNUSED_TEMPLATE_PARAMETERS).executeUpdate();
    }

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
