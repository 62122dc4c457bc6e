/*
 * Stateless JPA implementation of SurfaceToBranchDao over the qp_central unit. The entity manager
 * is injected into the field inherited from JpaDao. The reverse lookups take a list of surface
 * ids, skip the database when that list is null or empty, and return an empty list instead.
 * Provider RuntimeExceptions are rethrown as QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
@Local(SurfaceToBranchDao.class)
public class SurfaceToBranchJpaDao extends JpaDao<SurfaceToBranchJpa> implements SurfaceToBranchDao {

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }


    @Override
    public List<SurfaceToBranchJpa> findByBranch(Integer branchId) throws QException {
        try {
            String queryString = "select stb from SurfaceToBranchJpa stb WHERE stb.branchId = :branchId";
            TypedQuery<SurfaceToBranchJpa> query = entityManager.createQuery(queryString, SurfaceToBranchJpa.class);
            query.setParameter("branchId", branchId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<String> getQAgentIdsWhereSurfacesAreUsed(List<Integer> surfaceIds) throws QException {
        try {
            List<String> qAgentIds = new ArrayList<>();

            // The guard avoids sending an IN clause with no values. A null or empty input gives an
            // empty modifiable list.
            if (surfaceIds != null && surfaceIds.size() > 0) {
                String queryString = "select b.queueAgent.id from SurfaceToBranchJpa stb, BranchJpa b WHERE b.id = stb.branchId AND stb.surfaceApplicationId IN (:surfaceIds)";
                // Link rows join to branches on branch id. One agent id comes back per matching
                // link: if surfaces 4 and 7 both link to branch 12, that branch's agent id appears
                // twice.
                TypedQuery<String> query = entityManager.createQuery("select b.queueAgent.id from SurfaceToBranchJpa stb, BranchJpa b WHERE b.id = stb.branchId AND stb.surfaceApplicationId IN (:surfaceIds)", String.class);
                query.setParameter("surfaceIds", surfaceIds);
                qAgentIds = query.getResultList();
            }
            return qAgentIds;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public List<Integer> getBranchIdsWhereSurfacesAreUsed(List<Integer> surfaceIds) throws QException {
        try {
            List<Integer> branchIds = new ArrayList<>();
            // Same guard as above: no surface ids means no query and an empty list.
            if (surfaceIds != null && surfaceIds.size() > 0) {
                String queryString = "select stb.branchId from SurfaceToBranchJpa stb WHERE stb.surfaceApplicationId IN (:surfaceIds)";
                // Duplicates follow the link rows, so a branch using several of the given surfaces
                // is listed once per surface.
                TypedQuery<Integer> query = entityManager.createQuery("select stb.branchId from SurfaceToBranchJpa stb WHERE stb.surfaceApplicationId IN (:surfaceIds)", Integer.class);
                query.setParameter("surfaceIds", surfaceIds);
                branchIds = query.getResultList();
            }
            return branchIds;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }
}
