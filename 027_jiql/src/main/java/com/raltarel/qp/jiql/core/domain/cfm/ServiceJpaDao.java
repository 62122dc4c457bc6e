/*
 * Data access for services: JPQL queries over ServiceJpa, ServiceGroupJpa and the
 * BranchJpa.services association, plus one native SQL query that builds lightweight services from
 * selected columns. create, update and delete pass straight to JpaDao and, through @CacheEvict,
 * clear every entry of the serviceDaoMethodCache that getByOrigId(branchId, origId) fills, after
 * each successful write. Runtime failures are rewrapped with QExceptionUtil, while
 * NoResultException is turned into a coded QException, null or an empty list depending on the
 * method.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.SQLQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

public class ServiceJpaDao extends JpaDao<ServiceJpa> implements ServiceDao {
	
	/**
	 * Query text built on the first call to getServiceByBranchAndIdsSql and reused on every later
	 * call.
	 */
	private static String SERVICE_BY_BRANCH_AND_IDS = null;

	/**
	 * Native SQL text built on the first call to getTinyServicesByBranch and reused afterwards.
	 */
	private static String TINY_SERVICE_BY_BRANCH = null;

	@Override
	@CacheEvict(value = "serviceDaoMethodCache", allEntries=true)
	public <E> E create(final E entity) throws QException { return super.create(entity); }

	@Override
	@CacheEvict(value = "serviceDaoMethodCache", allEntries=true)
	public <E> E update(final E entity) throws QException { return super.update(entity); }

	@Override
	@CacheEvict(value = "serviceDaoMethodCache", allEntries=true)
	public void delete(final ServiceJpa entity) throws QException { super.delete(entity); }
	
	/**
	 * Native SQL rather than JPQL: it joins cfm_services to cfm_branch_service on table columns,
	 * and each column alias must match a name passed to addScalar in getTinyServices.
	 */
	private String getTinyServicesByBranch() {
		if (TINY_SERVICE_BY_BRANCH == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT s.id as id, s.internal_name as intname, s.external_name as extname, ");
			sb.append("s.internal_description as internaldesc, s.external_description as externaldesc, s.orig_id as origid, s.target_tx_time as txtime  ");
			sb.append("FROM cfm_services s, cfm_branch_service bs ");
			sb.append("WHERE s.id =  bs.service_id "); 
			sb.append("AND bs.branch_id = :branchId ");	
			TINY_SERVICE_BY_BRANCH = sb.toString();
		}
		return TINY_SERVICE_BY_BRANCH;	
	}
	
	@Override
	public List<ServiceJpa> getTinyServices(Integer branchId) throws QException {
		try {
			Query query = getEntityManager().createNativeQuery(getTinyServicesByBranch());
			query.setParameter("branchId", branchId);
			// Declares a type for each alias on the Hibernate SQLQuery; the order of these calls
			// fixes each value's index in every returned Object[], which createServiceJap reads by
			// position: 0 id, 1 internal name, 2 external name, 3 and 4 descriptions, 5 orig id, 6
			// target time.
			query.unwrap(SQLQuery.class)
			.addScalar("id", IntegerType.INSTANCE)
			.addScalar("intname", StringType.INSTANCE)
			.addScalar("extname", StringType.INSTANCE)
			.addScalar("internaldesc", StringType.INSTANCE)
			.addScalar("externaldesc", StringType.INSTANCE)
			.addScalar("origid", IntegerType.INSTANCE)
			.addScalar("txtime", IntegerType.INSTANCE);
			Object o = query.getResultList();
			List<Object[]> result = (List<Object[]>) o;
			
			List<ServiceJpa> services = new ArrayList<ServiceJpa>();
			// A branch with no linked services yields an empty list.
			if (result != null) {
				for (Object[] arr : result) {
					ServiceJpa service = createServiceJap(arr);
					services.add(service);
				}
			}
			return services;
		} catch (NoResultException e) {
			throw new QException(QExceptionCode.E8001, new String[]{branchId.toString()});
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}
	
	
	/**
	 * Builds a new, unmanaged partial ServiceJpa: outcomes, delivered services and ticket template
	 * stay null, the has-flags stay 0, and booking and mobile stay false. The orig_id and
	 * target_tx_time cells must be non-null because they are unboxed with intValue.
	 */
	protected ServiceJpa createServiceJap(Object[] arr) {
		ServiceJpa service = new ServiceJpa();
		service.setId(((Number) arr[0]).intValue());
		service.setInternalName((String) arr[1]);
		service.setExternalName((String) arr[2]);
		service.setInternalDescription((String) arr[3]);
		service.setExternalDescription((String) arr[4]);
		service.setOrigId(((Number) arr[5]).intValue());
		service.setTargetTransactionTime(((Number) arr[6]).intValue());
		return service;
	}
	
	@Override
	public List<ServiceJpa> findByName(String internalName) throws QException {
		try {
			String strQuery = "SELECT s FROM ServiceJpa s " +
					"WHERE s.internalName = :internalName";
			Query query = getEntityManager().createQuery(strQuery);
			query.setParameter("internalName", internalName);
			return (List<ServiceJpa>)query.getResultList();
		} catch (NoResultException e) {
			throw new QException(QExceptionCode.E8003, new String[]{internalName.toString()});
		} catch( RuntimeException e ) {
			throw QExceptionUtil.createQException( e );
		}
	}
	
	@Override
	public List<ServiceJpa> getByServiceGroup(Integer id) throws QException {
		try {
			// Selecting the collection path sg.services returns the services of that one group as
			// result rows.
			String strQuery = "SELECT sg.services FROM ServiceGroupJpa sg " +
					"WHERE sg.id = :id";
			Query query = getEntityManager().createQuery(strQuery);
			query.setParameter("id", id);
			return (List<ServiceJpa>)query.getResultList();
		} catch (NoResultException e) {
			throw new QException(QExceptionCode.E8001, new String[]{id.toString()});
		} catch( RuntimeException e ) {
			throw QExceptionUtil.createQException( e );
		}
	}
	
	@Override
	public List<ServiceJpa> getServices(List<Integer> serviceIdList) throws QException {
		try {
			// Binds the whole list to the IN parameter; ids with no matching service are simply
			// absent from the result, and no ORDER BY is given.
			String strQuery = "SELECT s FROM ServiceJpa s WHERE s.id IN ( :serviceIdList )";
			Query query = getEntityManager().createQuery(strQuery);
			query.setParameter("serviceIdList", serviceIdList);
			return (List<ServiceJpa>)query.getResultList();
		} catch( RuntimeException e ) {
			throw QExceptionUtil.createQException( e );
		}
	}

	@Override
	public Map<Integer, ServiceJpa> getServicesByBranchAndIds(Integer branchId, List<Integer> serviceOrigIdList) throws QException {
		try{
			TypedQuery<ServiceJpa> query = getEntityManager().createQuery(
					getServiceByBranchAndIdsSql(), ServiceJpa.class);
			query.setParameter("branchId", branchId);
			query.setParameter("serviceOrigIdList", serviceOrigIdList);
			List<ServiceJpa> serviceList = query.getResultList(); 
			// Keys the map by origId so callers can look up each requested orig id; if two
			// returned services share an origId, the later one replaces the earlier. Example:
			// branch 2 with orig ids [5, 9], where only 5 is linked, gives a map with the single
			// key 5.
			Map<Integer, ServiceJpa> services = new HashMap<Integer, ServiceJpa>();
			if(serviceList != null) {
				for(ServiceJpa service : serviceList) {
					services.put(service.getOrigId(), service);
				}
			}
			return services;
		} catch( RuntimeException e ) {
			throw QExceptionUtil.createQException( e );
		}
	}
	
	private String getServiceByBranchAndIdsSql() {
		if(SERVICE_BY_BRANCH_AND_IDS == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT s ")
			.append("FROM BranchJpa b JOIN b.services s ")
			.append("WHERE b.id = :branchId ")
			.append("AND s.origId IN (:serviceOrigIdList) ");
			SERVICE_BY_BRANCH_AND_IDS = sb.toString();
		}
		return SERVICE_BY_BRANCH_AND_IDS; 
	}
	
	/**
	 * Builds a ServiceJpa from a nine-column row laid out as id, internal name, external name, two
	 * descriptions, has-delivered-services, has-outcomes, orig id and target time; here the flags
	 * come straight from the row through their plain setters.
	 */
	private ServiceJpa createServiceJpa(Object[] result) {
		ServiceJpa service = new ServiceJpa();
		service.setId(((Number) result[0]).intValue());
		service.setInternalName((String) result[1]);
		service.setExternalName((String) result[2]);
		service.setInternalDescription((String) result[3]);
		service.setExternalDescription((String) result[4]);
		service.setHasDeliveredServices(((Number) result[5]).intValue());
		service.setHasOutcomes(((Number) result[6]).intValue());
		service.setOrigId(((Number) result[7]).intValue());
		service.setTargetTransactionTime(((Number) result[8]).intValue());
		return service;
	}
	
	@Override
	public ServiceJpa getByBranchAndId(Integer branchId, Integer serviceId) throws QException {
		try {
			String strQuery = "SELECT s FROM BranchJpa b JOIN b.services s " +
					"WHERE b.id = :branchId AND s.id = :serviceId";
			Query query = getEntityManager().createQuery(strQuery);
			query.setParameter("branchId", branchId);
			query.setParameter("serviceId", serviceId);
			// With no match, getSingleResult raises NoResultException, reported as E8013 with the
			// service id before the branch id; more than one match is a runtime exception and goes
			// through createQException.
			return (ServiceJpa)query.getSingleResult();
		} catch (NoResultException e) {
			throw new QException(QExceptionCode.E8013, new String[]{Integer.toString(serviceId), Integer.toString(branchId)});
		} catch( RuntimeException e ) {
			throw QExceptionUtil.createQException( e );
		}
	}

	@Override
	public List<ServiceJpa> getByBranch(Integer branchId) throws QException {
		try {
			String strQuery = "SELECT s FROM BranchJpa b JOIN b.services s WHERE b.id = :branchId "  ;
			TypedQuery<ServiceJpa> query = getEntityManager().createQuery(strQuery, ServiceJpa.class);
			query.setParameter("branchId", branchId);
			return query.getResultList();
		} catch (NoResultException e) {
			// A branch with no services gives an empty list rather than an error.
			return new ArrayList<ServiceJpa>();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	/**
	 * Results are cached under the key branchId_origId, so branch 3 with orig id 12 uses '3_12';
	 * create, update and delete clear the whole cache.
	 */
	@Cacheable(value = "serviceDaoMethodCache", key = "#branchId + '_' + #origId")
	@Override
	public ServiceJpa getByOrigId(Integer branchId, Integer origId) throws QException {
		try {
			String queryStr = "SELECT s FROM BranchJpa b JOIN b.services s WHERE b.id = :branchId AND s.origId = :origId";
			TypedQuery<ServiceJpa> q = entityManager.createQuery(queryStr, ServiceJpa.class);
			q.setParameter("origId", origId);
			q.setParameter("branchId", branchId);
			return q.getSingleResult();
		} catch (NoResultException nre) {
			// Unlike getByBranchAndId, a missing service yields null instead of a QException.
			return null;
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public List<ServiceJpa> getByOrigId(Integer origId) throws QException {
		try {
			// Not limited to a branch, so every service carrying this orig id is returned.
			String queryStr = "SELECT s FROM ServiceJpa s WHERE  s.origId = :origId";
			TypedQuery<ServiceJpa> q = entityManager.createQuery(queryStr, ServiceJpa.class);
			q.setParameter("origId", origId);
			return q.getResultList();
		} catch (NoResultException nre) {
			return null;
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public List<Integer> getAllUsedTicketTemplateIds() throws QException {
		try {
			// Ticket template ids reached only through services linked to at least one branch,
			// each id listed once.
			String queryStr = "SELECT DISTINCT s.ticketTemplate.id FROM BranchJpa b JOIN b.services s";
			TypedQuery<Integer> q = entityManager.createQuery(queryStr, Integer.class);

			return q.getResultList();
		} catch (NoResultException nre) {
			return null;
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public List<Integer> getAllUsedServiceIds() throws QException {
		try {
			// Services not attached to any branch are left out, and a service shared by several
			// branches appears once.
			String queryStr = "SELECT DISTINCT s.id FROM BranchJpa b JOIN b.services s";
			TypedQuery<Integer> q = entityManager.createQuery(queryStr, Integer.class);
			return q.getResultList();
		} catch (NoResultException nre) {
			return new ArrayList<>();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}


	@PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}	
}
