/*
 * Implements the handler DAO on a JPA EntityManager from the qp_agent persistence unit, which the
 * setter must receive before any method runs. The write methods flush at once and turn any
 * RuntimeException from JPA into a QException through QExceptionUtil. The lookups, the event-name
 * query and the template cleanup let such exceptions pass unwrapped.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHandlerJpaDao<T extends AbstractHandlerJpa> implements BaseHandlerDao<T> {
	
	private static final Logger log = LoggerFactory.getLogger(BaseHandlerJpaDao.class);
	
	/**
	 * Selects handler names whose templateName equals the application id as text and whose domain
	 * matches the given one.
	 */
	private static final String JPQL_GET_APPLICATIONHANDLERS = "SELECT h.name FROM BaseHandlerJpa h " +
            "WHERE h.templateName = :appId AND h.handlerDomain = :domain ";

	/**
	 * Bulk-deletes handlers whose templateName no UnitJpa row uses, but keeps every SURFACE
	 * handler whatever its template.
	 */
	private static final String JPQL_DELETE_UNUSED_TEMPLATES = "DELETE BaseHandlerJpa h WHERE h.templateName NOT IN " +
            "(SELECT DISTINCT u.templateName FROM UnitJpa u) " +
            "AND h.handlerDomain != 'SURFACE'";

    protected EntityManager entityManager;
	

	@Override
	public T create(T entity) throws QException {
		try {
			entityManager.persist(entity);
			// Flushing sends the INSERT now, so a constraint failure is thrown inside this try and
			// wrapped, rather than surfacing later at commit.
			entityManager.flush();
			return entity;
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}
	
	@Override
	public T findById(Class<T> handlerClass, Object id) {
		return entityManager.find(handlerClass, id);
	}
	
	@Override
	public T update(T entity) throws QException {
		try {
			// merge returns the managed instance; callers must use the returned entity, not the
			// one they passed in.
			entity = entityManager.merge(entity);
			entityManager.flush();
			return entity;
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}
	
	@Override
	public void delete(T entity) throws QException {
		try {
			entityManager.remove(entity);
			entityManager.flush();
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}
	
	@Override
	public void deleteById(Class<T> handlerClass, Object id) throws QException {
		try {
			// The JPQL entity name comes from the simple class name, so class X gives "delete X h
			// where h.id = :id"; an entity given another name with @Entity(name) would not match.
			String deleteQuery = new StringBuilder("delete ")
					.append(handlerClass.getSimpleName())
					.append(" h where h.id = :id")
					.toString();
			entityManager.createQuery(deleteQuery).setParameter("id", id).executeUpdate();
			entityManager.flush();
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public List<String> findEventsByApplication(Integer appId, HandlerDomain domain) {
	
		
		return getEntityManager().createQuery(JPQL_GET_APPLICATIONHANDLERS, String.class)
				.setParameter("appId", appId.toString())
				.setParameter("domain", domain)
				.getResultList();
	}

	@Override
	public void cleanUpTemplates() {
		int deletedHandlers = 0;

            deletedHandlers = getEntityManager().createQuery(JPQL_DELETE_UNUSED_TEMPLATES).executeUpdate();

        if (log.isDebugEnabled()) {
            log.debug("Cleaned up {} unused handlers", deletedHandlers);
        }

	}
	
	protected EntityManager getEntityManager() {
		return this.entityManager;
	}

	@PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager em) {
		this.entityManager = em;
	}

	
}
