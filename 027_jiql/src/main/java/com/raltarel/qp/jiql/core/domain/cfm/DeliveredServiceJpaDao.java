/*
 * Data access for DeliveredServiceJpa through JPQL, using the entity manager injected into
 * setEntityManager. Delivered services are found by their own name or id, through a parent
 * ServiceJpa, or along the join BranchJpa to services to deliveredServices, so those joined
 * queries find only delivered services that a branch reaches. The JPQL for two branch queries is
 * built once and kept in static fields for later calls. Each query method turns a JPA
 * RuntimeException into a QException through QExceptionUtil.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class DeliveredServiceJpaDao extends JpaDao<DeliveredServiceJpa> implements DeliveredServiceDao {
    /**
     * Cached JPQL text, null until getNameByBranchServiceAndIdSql first builds it; after that the
     * same string is returned on every call.
     */
    private static String GET_NAME_BY_BRANCH_AND_SERVICE_AND_ID = null;
    private static String GET_BY_BRANCH_AND_SERVICE = null;

    @Override
    public List<DeliveredServiceJpa> findByName(String name) throws QException {
        try {
            String strQuery = "SELECT d FROM DeliveredServiceJpa d WHERE d.name = :name";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("name", name);
            return query.getResultList();
        } catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<DeliveredServiceJpa> getByService(Integer id) throws QException {
		try {
			// Selects the deliveredServices collection of the ServiceJpa whose primary key is id,
			// so the result is that service's linked delivered services.
			String queryString = "SELECT s.deliveredServices FROM ServiceJpa s WHERE  s.id = :id ";
			Query query = getEntityManager().createQuery(queryString);
			query.setParameter("id", id);
			return query.getResultList();
		} catch (NoResultException rte) {
			return null;
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
    }

    @Override
    public List<DeliveredServiceJpa> findByBranchAndService(Integer branchId, Integer serviceOrigId) throws QException {

      try{
          // branchId is compared with the branch primary key but serviceOrigId with the service
          // origId, so callers must pass the two kinds of id accordingly.
          TypedQuery<DeliveredServiceJpa> query = getEntityManager().createQuery(getByBranchAndServiceSql(), DeliveredServiceJpa.class);
          query.setParameter("branchId", branchId);
          query.setParameter("serviceOrigId", serviceOrigId);
          return query.getResultList();
      } catch(RuntimeException rte) {
          throw QExceptionUtil.createQException(rte);
      }
    }

    /**
     * Builds the branch-and-service JPQL on first call and stores it in GET_BY_BRANCH_AND_SERVICE;
     * the joins walk from a branch to its services to their delivered services.
     */
    private String getByBranchAndServiceSql() {
        if(GET_BY_BRANCH_AND_SERVICE == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT ds FROM BranchJpa b JOIN b.services s JOIN s.deliveredServices ds ");
            sb.append("WHERE b.id = :branchId ");
            sb.append("AND s.origId = :serviceOrigId ");
            GET_BY_BRANCH_AND_SERVICE = sb.toString();
        }
        return GET_BY_BRANCH_AND_SERVICE;
    }

    @Override
    public DeliveredServiceJpa getDeliveredServiceByBranchAndServiceAndId(Integer branchId, Integer serviceOrigId, Integer deliveredServiceOrigId) throws QException {
        try {
            TypedQuery<DeliveredServiceJpa> query = getEntityManager().createQuery(getNameByBranchServiceAndIdSql(), DeliveredServiceJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("serviceOrigId", serviceOrigId);
            query.setParameter("deliveredServiceOrigId", deliveredServiceOrigId);
            // getSingleResult throws when no row or more than one row matches the three ids; that
            // RuntimeException is mapped to a QException by the catch below.
            DeliveredServiceJpa deliveredService =  query.getSingleResult();
            if(deliveredService != null) {
                return deliveredService;
            }else {
                throw new QException(QExceptionCode.E8013, new String[] { Integer.toString(deliveredServiceOrigId), Integer.toString(branchId) });
            }

        } catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Same join as getByBranchAndServiceSql plus a filter on the delivered service origId, cached
     * in GET_NAME_BY_BRANCH_AND_SERVICE_AND_ID.
     */
    private String getNameByBranchServiceAndIdSql() {
        if(GET_NAME_BY_BRANCH_AND_SERVICE_AND_ID == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT ds ");
            sb.append("FROM BranchJpa b JOIN b.services s JOIN s.deliveredServices ds ");
            sb.append("WHERE b.id = :branchId ");
            sb.append("AND s.origId = :serviceOrigId ");
            sb.append("AND ds.origId = :deliveredServiceOrigId ");
            GET_NAME_BY_BRANCH_AND_SERVICE_AND_ID = sb.toString();
        }
        return GET_NAME_BY_BRANCH_AND_SERVICE_AND_ID;
    }

    @Override
    public List<DeliveredServiceJpa> getDeliveredServices(List<Integer> deliveredServiceIdList) throws QException {
        try {

            // The whole list binds to one IN parameter; for ids [3, 7] the result holds the
            // entities with id 3 or 7, ids with no row are simply absent, and no ORDER BY is
            // given.
            String strQuery = "SELECT ds FROM DeliveredServiceJpa ds WHERE ds.id IN ( :deliveredServiceIdList )";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("deliveredServiceIdList", deliveredServiceIdList);
            return query.getResultList();
        } catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

	@Override
	public List<Integer> getAllUsedDeliveredServiceIds() throws QException {
		try {

			// DISTINCT is needed because the joins yield one row per branch and service path, so a
			// delivered service reached from two branches would otherwise appear twice.
			String queryStr = "SELECT DISTINCT ds.id "
					+ "FROM BranchJpa b JOIN b.services s JOIN s.deliveredServices ds";
			TypedQuery<Integer> q = entityManager.createQuery(queryStr,
					Integer.class);
			return q.getResultList();
		} catch (NoResultException nre) {
			return new ArrayList<Integer>();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

    /**
     * Container injection of the qp_agent entity manager that the queries above use.
     */
    @PersistenceContext(unitName="qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
}
