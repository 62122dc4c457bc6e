/*
 * Database access for TicketTemplateJpa entities, delegating create, read, update and delete to
 * the generic JpaDao and adding debug logging around each call. Each of the four write methods
 * clears the whole "ticketTemplateCache" so that template lookups cached elsewhere under that name
 * are not served stale after a change. The service-id lookup is a JPQL query that starts at
 * ServiceJpa and returns the ticket template linked to it. The entity manager for the "qp_agent"
 * persistence unit is injected through the setter and must be set before any query runs.
 */
package com.raltarel.qp.jiql.core.ticket;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.springframework.cache.annotation.CacheEvict;

/**
 * DAO-component for TicketTemplate objects.
 * <p>
 * Implements all access to the database for TicketTemplateJpa objects.
 *
 */
public class TicketTemplateJpaDao extends JpaDao<TicketTemplateJpa> implements TicketTemplateDao {

    /**
     * All entries are cleared rather than one key, because cached lookups are keyed by service id
     * and cannot be matched to the entity being written.
     */
    @CacheEvict(value = "ticketTemplateCache", allEntries = true)
    @Override
    public <E> E create(final E entity) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("TicketTemplateJpaDao.create");
        }
        return super.create(entity);
    }

    @CacheEvict(value = "ticketTemplateCache", allEntries = true)
    @Override
    public void delete(final TicketTemplateJpa entity) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("TicketTemplateJpaDao.delete("
                    + (entity != null ? entity.getId() : "").toString()
                    + ")");
        }
        super.delete(entity);
    }

    @CacheEvict(value = "ticketTemplateCache", allEntries = true)
    @Override
    public void deleteById(final Object id) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("TicketTemplateJpaDao.deleteById(" + id + ")");
        }
        super.deleteById(id);
    }

    @CacheEvict(value = "ticketTemplateCache", allEntries = true)
    @Override
    public <E> E update(final E jpa) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("TicketTemplateJpaDao.update");
        }
        return super.update(jpa);
    }

    /**
     * Reads do not touch the cache; the override only adds logging.
     */
    @Override
    public TicketTemplateJpa findById(final Object id) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("TicketTemplateJpaDao.findById(" + id + ")");
        }
        return super.findById(id);
    }

    @Override
    public TicketTemplateJpa findTicketTemplateForServiceId(Integer serviceId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("TicketTemplateJpaDao.findTicketTemplateForServiceId(" + serviceId + ")");
        }
        // The template is reached through the service's ticketTemplate association, so the query
        // returns whatever template the service row references.
        final String query = "select service.ticketTemplate FROM ServiceJpa service WHERE service.id = :serviceId";
        TypedQuery<TicketTemplateJpa> ticketTemplateQuery = entityManager.createQuery(query, TicketTemplateJpa.class);
        ticketTemplateQuery.setParameter("serviceId", serviceId);
        // Standard JPA getSingleResult throws NoResultException when no service has this id,
        // rather than returning null.
        return ticketTemplateQuery.getSingleResult();
    }

    /**
     * Sets the entity manager field used by the query above.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
