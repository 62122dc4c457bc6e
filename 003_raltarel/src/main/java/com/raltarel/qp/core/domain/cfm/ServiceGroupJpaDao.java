/*
 * Runs service group queries on the "qp_central" unit and turns any runtime failure into
 * QException tagged "QPCore". One read returns whole groups with their segmentation rules and
 * conditions already loaded. The other reads collect ids by walking from groups through services,
 * branch profiles, branches and queue agents. Deletion is a single bulk JPQL statement.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
public class ServiceGroupJpaDao extends JpaDao<ServiceGroupJpa> implements ServiceGroupDao{
	@Override
	public List<ServiceGroupJpa> getServiceGroupsForBranchProfile(Integer branchProfileId) throws QException {
		try {
			TypedQuery<ServiceGroupJpa> query = entityManager.createQuery(
					"select group from ServiceGroupJpa group where group.branchProfile.id = :branchProfileId",
					ServiceGroupJpa.class);
			query.setParameter("branchProfileId", branchProfileId);
			List<ServiceGroupJpa> serviceGroups = query.getResultList();
			
			// Reading getSegmentations() and calling size() on each rule's conditions loads these
			// lazy collections while the persistence context is still open. Without this, callers
			// could fail when they read them later.
			if (serviceGroups != null) {
				for (ServiceGroupJpa serviceGroup : serviceGroups) {
					// Force initializing
					if (serviceGroup.getSegmentations() != null) {
						for (SegmentationRuleJpa segmentationRule : serviceGroup.getSegmentations()) {
							segmentationRule.getConditions().size();
						}
					}
				}
			}
			return serviceGroups;
		} catch(RuntimeException e){
			throw QExceptionUtil.createQException("QPCore", e);
		}
	}
	
	@Override
	public List<Integer> getAllServicesUsedInAnyServiceGroup() throws QException {
		try {
			// The left join keeps groups that have no services, and each such group adds a null
			// entry. A service used in three groups appears three times.
			TypedQuery<Integer> query = entityManager
				.createQuery("select s.id from ServiceGroupJpa g "
					+ "left join g.services s", Integer.class);
			return query.getResultList();
		} catch(RuntimeException e){
			throw QExceptionUtil.createQException("QPCore", e);
		}
	}
	
	@Override
	public void deleteByIds(Set<Integer> ids) throws QException {
		try {
			// A bulk delete runs directly in the database, so the cascades on defaultQueue and
			// segmentations do not fire. Groups already loaded in the persistence context are not
			// updated either.
			Query query = entityManager.createQuery("delete from ServiceGroupJpa g WHERE g.id IN (:ids)");
			query.setParameter("ids", ids);
			query.executeUpdate();
		} catch(RuntimeException e){
			throw QExceptionUtil.createQException("QPCore", e);
		}
	}

    @Override
    public List<String> getQAgentIdsWhereServicesAreUsed(List<Integer> serviceIds) throws QException {
        try {
            // The inner joins leave out groups that have no services, branches or queue agent. An
            // agent id is listed once for each matching service and branch, so ids can repeat.
            String queryString = "select qa.id from ServiceGroupJpa sg "
                                         + "JOIN sg.services s "
                                         + "JOIN sg.branchProfile bp "
                                         + "JOIN bp.branches b "
                                         + "JOIN b.queueAgent qa "
                                         + "WHERE s.id IN (:serviceIds)";

            TypedQuery<String> query = entityManager.createQuery(queryString, String.class);
            query.setParameter("serviceIds", serviceIds);
            List<String> qAgentIds = query.getResultList();

            return qAgentIds;
        } catch(RuntimeException e){
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

	@Override
	public List<Integer> getBranchIdsWhereServicesAreUsed(List<Integer> serviceIds) throws QException {
		try {
            // Follows the same path as the agent query but stops at the branch, so a branch id
            // repeats once for each matching service in each group of its profile.
            String queryString = "select b.id from ServiceGroupJpa sg "
				+ "JOIN sg.services s "
				+ "JOIN sg.branchProfile bp "
				+ "JOIN bp.branches b "
				+ "WHERE s.id IN (:serviceIds)";

			TypedQuery<Integer> query = entityManager.createQuery(queryString, Integer.class);
			query.setParameter("serviceIds", serviceIds);
			List<Integer> branchIds = query.getResultList();

			return branchIds;
		} catch(RuntimeException e){
			throw QExceptionUtil.createQException("QPCore", e);
		}
	}

	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager entityManager){
		this.entityManager = entityManager;
	}
}
