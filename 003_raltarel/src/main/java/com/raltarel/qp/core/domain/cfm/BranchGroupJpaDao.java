/*
 * Runs JPQL queries over BranchGroupJpa through the injected qp_central entity manager. The
 * queries find top-level grouping units and find groups by name or by name path; the bean also
 * deletes a group and collects the branch ids of a group tree. getBranchIds loads a group and
 * hands a fresh set to getBranchIdsForGroup, which walks sub-groups recursively when asked.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(BranchGroupDao.class)
public class BranchGroupJpaDao extends JpaDao<BranchGroupJpa> implements
		BranchGroupDao {

	private static final Logger log = LoggerFactory
			.getLogger(BranchGroupJpaDao.class);

	@Override
	public List<BranchGroupJpa> getGroupingUnits() {
		Query q = entityManager
				.createQuery("SELECT bg FROM BranchGroupJpa bg WHERE parent_id = null");
		return q.getResultList();
	}

	@Override
	public BranchGroupJpa getGroupingUnit(Integer groupingUnitId) {
		Query q = entityManager
				.createQuery("SELECT bg FROM BranchGroupJpa bg WHERE id = :id");
		q.setParameter("id", groupingUnitId);
		// getSingleResult throws rather than returning null when no row matches. In
		// getGroupingUnitByName it also throws when several top-level groups share the name.
		return (BranchGroupJpa) q.getSingleResult();
	}

	@Override
	public BranchGroupJpa getGroupingUnitByName(String name) {
		Query q = entityManager
				.createQuery("SELECT bg FROM BranchGroupJpa bg WHERE name = :name AND parent_id = null");
		q.setParameter("name", name);
		return (BranchGroupJpa) q.getSingleResult();
	}

	@Override
	public BranchGroupJpa getBranchGroupByPath(List<String> path) {
		// An empty path fails here with IndexOutOfBoundsException. When no candidate matches the
		// method returns null, and among several matches the first in query order wins.
		String branchGroupName = path.get(0);
		List<BranchGroupJpa> branchGroups = findAllBranchGroupsByName(branchGroupName);
		for (BranchGroupJpa branchGroupCandidate : branchGroups) {
			if (isCorrectPath(branchGroupCandidate, path)) {
				return branchGroupCandidate;
			}
		}
		return null;
	}

	// The path lists the group name first, followed by the names of its ancestors.
	private boolean isCorrectPath(BranchGroupJpa branchGroupCandidate,
			List<String> path) {

		if (!path.get(0).equals(branchGroupCandidate.getName())) {
			return false;
		}
		BranchGroupJpa parent = branchGroupCandidate.getParent();
		// Example: path [Stockholm, Sweden, Europe] and a candidate whose parents are Sweden then
		// Europe. Indexes 1 and 2 match, nextId reaches 3 at the root, and 3 equals the size, so
		// the result is true. A parent chain longer or shorter than the path gives false.
		Integer nextId = 1;
		while (parent != null) {
			if (nextId >= path.size() || !parent.getName().equals(path.get(nextId))) {
				return false;
			}
			nextId++;
			parent = parent.getParent();
		}
		return nextId == path.size();
	}

	@Override
	public void deleteBranchGroup(Integer id) throws QException {
		try {
			BranchGroupJpa branchGroupToDelete = entityManager.find(
					BranchGroupJpa.class, id);
			// A missing id makes find return null, so this call throws NullPointerException, which
			// the catch turns into a QException. The first flush writes the cleared links before
			// the row is removed, and the second makes delete failures surface inside the try.
			branchGroupToDelete.setParent(null);
			branchGroupToDelete.setGroupingUnit(null);
			branchGroupToDelete.setUsers(new ArrayList<>());
			entityManager.flush();
			entityManager.remove(branchGroupToDelete);
			entityManager.flush();
		} catch (RuntimeException rte) {
			log.info(rte.getMessage());
			throw QExceptionUtil.createQException(rte);
		}
	}

	@Override
	public Set<Integer> getBranchIds(Integer branchGroupId,
			boolean includeSubGroups) throws QException {
		BranchGroupJpa group = findById(branchGroupId);
		if (group == null)
			return Collections.emptySet();

		return getBranchIdsForGroup(group, new HashSet<Integer>(),
				includeSubGroups);
	}

	@Override
	public Set<Integer> getBranchIdsForGroup(BranchGroupJpa group,
			Set<Integer> result, boolean includeSubGroups) {
		List<Branch> branches = group.getBranches();
		if (branches != null) {
			for (Branch branch : branches)
				result.add(branch.getId());
		}

		if (includeSubGroups) {
			List<BranchGroupJpa> subGroups = group.getSubGroups();
			if (subGroups != null) {
				// Each recursive call adds into the same result set, so a branch id reached
				// through several groups appears once.
				for (BranchGroupJpa subGroup : subGroups)
					result.addAll(getBranchIdsForGroup(subGroup, result,
							includeSubGroups));
			}
		}
		return result;
	}

	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public List<BranchGroupJpa> findAllBranchGroupsByName(String name) {
		Query q = entityManager
				.createQuery("SELECT bg FROM BranchGroupJpa bg WHERE name = :name");
		q.setParameter("name", name);
		return q.getResultList();

	}

}
