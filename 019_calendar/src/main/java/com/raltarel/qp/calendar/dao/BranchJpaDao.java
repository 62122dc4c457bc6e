/*
 * Reads and writes Branch entities through the inherited JpaDao operations and keeps lookups in a
 * Spring cache named branchCache. Every write clears that whole cache. Name and service lookups
 * run JPQL directly. getAvailableBranches uses getBranchesForService to narrow all branches down
 * to those that offer every requested service.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.model.Branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class BranchJpaDao extends JpaDao<Branch> implements BranchDao {

    /**
     * All entries are cleared rather than one key, so every lookup sharing branchCache is dropped.
     */
    @Override
    @CacheEvict(value = "branchCache", allEntries = true)
    public Branch create(Branch branch) throws CalException {
        return super.create(branch);
    }

    @Override
    @CacheEvict(value = "branchCache", allEntries = true)
    public Branch update(Branch branch) throws CalException {
        return super.update(branch);
    }

    @Override
    @CacheEvict(value = "branchCache", allEntries = true)
    public void delete(Branch branch) throws CalException {
        super.delete(branch);
    }

    @Override
    @CacheEvict(value = "branchCache", allEntries = true)
    public void deleteById(Long branchId) throws CalException {
        super.deleteById(branchId);
    }

    @Override
    @Cacheable(value = "branchCache", condition = "#publicId != null")
    public Branch findById(Long branchId) throws CalException {
        return super.findById(branchId);
    }

    @Override
    public Branch findByName(String branchName) throws CalException {
        // Matching ignores case: the argument is lowercased and trimmed, then compared with the
        // lowercased stored name, so "  Main " matches a branch named "MAIN"; the stored name
        // itself is not trimmed.
        List<Branch> branches = entityManager.createQuery(
                "SELECT b FROM Branch b WHERE lower(b.name) = :branchName")
                .setParameter("branchName", branchName != null ? branchName.toLowerCase().trim() : null)
                .getResultList();

        if (branches.size() == 1) {
            return branches.get(0);
        }

        if (branches.size() == 0) {
            return null;
        }

        // The query has no ORDER BY, so which duplicate comes back is not fixed by the query.
        log.warn("findBranch by name query returned more than one result({}), returning first one.", branches.size());
        return branches.get(0);
    }

    @Override
    @Cacheable(value = "branchCache", condition = "#publicId != null")
    public List<Branch> getAll(Map<String, List<String>> params) throws CalException {
        return super.getAll(params);
    }

    @Override
    @Cacheable(value = "branchCache", condition = "#publicId != null")
    public Branch findByPublicId(String publicId) throws CalException {
        try {
        	return super.findByPublicId(publicId);
        } catch (CalException e) {
        	// A CalException with error code 142 is rethrown with the same message under E410; any
        	// other code propagates unchanged.
        	if (e.getErrorCode() == 142) {
            	throw new CalException(e.getMessage(), CalExceptionCode.E410);
        	}
        	throw e;
        }
    }

    @Override
    @Cacheable(value = "branchCache", condition = "#qpId != null")
    public Branch findByQpId(Integer qpId) throws CalException {
        return super.findByQpId(qpId);
    }
    
	@Override
	public List<Branch> getBranchesForService(String publicId) throws CalException {
		// The joins give one row per matching appointment profile, so a branch reached through
		// several profiles appears several times.
		List<Branch> branches = entityManager.createQuery(
		"SELECT b FROM AppointmentProfile ap " +
		"JOIN ap.resourceGroup rg " +
		"JOIN rg.branch b " +
		"JOIN ap.services s " +
		"WHERE s.publicId =:publicId")
		.setParameter("publicId", publicId).getResultList();
		
		// The HashSet removes those duplicates using Branch equality, and the order of the
		// returned list is not defined.
		Set<Branch> set=new HashSet<Branch>();
		set.addAll(branches);
		return new ArrayList<Branch>(set);
	}

	@Override
	public List<Branch> getAvailableBranches(List<String> servicePublicIds) throws CalException {
		// Starts from all branches and intersects them with each service's branches in turn; a
		// null or empty list returns every branch.
		List<Branch> branches = this.getAll();
		
		if(servicePublicIds != null && servicePublicIds.size() > 0) {
			for(String serviceId : servicePublicIds) {
				List<Branch> serviceBranches = this.getBranchesForService(serviceId);
				// Keeps only the branches that also offer this service: service A at {1,2} and
				// service B at {2,3} leave {2}.
				branches.retainAll(serviceBranches);
			}
		}
		
		return branches;
	}

}
