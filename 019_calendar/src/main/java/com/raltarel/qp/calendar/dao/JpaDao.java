/*
 * Provides a generic JPA data-access base for one entity type, which the constructor reads from
 * the subclass's type argument and uses to prebuild JPQL strings for listing, deleting and lookups
 * by publicId or qpId. The create, update and delete methods flush at once and turn any runtime
 * failure into a CalException with a code for that operation. getAll with a parameter map, search
 * and searchWithLike each build a Criteria query on one root, add predicates derived from request
 * keys and, for the first two, an optional start/end range, then pass the typed query to
 * applyPaging before running it. All queries go through the injected entityManager, which with the
 * prebuilt strings is the only shared state.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.SingularAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public abstract class JpaDao <E> implements Dao<E> {
	
	/**
	 * Built from getClass(), so log entries carry the concrete subclass's name rather than JpaDao.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	@PersistenceContext(unitName = "calendarPU")
	protected EntityManager entityManager;

	/**
	 * Raw Class of the managed entity, set once in the constructor and used by find, the Criteria
	 * roots, the metamodel lookup and error messages.
	 */
	protected Class entityClass;

	/**
	 * The four JPQL strings are built from the entity's simple name, which must match the entity
	 * name JPA knows; for ResourceGroup the list query reads select e from ResourceGroup e.
	 */
	protected String getAllQuery;

	protected String getByPublicIdQuery;

	protected String getByQpIdQuery;

	protected String deleteQuery;

	public JpaDao() {
		// The cast needs getClass() to have a parameterized direct superclass, as in
		// ResourceGroupJpaDao extends JpaDao<ResourceGroup>; a raw extension fails here with a
		// ClassCastException, and index 0 takes the single type argument.
		final ParameterizedType genericSuperclass = (ParameterizedType) getClass()
				.getGenericSuperclass();
		entityClass = (Class) genericSuperclass
				.getActualTypeArguments()[0];
		this.getAllQuery = new StringBuilder().append("select e from ")
				.append(entityClass.getSimpleName()).append(" e").toString();
		this.deleteQuery = new StringBuilder().append("delete ")
				.append(entityClass.getSimpleName()).append(" e where e.id = :id").toString();
		this.getByPublicIdQuery = new StringBuilder().append("select e from ")
				.append(entityClass.getSimpleName()).append(" e WHERE e.publicId = :publicId").toString();
		this.getByQpIdQuery = new StringBuilder().append("select e from ")
				.append(entityClass.getSimpleName()).append(" e WHERE e.qpId = :qpId").toString();
	}
	
	/**
	 * The method's own type parameter E is separate from the class's E, so the argument's type is
	 * returned as given to the caller.
	 */
	@Override
	public <E> E create(E entity) throws CalException {
		try {
			entityManager.persist(entity);
			// flush forces the INSERT to run inside this try, so constraint failures are wrapped
			// as E100 here instead of surfacing later at commit.
			entityManager.flush();
		}
		catch (RuntimeException rte) {
			if (log.isTraceEnabled()) {
				log.trace("Error creating entity: ", rte);	
			}
			throw new CalException(rte.getMessage(), CalExceptionCode.E100);
		}
		return entity;
	}

	@Override
	public <E> E update(E entity) throws CalException {
		try {
			// merge returns the managed instance, which may differ from the argument; callers must
			// use the returned object.
			entity = entityManager.merge(entity);
			entityManager.flush();
		}
		catch (RuntimeException rte) {
			rte.printStackTrace();
			if (log.isTraceEnabled()) {
				log.trace("Error updating entity: ", rte);	
			}
			throw new CalException(rte.getMessage(), CalExceptionCode.E110);
		}
		return entity;
	}

	@Override
	public void delete(E entity) throws CalException {
		try {
			entityManager.remove(entity);
			// Flushing runs the DELETE now, so its failures map to E120 within this method.
			entityManager.flush();
		}
		catch (RuntimeException rte) {
			if (log.isTraceEnabled()) {
				log.trace("Error deleting entity: ", rte);	
			}
			throw new CalException(rte.getMessage(), CalExceptionCode.E120);
		}
	}
	
	@Override
	public void deleteById(Object id) throws CalException {
		try {
			// Any runtime exception from find, remove or flush, including one caused by an id with
			// no row, is reported with the same code E120.
			entityManager.remove(entityManager.find(entityClass,id));
			entityManager.flush();
		}
		catch (RuntimeException rte) {
			if (log.isTraceEnabled()) {
				log.trace("Error deleting by id entity: ", rte);	
			}
			throw new CalException(rte.getMessage(), CalExceptionCode.E120);
		}
	}	

	@Override
	public <E> E findById(Object id) throws CalException {
		try {
			// Returns null when no row has that id; the cast is unchecked, so a wrong target type
			// fails only at the caller's assignment.
			return (E) entityManager.find(entityClass, id);
		}
		catch (RuntimeException rte) {
			if (log.isTraceEnabled()) {
				log.trace("Error finding entity by id: ", rte);	
			}
			throw new CalException(rte.getMessage(), CalExceptionCode.E130);
		}
	}
	
	protected <E> E findByPublicId(String publicId) throws CalException {
		try {
			// getSingleResult throws when there is no match or more than one, and both cases
			// become the same not-found error E142, dropping the original message.
			return (E)  entityManager.createQuery(getByPublicIdQuery)
				.setParameter("publicId", publicId)
				.getSingleResult();
		}
		catch (RuntimeException rte) {
			if (log.isTraceEnabled()) {
				log.trace("Error finding entity by publicId: ", rte);	
			}
			throw new CalException(entityClass.getSimpleName() + " not found", CalExceptionCode.E142);
		}
	}
	
	protected <E> E findByQpId(Integer qpId) throws CalException {
		try {
			// Same rule as findByPublicId: no match and several matches both become E141.
			return (E) entityManager.createQuery(getByQpIdQuery)
				.setParameter("qpId", qpId)
				.getSingleResult();
		}
		catch (RuntimeException rte) {
			if (log.isTraceEnabled()) {
				log.trace("Error finding entity by qpId: ", rte);	
			}
			throw new CalException(entityClass.getSimpleName() + " not found by qpId", CalExceptionCode.E141);
		}
	}
	
	@Override
	public List<E> getAll() throws CalException {
		// Unlike the other reads, failures here are not wrapped and propagate as unchecked JPA
		// exceptions.
		return entityManager.createQuery(getAllQuery).getResultList();
	}
	
	/**
	 * Searches by criteria
	 * @param params start, end, field:value
	 * @throws CalException if there is an error building the query
	 */
	@Override
	public List<E> getAll(Map<String, List<String>> params) throws CalException {
		// Build criteria query
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<E> query = cb.createQuery(entityClass);
		Root<E> root = query.from(entityClass);
		
		// Apply start/end date predicate
		Predicate datePredicate = getStartAndEndDatePredicate(params, query, root, cb);
		
		// Apply relation predicates - handle multiple values:
		// eg: getAllBookings?service=1,2 -> WHERE service.id IN (1,2)
		List<Predicate> predicates = getRelationPredicates(params, query, root, cb);
		
		// Add the start/end predicate
		if (datePredicate != null) {
			// where(...) ANDs every predicate in the array, so start=A&service=1,2 yields
			// service.id IN (1,2) AND start >= A.
			predicates.add(datePredicate);
		}
		
		// Set all predicates
		query = query.where(predicates.toArray(new Predicate[0]));
		
		// Create JPA query and apply paging parameters
		TypedQuery<E> q = entityManager.createQuery(query);
		// Paging is set after all predicates and only when a limit key is present.
		applyPaging(params, q);
		
		return q.getResultList();
	}
	
	protected List<Predicate> getRelationPredicates(Map<String, List<String>> params,
			CriteriaQuery<E> query, Root<E> root, CriteriaBuilder cb) throws CalException {
		// Apply like(array) for parameters field=1 OR field=2 -> WHERE field IN (X)
		List<Predicate> relations = new ArrayList<Predicate>();
		// Every key outside the skipped set must name an entity-valued attribute, since both
		// predicate builders navigate key.id.
		for (String key : params.keySet()) {
			switch (key) {
				// exclude special cases
				case "start":
				case "end":
				case "fields":
				case "offset":
				case "limit":
				case "nocache":
				case "timeZoneBranchId":
					continue;
				default:
					// relations, etc
					String values = params.get(key).get(0);
					// The test is > 0, not >= 0, so a value beginning with a comma such as ",5"
					// takes the single-value path and is compared whole; null also goes that way.
					if (values != null && values.indexOf(",") > 0) {
						relations.add(getPredicateForMultiValueExpression(query, root, key, values));
					} else {
						relations.add(getPredicateForSingleValueExpression(query, root, cb, key, values));
					}
			}
		}
		return relations;
	}

	private Predicate getPredicateForSingleValueExpression(
			CriteriaQuery<E> query, Root<E> root, CriteriaBuilder cb,
			String key, String values) throws CalException {
		try {
			// root.get throws IllegalArgumentException for an unknown attribute, which becomes
			// E150 listing the entity-typed fields from getAllFields.
			Expression<Long> ex = root.get(key).get("id");
			return cb.equal(ex, values);
		} catch (IllegalArgumentException e) {
			throw new CalException("Cannot query " + entityClass.getSimpleName() + " on field [" + key + "], no such field. Available fields are: " + getAllFields(),
					CalExceptionCode.E150);
		}
	}

	private Predicate getPredicateForMultiValueExpression(
			CriteriaQuery<E> query, Root<E> root, String key, String values)
			throws CalException {
		// Parsing runs before the try, so an item such as "1,x" throws NumberFormatException
		// uncaught rather than E150; the HashSet drops repeats, so "2,2,3" becomes IN (2,3).
		String[] args = values.split(",");
		// Convert values to collection
		Collection<Long> ids = new HashSet<Long>();
		for (String arg : args) {
			ids.add(Long.parseLong(arg));
		}
		
		try {
			// Add IN expression
			Expression<Long> ex = root.get(key).get("id");
			return ex.in(ids);
		} catch (IllegalArgumentException e) {
			throw new CalException("Cannot query " + entityClass.getSimpleName() + " on field [" + key + "], no such field. Available fields are: " + getAllFields(),
							CalExceptionCode.E150);
		}
	}

	protected Predicate getStartAndEndDatePredicate(Map<String, List<String>> params,
			CriteriaQuery<E> query, Root<E> root, CriteriaBuilder cb) throws CalException {
		// The presence of the keys picks the branch, and only the first value of each is used;
		// with neither key, null is returned and callers add no date condition.
		boolean hasStart = params.containsKey("start");
		boolean hasEnd = params.containsKey("end");
		try {
			if (hasStart && !hasEnd) {
				String start = params.get("start").get(0);
				return getPredicateForStartDateOnly(start, query, root, cb);
			} else if (!hasStart && hasEnd) {
				String end = params.get("end").get(0);
				return getPredicateForEndDateOnly(end, query, root, cb);
			} else if (hasStart && hasEnd) {
				String start = params.get("start").get(0);
				String end = params.get("end").get(0);
				return getPredicateForStartAndEnd(start, end, query, root, cb);
			} else {
				return null;
			}
		} catch (IllegalArgumentException e) {
			// Reached when root.get("start") or root.get("end") finds no such attribute.
			throw new CalException("Could not query " + entityClass.getSimpleName() + " on field [start] or [end], no such field",
					CalExceptionCode.E150);
		}
	}

	private Predicate getPredicateForStartDateOnly(String start,
			CriteriaQuery<E> query, Root<E> root, CriteriaBuilder cb) {
		// Dates are compared as Strings, so ordering is lexicographic and stored and requested
		// values must use a format that sorts in time order, such as zero-padded year-first text.
		Expression<String> startExpr = root.get("start");
		return cb.greaterThanOrEqualTo(startExpr, start);
	}
	
	private Predicate getPredicateForEndDateOnly(String end,
			CriteriaQuery<E> query, Root<E> root, CriteriaBuilder cb) {
		Expression<String> endExpr = root.get("end");
		return cb.lessThanOrEqualTo(endExpr, end);
	}
	
	/**
	 * Keeps rows whose interval overlaps the request: for start=10:00, end=11:00 a row 09:30–10:15
	 * passes (09:30 <= 11:00 and 10:15 >= 10:00) while 11:30–12:00 fails; touching endpoints count
	 * as overlap.
	 */
	private Predicate getPredicateForStartAndEnd(String start, String end,
			CriteriaQuery<E> query, Root<E> root, CriteriaBuilder cb) {
		// Expressions for field relations
		Expression<String> startExpr = root.get("start");
		Expression<String> endExpr = root.get("end");
		
		// Add predicate to handle date-overlapping queries
		return cb.and(
					cb.lessThanOrEqualTo(startExpr, end),
					cb.greaterThanOrEqualTo(endExpr, start));
	}
	
	/**
	 * offset defaults to 0 and is ignored without limit; offset=20&limit=10 returns rows 21 to 30,
	 * and non-numeric values throw NumberFormatException uncaught.
	 */
	protected void applyPaging(Map<String, List<String>> params, Query q) {
		if (params.containsKey("limit")) {
			int offset = params.containsKey("offset") ? 
					Integer.parseInt(params.get("offset").get(0)) : 0;
			int limit = params.containsKey("limit") ? 
					Integer.parseInt(params.get("limit").get(0)) : 0;
			q.setFirstResult(offset);
			q.setMaxResults(limit);
		}
	}
	
	protected EntityManager getEntityManager() {
		return this.entityManager;
	}
	
	/**
	 * Gets a comma-separated list of the entity-typed fields of the managed entity
	 */
	public String getAllFields() {
		StringBuilder buf = new StringBuilder();
		Metamodel m = entityManager.getMetamodel();
		EntityType et = m.entity(entityClass);
		// getDeclaredSingularAttributes leaves out inherited and collection attributes; for
		// declared attributes branch (entity), name and service (entity) the result is
		// branch,service, and with none the result is empty.
		Set attributes = et.getDeclaredSingularAttributes();
		for (Object o : attributes) {
			SingularAttribute sa = (SingularAttribute) o;
			if (sa.getType() instanceof EntityType) {
				buf.append(sa.getName()).append(",");
			}
		}
		if (buf.length() > 0) {
			// Cuts the trailing comma left by the loop.
			buf.setLength(buf.length()-1);
		}
		return buf.toString();
	}

	/**
	 * Search method usage example: 
	 * 		  - service.id=222&branch.id=666 
	 * 		  - serviceGroup.id=222&branch.id=666 
	 *  			  Notice that important is the corespondence between 
	 *  			  keys from the map of request parameters and field names in the mapped DB object
	 */
	@Override
	public List<E> search(Map<String, List<String>> params) throws CalException {
		// Build criteria query
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<E> query = cb.createQuery(entityClass);
		Root<E> root = query.from(entityClass);

		// Apply filter
		applyFieldFilter(params, query, root, cb);
		
		// Apply predicate on start/end date if available
		Set<Predicate> predicates = new HashSet<Predicate>();
		Predicate datePredicate = getStartAndEndDatePredicate(params, query, root, cb);
		if (datePredicate != null) {
			predicates.add(datePredicate);
			// where() replaces any earlier restriction, so the filter restriction is fetched and
			// ANDed with the date predicate; with no date predicate the filter restriction stays
			// as set.
			if (query.getRestriction() != null) {
				predicates.add(query.getRestriction());
			}
			query = query.where(predicates.toArray(new Predicate[0]));
		}
    
		// Run query
		TypedQuery<E> q = entityManager.createQuery(query);
		applyPaging(params, q);
		return q.getResultList();
	}
	/**
	 * Same flow as search with LIKE matching and no separate date step; applyLikeFieldFilter does
	 * not skip start and end, so those keys are matched as LIKE patterns on the attributes of
	 * those names.
	 */
	public List<E> searchWithLike(Map<String, List<String>> params) throws CalException {
		// Build criteria query
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<E> query = cb.createQuery(entityClass);
		Root<E> root = query.from(entityClass);

		// Apply filter
		applyLikeFieldFilter(params, query, root, cb);
    
		// Run query
		TypedQuery<E> q = entityManager.createQuery(query);
		applyPaging(params, q);
		return q.getResultList();
	}

	private void applyFieldFilter(Map<String, List<String>> params, CriteriaQuery<E> query, Root<E> root, CriteriaBuilder cb)
	{
		// Unlike getRelationPredicates, failures here are not wrapped: an unknown attribute or a
		// null value throws IllegalArgumentException straight to the caller.
		Set<Predicate> predicates = new HashSet<Predicate>();

		// NOTE: Only first value is accepted for each parameter
		for (String key : params.keySet()) {
			switch (key) {
				// exclude special cases
				case "fields":
				case "offset":
				case "nocache":
				case "limit":
				case "timeZoneBranchId":
				case "start":
				case "end":
					continue;
				default:
					// relations, etc
					String value = params.get(key).get(0);
					@SuppressWarnings({ "rawtypes", "unchecked" })
					Expression expr = getExpression(root, key);
					// status=OPEN gives status = 'OPEN', while status=OPEN,CLOSED gives status IN
					// ('OPEN','CLOSED') over distinct strings.
					if (value != null && value.indexOf(',') == -1) {
						predicates.add(cb.equal(expr,value));
					} else {
						if (value == null) {
							throw new IllegalArgumentException("Cannot apply field filter, missing value");
						}

						String[] args = value.split(",");
						// Convert values to collection
						Collection<String> ids = new HashSet<String>();
						for (String arg : args) {
							ids.add(arg);
						}
						
						// Add IN expression
						Predicate in = expr.in(ids);
						predicates.add(in);
					}
					break;
			}
		}
 		//apply filter
		if (predicates.size() > 0) {
			// All collected predicates are ANDed and replace any restriction already on the query.
			query.where( (Expression<Boolean>) cb.and(predicates.toArray(new Predicate[0])) );
		}
	}
	private Expression getExpression(Root<E> root, String key) {
		@SuppressWarnings("unchecked")
		Expression<? extends Object> expr = root.get(key);  
		// The test is by package prefix only, so any class under com.raltarel is navigated to id,
		// and service=5 then means service.id = 5; an unknown key throws IllegalArgumentException
		// from root.get.
		Class declaredClass = expr.getJavaType();
		// Fields of the application's own entity types are matched on their id
		if (declaredClass.getName().startsWith("com.raltarel")) {
			expr = root.get(key).get("id");
		}
		return expr;
	}
	private void applyLikeFieldFilter(Map<String, List<String>> params, CriteriaQuery<E> query, Root<E> root, CriteriaBuilder cb)
	{
		Set<Predicate> predicates = new HashSet<Predicate>();

		// NOTE: Only first value is accepted for each parameter
		for (String key : params.keySet()) {
			switch (key) {
				// exclude special cases
				case "fields":
				case "offset":
				case "nocache":
				case "limit":
				case "timeZoneBranchId":
					continue;
				default:
					// relations, etc
					String value = params.get(key).get(0);
					// No id navigation here, unlike applyFieldFilter: the attribute itself is
					// matched, so LIKE needs a string attribute and the value carries its own
					// wildcards, as in name=Ro%.
					Expression expr = root.get(key);
					if (value != null && value.indexOf(',') == -1) {
						predicates.add(cb.like(expr,value));
					} else {
						if (value == null) {
							throw new IllegalArgumentException("Cannot apply field filter, missing value");
						}

						String[] args = value.split(",");
						// Convert values to collection
						Collection<String> ids = new HashSet<String>();
						for (String arg : args) {
							ids.add(arg);
						}
						
						// Add IN expression
						Predicate in = expr.in(ids);
						predicates.add(in);
					}
					break;
			}
		}
 		//apply filter
		if (predicates.size() > 0) {
			query.where( (Expression<Boolean>) cb.and(predicates.toArray(new Predicate[0])) );
		}
	}
}
