/*
 * Gives each entity a JPA-backed Dao over an EntityManager that the subclass supplies through
 * setEntityManager, which must be called before any data method since they all read that field.
 * The constructor finds the entity class from the subclass's type argument and prebuilds the JPQL
 * for getAll and deleteById from its simple name. Write methods flush straight after persist,
 * merge or remove so database errors land in their catch. There they are logged and rethrown as
 * QException. exists assembles a count query from a sorted map whose keys double as field paths
 * and parameter names.
 */
package com.raltarel.qp.core.domain;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base DAO class implementing the Dao interface using JPA
 * 
 * Applications should extend this class for each entity they want to create a
 * DAO for.
 * 
 */
public abstract class JpaDao<E> implements Dao<E> {

	// Members
	protected final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Null until a subclass's setEntityManager runs.
	 */
	protected EntityManager entityManager;
	/**
	 * Raw class resolved once in the constructor; used by find and as the entity name in every
	 * built query.
	 */
	protected Class entityClass;
	protected String getAllQuery;
	protected String deleteQuery;

	/**
	 * Reads E from the type argument of the nearest parameterized superclass, so that container
	 * proxies subclassing a DAO find it too.
	 */
	public JpaDao() {
		// Get the entity class
		Class<?> type = getClass();
		// Walks up from the runtime class to the first parameterized superclass: for UserDao
		// extends JpaDao<User> the loop never runs, while for a subclass of UserDao it steps up
		// once; each DAO must therefore have a parameterized ancestor.
		while (!(type.getGenericSuperclass() instanceof ParameterizedType)) {
			type = type.getSuperclass();
		}
		ParameterizedType genericSuperclass = (ParameterizedType) type.getGenericSuperclass();
		// The first type argument must be a concrete class; a type variable there fails this cast.
		entityClass = (Class) genericSuperclass.getActualTypeArguments()[0];

		// Create JPQL queries for getAll and delete
		this.getAllQuery = "select e from " + this.entityClass.getSimpleName() + " e";
		// For User this yields "delete User e where e.id = :id", so the entity needs an attribute
		// named id.
		this.deleteQuery = "delete " + this.entityClass.getSimpleName() + " e where e.id = :id";
	}

	// Interface
	@Override
	public <E> E create(E entity) throws QException {
		try {
			// persist makes the passed instance itself managed, so that same object is returned.
			this.entityManager.persist(entity);
			this.entityManager.flush();
			return entity;
		} catch (RuntimeException rte) {
			log.error("Error creating entity {}", entity, rte);
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public <E> E update(E entity) throws QException {
		try {
			// merge returns a managed copy, and reassigning means the caller gets that copy rather
			// than the argument.
			entity = this.entityManager.merge(entity);
			this.entityManager.flush();
			return entity;
		} catch (RuntimeException rte) {
			log.error("Error updating entity {}", entity, rte);
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public <E> List<E> updateAll(List<E> entityList) throws QException {
		try {
			for (E entity : entityList) {
				// merge results are discarded, so the returned list holds the original instances,
				// not managed copies.
				this.entityManager.merge(entity);
			}
			this.entityManager.flush();
			return entityList;
		} catch (RuntimeException rte) {
			log.error("Error updating entity list", rte);
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public void delete(E entity) throws QException {
		try {
			// JPA's remove rejects detached instances with IllegalArgumentException, which is
			// caught and wrapped below.
			this.entityManager.remove(entity);
			this.entityManager.flush();
		} catch (RuntimeException rte) {
			log.error("Error deleting entity {}", entity, rte);
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public void deleteById(Object id) throws QException {
		try {
			// A bulk JPQL delete runs directly against the database, so instances already loaded
			// in the persistence context are not removed from it.
			this.entityManager.createQuery(deleteQuery).setParameter("id", id).executeUpdate();
			this.entityManager.flush();
		} catch (RuntimeException rte) {
			log.error("Error deleting by id entity {}", id, rte);
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public void deleteAll() throws QException {
		// Loads every row, then deletes one at a time with a flush each; the first failure throws
		// and stops the loop after earlier deletes have run.
		for (E entity : getAll()) {
			delete(entity);
		}
	}

	@Override
	public <E> E findById(Object id) throws QException {
		try {
			// find yields null when no row has this id, and that null is returned as is.
			Object entity = this.entityManager.find(this.entityClass, id);
			if (entity == null) {
				return null;
			} else {
				return (E) entity;
			}
		} catch (RuntimeException rte) {
			log.error("Error finding entity by id {} ", id, rte);
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public List<E> getAll() throws QException {
		@SuppressWarnings("unchecked")
		List<E> entities = entityManager.createQuery(getAllQuery).getResultList();
		return entities;
	}

	@Override
	public boolean exists(TreeMap<String, Object> parameters) throws QException {
		// Rejected up front because an empty map would leave the query ending in "where " with no
		// condition; the error carries the entity's simple name.
		if (parameters == null || parameters.size() < 1) {
			throw new QException(QExceptionCode.E2206,
					new String[] { this.entityClass.getSimpleName() });
		}
		String jpql = getExistQuery(parameters);
		TypedQuery<Long> query = entityManager.createQuery(jpql, Long.class);
		// Each key is bound under its own name, matching the ":key" placeholders that
		// getExistQuery wrote.
		for (String parameterKey : parameters.keySet()) {
			query.setParameter(parameterKey, parameters.get(parameterKey));
		}
		Long singleResult = query.getSingleResult();
		// count(*) gives a Long; any match above zero means true.
		return singleResult > 0;
	}

	protected String getExistQuery(TreeMap<String, Object> parameters) {
		// Keys are appended into the JPQL text in TreeMap order: {name, code} for User gives
		// "select count(*) as num_results from User e where e.code = :code and e.name = :name".
		StringBuilder jpql = new StringBuilder("select count(*) as num_results from ");
		jpql.append(this.entityClass.getSimpleName());
		jpql.append(" e where ");
		boolean addAnd = false;
		for (String parameterKey : parameters.keySet()) {
			// Only the first condition gets no " and " prefix.
			jpql.append(addAnd ? " and " : "");
			jpql.append("e.");
			jpql.append(parameterKey);
			jpql.append(" = :");
			jpql.append(parameterKey);
			addAnd = true;
		}
		return jpql.toString();
	}

	// Accessors
	protected EntityManager getEntityManager() {
		return this.entityManager;
	}

	// To be implemented by child classes
	public abstract void setEntityManager(EntityManager entityManager);

}
