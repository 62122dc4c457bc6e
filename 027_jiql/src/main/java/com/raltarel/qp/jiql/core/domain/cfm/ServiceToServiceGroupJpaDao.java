/*
 * Stores and looks up service-to-group links, with a process-wide cache in front of the
 * branch-and-service lookup. A lookup checks the cache first. On a miss it runs one JPQL query,
 * loads the group's rule conditions and caches the result. Both delete methods drop cache entries
 * before their bulk JPQL delete runs, so a later lookup goes back to the database even if the
 * delete fails.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class ServiceToServiceGroupJpaDao extends JpaDao<ServiceToServiceGroupJpa> implements ServiceToServiceGroupDao {

	/**
	 * Static, so one cache of branch id, then service orig id, then group is shared by every
	 * instance. Only findByBranchAndService fills it; deleteByBranch clears one branch and
	 * deleteByServiceGroup clears all of it. Access is guarded by the map's own lock.
	 */
	private static Map<Integer, Map<Integer, ServiceGroupJpa>> serviceToServiceGroup = new HashMap<>();

	@Override
	public void deleteByBranch(Integer branchId) throws QException {
		synchronized (serviceToServiceGroup) {
			if (serviceToServiceGroup.containsKey(branchId)) {
				serviceToServiceGroup.remove(branchId);
			}
		}
		try {
			String queryString = "DELETE FROM ServiceToServiceGroupJpa stsg WHERE stsg.primaryKey.branchId = :branchId";
			getEntityManager().createQuery(queryString).setParameter("branchId", branchId).executeUpdate();
		} catch (RuntimeException re) {
			throw QExceptionUtil.createQException(re);
		}
	}

	@Override
	public ServiceGroupJpa findByBranchAndService(Integer branchId, Integer serviceOrigId) throws QException {
		// A hit, for example branch 3 and service 17 stored under outer key 3 and inner key 17,
		// returns the cached group without touching the database.
		ServiceGroupJpa serviceGroup = getServiceGroupFromCache(branchId, serviceOrigId);
		if (serviceGroup != null) return serviceGroup;

		try {
			String strQuery = "SELECT sg FROM ServiceToServiceGroupJpa stsg "
					+ "JOIN stsg.serviceGroup sg JOIN sg.services s "
					+ "WHERE stsg.primaryKey.branchId = :branchId AND s.origId = :serviceOrigId";
			Query query = getEntityManager().createQuery(strQuery);
			query.setParameter("branchId", branchId);
			query.setParameter("serviceOrigId", serviceOrigId);
			// getSingleResult throws NoResultException when nothing matches and
			// NonUniqueResultException when several groups match; the latter is a RuntimeException
			// and is wrapped by the last catch.
			serviceGroup = (ServiceGroupJpa) query.getSingleResult();

			// Calling size() on each rule's condition collection loads it while the entity manager
			// is open, so the group cached below already carries its conditions when later calls
			// return it from the cache; a null rule set is skipped.
			if (serviceGroup.getSegmentationRules() != null) {
				for (SegmentationRuleJpa segmentationRule : serviceGroup.getSegmentationRules()) {
					segmentationRule.getSegmentationRuleConditions().size();
				}
			}
			addServiceGroupToCache(branchId, serviceOrigId, serviceGroup);
		} catch (NoResultException nre) {
			// A miss is reported as E8013, with the service orig id first and the branch id second
			// as message arguments.
			throw new QException(QExceptionCode.E8013, new String[] { Integer.toString(serviceOrigId), Integer.toString(branchId) });
		} catch (RuntimeException re) {
			throw QExceptionUtil.createQException(re);
		}

		return serviceGroup;
	}

	private ServiceGroupJpa getServiceGroupFromCache(Integer branchId, Integer serviceOrigId) {
		synchronized (serviceToServiceGroup) {
			if (serviceToServiceGroup.containsKey(branchId)) {
				Map<Integer, ServiceGroupJpa> serviceToSg = serviceToServiceGroup.get(branchId);
				if (serviceToSg.containsKey(serviceOrigId)) {
					return serviceToSg.get(serviceOrigId);
				}
			}
			return null;
		}
	}

	private void addServiceGroupToCache(Integer branchId, Integer serviceOrigId, ServiceGroupJpa serviceGroup) {
		synchronized (serviceToServiceGroup) {
			Map<Integer, ServiceGroupJpa> serviceToSg = null;
			if (serviceToServiceGroup.containsKey(branchId)) {
				serviceToSg = serviceToServiceGroup.get(branchId);
			} else {
				serviceToSg = new HashMap<>();
				serviceToServiceGroup.put(branchId, serviceToSg);
			}
			serviceToSg.put(serviceOrigId, serviceGroup);
		}
	}

	@Override
	public void deleteByServiceGroup(Integer serviceGroupId) throws QException {
		synchronized (serviceToServiceGroup) {
			// The cache is keyed by branch and service, not by group, so entries naming this group
			// cannot be picked out and the whole cache is dropped instead.
			serviceToServiceGroup.clear();
		}
		try {
			String queryString = "DELETE FROM ServiceToServiceGroupJpa stsg "
					+ "WHERE stsg.serviceGroup.id = :serviceGroupId";
			Query query = getEntityManager().createQuery(queryString);
			query.setParameter("serviceGroupId", serviceGroupId);
			query.executeUpdate();
		} catch (RuntimeException re) {
			throw QExceptionUtil.createQException(re);
		}
	}

	/**
	 * Injected with the qp_agent persistence unit's entity manager, stored in the inherited field.
	 */
	@PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
}
