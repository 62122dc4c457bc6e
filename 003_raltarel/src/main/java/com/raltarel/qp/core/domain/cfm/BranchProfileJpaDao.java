/*
 * Reads branch profiles, and the counts and ids of things that reference them, through JPQL on the
 * entity manager that setEntityManager injects into the inherited entityManager field. Every query
 * method catches RuntimeException and rethrows it as a QException built by QExceptionUtil, so
 * callers deal with one checked exception type. The name-in-use checks compare lowercased names,
 * while getBranchProfile and getBranchProfilesByName compare names exactly as given. The count
 * queries answer yes/no questions about a profile, such as whether it still has branches or is
 * used by surface applications.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;

/**
 * DAO to manage branch profiles
 */
@Stateless
@Local(BranchProfileDao.class)
public class BranchProfileJpaDao extends JpaDao<BranchProfileJpa> implements BranchProfileDao {

    @Override
    public <E> E findById(Object id) throws QException {
        try {
            return (E) entityManager.find(entityClass, id);
        } catch (NoResultException e) {
            throw new QException(QExceptionCode.E4000, new String[]{id.toString()});
        } catch (RuntimeException rte) {
            if (log.isTraceEnabled()) {
                log.trace("Error finding entity by id: ", rte);
            }
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public BranchProfileJpa getBranchProfile(String name) throws QException {
        try {
            TypedQuery<BranchProfileJpa> q = entityManager.createQuery("select bp from BranchProfileJpa bp where bp.name = :name", BranchProfileJpa.class);
            q.setParameter("name", name);
            // getSingleResult throws NoResultException when no profile has this exact name and
            // NonUniqueResultException when several do; both are wrapped into a QException.
            return q.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public List<BranchProfileJpa> getBranchProfiles() throws QException {
        try {
            // Sorting on lower(bp.name) makes the order case-insensitive, e.g. "alpha", "Beta",
            // "gamma" instead of "Beta", "alpha", "gamma".
            TypedQuery<BranchProfileJpa> query = entityManager.createQuery("select bp from BranchProfileJpa bp order by lower(bp.name)", BranchProfileJpa.class);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public List<BranchProfileJpa> getBranchProfilesByName(String name) throws QException {
        try {
            // The match is exact and case-sensitive. Because this returns a list, no match gives
            // an empty list rather than an error.
            TypedQuery<BranchProfileJpa> query = entityManager.createQuery("select bp from BranchProfileJpa bp WHERE bp.name = :name order by lower(bp.name)",BranchProfileJpa.class).setParameter("name", name);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public boolean isBranchProfileNameInUse(String branchProfileName) throws QException {
        try {
            TypedQuery<Long> query = entityManager.createQuery("Select count(*) From BranchProfileJpa bp Where lower(bp.name)  = :nameToCheck", Long.class);
            // Both sides are lowercased, so "Main" counts as in use when "main" exists. A null
            // name fails on toLowerCase inside the try and is therefore wrapped as a QException.
            query.setParameter("nameToCheck", branchProfileName.toLowerCase());
            Long result = query.getSingleResult();
            return result != 0;

        } catch (RuntimeException error) {
            throw QExceptionUtil.createQException("QPCore", error);
        }
    }

    @Override
    public boolean isExistingBranchProfilesNewNameAlreadyInUse(BranchProfileJpa branchProfile) throws QException {
        // Null profile, null id or blank name skips the query and throws IllegalArgumentException.
        // That throw sits outside the try, so it reaches the caller unwrapped.
        if (branchProfile != null && branchProfile.getId() != null && !StringUtils.isBlank(branchProfile.getName())) {
            try {

                // The profile's own row is excluded by id. Renaming profile 5 from "North" to
                // "NORTH" counts 0 and returns false, but count 1 results if profile 7 is named
                // "north".
                TypedQuery<Long> query = entityManager.createQuery("Select count(*) From BranchProfileJpa bp Where lower(bp.name) = :nameToCheck And bp.id <> :branchProfileId", Long.class);
                query.setParameter("nameToCheck", branchProfile.getName().toLowerCase());
                query.setParameter("branchProfileId", branchProfile.getId());
                Long result = query.getSingleResult();
                return result != 0;

            } catch (RuntimeException error) {
                throw QExceptionUtil.createQException("QPCore", error);
            }
        } else {
            throw new IllegalArgumentException("Branch profile with a valid id and name must be provided for name check");

        }
    }

    @Override
    public boolean profileHasBranches(Integer profileId) throws QException {
        try {

            // The inner join over bp.branches produces no rows for a profile with no branches, so
            // the count is 0 and the method returns false.
            TypedQuery<Long> query = entityManager.createQuery(
                    "Select count(*) From BranchProfileJpa bp Join bp.branches Where bp.id = :profileId", Long.class);
            query.setParameter("profileId", profileId);
            return query.getSingleResult() > 0;
        } catch (RuntimeException error) {
            throw QExceptionUtil.createQException("QPCore", error);
        }
    }

    @Override
    public boolean isUsedBySurfaces(Integer profileId) throws QException {
        try {
            TypedQuery<Long> query = entityManager.createQuery("Select count(*) From SurfaceApplication sa Where sa.branchProfile.id = :profileId", Long.class);
            query.setParameter("profileId", profileId);
            return query.getSingleResult() > 0;
        } catch (RuntimeException error) {
            throw QExceptionUtil.createQException("QPCore", error);
        }
    }

    @Override
    public List<Integer> findServiceGroupsUsedByProfile(Integer profileId) throws QException {
        try {
            // Returns only the ids of service groups whose branchProfile is this profile; no match
            // gives an empty list.
            TypedQuery<Integer> query = entityManager.createQuery("Select sg.id From ServiceGroupJpa sg Where sg.branchProfile.id = :profileId", Integer.class);
            query.setParameter("profileId", profileId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public List<Integer> findWorkProfilesUsedByProfile(Integer profileId) throws QException {
        try {
            TypedQuery<Integer> query = entityManager.createQuery("Select wp.id From WorkProfileJpa wp Where wp.branchProfile.id = :profileId", Integer.class);
            query.setParameter("profileId", profileId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public String getName(Integer id) throws QException {
        try {
            TypedQuery<String> query = entityManager.createQuery("Select p.name From BranchProfileJpa p Where p.id = :profileId", String.class);
            query.setParameter("profileId", id);
            // An unknown id makes getSingleResult throw NoResultException, which surfaces as a
            // QException.
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    /**
     * Injects the qp_central persistence context into the inherited field that every query above
     * relies on.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    
}
