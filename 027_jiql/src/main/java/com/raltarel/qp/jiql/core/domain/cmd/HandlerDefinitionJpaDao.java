/*
 * Stores handler definitions through JpaDao and keeps findById results in the Spring cache
 * handlerDefinitionJpaDaoMethodCache. Each create, update, delete and deleteById empties that
 * whole cache, so a later findById reloads from the database; the annotations act only on calls
 * made through the Spring proxy. Lookup by hash turns one specific error code into null, and the
 * cleanup removes definitions that no handler references.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * DAO for JQL handler definitions.
 */
public class HandlerDefinitionJpaDao extends JpaDao<HandlerDefinitionJpa> implements HandlerDefinitionDao {

  @Override
  @CacheEvict(value = "handlerDefinitionJpaDaoMethodCache", allEntries = true)
  public <E> E create(E entity) throws QException {
    return super.create(entity);
  }

  @Override
  @CacheEvict(value = "handlerDefinitionJpaDaoMethodCache", allEntries = true)
  public void delete(HandlerDefinitionJpa entity) throws QException {
    super.delete(entity);
  }

  @Override
  @CacheEvict(value = "handlerDefinitionJpaDaoMethodCache", allEntries = true)
  public void deleteById(Object id) throws QException {
    super.deleteById(id);
  }

  @Override
  @CacheEvict(value = "handlerDefinitionJpaDaoMethodCache", allEntries = true)
  public <E> E update(E entity) throws QException {
    return super.update(entity);
  }

  /**
   * The first call for an id reads the database; later calls with that id get the cached object
   * until a write evicts the cache.
   */
  @Override
  @Cacheable("handlerDefinitionJpaDaoMethodCache")
  public HandlerDefinitionJpa findById(Object id) throws QException {
    if (log.isDebugEnabled()) {
      log.debug("HandlerDefinitionJpaDao.findById(" + id + ")");
    }
    HandlerDefinitionJpa handler = (HandlerDefinitionJpa) super.findById(id);

    return handler;
  }

	@Override
	public HandlerDefinitionJpa getHandlerDefinitionFromImplementationHashCode(Integer hashCode)
			throws QException {
  	try {

            return (HandlerDefinitionJpa) entityManager
                    .createQuery("select hd from HandlerDefinitionJpa hd where hd.hashCode = :hashCode")
                    .setParameter("hashCode", hashCode).getSingleResult();


        } catch (RuntimeException e) {

  	    // The RuntimeException is converted first so its error code can be checked; E2001 yields
  	    // null and any other code is rethrown as the QException.
  	    QException qe = QExceptionUtil.createQException(e);
  	    if (qe.getErrorCode() == QExceptionCode.E2001.getCode()) {
          return null;
        }
  	    throw qe;
  	}
	}

	@Override
	public void cleanUpHandlerDefinitions() {
		int deletedDefinitions = 0;

		// Bulk JPQL delete of every definition whose id no BaseHandlerJpa row points to through
		// handlerDefinitionJpa.
		deletedDefinitions = getEntityManager()
                .createQuery("DELETE HandlerDefinitionJpa d WHERE d.id NOT IN (SELECT DISTINCT h.handlerDefinitionJpa.id FROM BaseHandlerJpa h)").executeUpdate();


        if (log.isDebugEnabled()) {
            log.debug("Cleaned up {} unused handler definition(s)/implementation(s)", deletedDefinitions);
        }
	}

	@PersistenceContext(unitName = "qp_agent")
  public void setEntityManager(EntityManager em) {
    this.entityManager = em;
  }
}
