/*
 * Stateless JPA DAO running JPQL queries on WorkProfileJpa, matching by branch profile, name or
 * rule. List queries return lists that may be empty, while single-result lookups need exactly one
 * match. Every RuntimeException, including the persistence exceptions for no match or several
 * matches, is wrapped into a QException by QExceptionUtil.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class WorkProfileJpaDao extends JpaDao<WorkProfileJpa> implements WorkProfileDao {

    @Override
    public List<WorkProfileJpa> getWorkProfilesForBranchProfile(Integer branchProfileId) throws QException {
        try {
            // Profiles of the branch profile come back sorted by name; an unknown branch profile
            // id gives an empty list.
            TypedQuery<WorkProfileJpa> query = entityManager.createQuery(
                    "select profile "
                    + "from WorkProfileJpa profile "
                    + "where profile.branchProfile.id = :branchProfileId "
                    + "order by profile.name", WorkProfileJpa.class);
            query.setParameter("branchProfileId", branchProfileId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

    @Override
    public List<String> findWorkProfilesForBranchProfile(Integer branchProfileId, int maxResult) throws QException {
        try {
            TypedQuery<String> query = entityManager.createQuery(
                    "select profile.name "
                    + "from WorkProfileJpa profile "
                    + "where profile.branchProfile.id = :branchProfileId "
                    + "ORDER BY profile.name", String.class);
            query.setParameter("branchProfileId", branchProfileId);
            // maxResult caps the names returned after sorting, so with maxResult 10 only the first
            // ten names in name order come back.
            query.setMaxResults(maxResult);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public int countWorkProfilesForBranchProfile(Integer branchProfileId) throws QException {
        try {
            // count(*) is read as Number so any numeric type the provider returns is accepted,
            // then narrowed with intValue, which truncates counts beyond the int range.
            TypedQuery<Number> query = entityManager.createQuery(
                    "select count(*) "
                    + "from WorkProfileJpa profile "
                    + "where profile.branchProfile.id = :branchProfileId", Number.class);
            query.setParameter("branchProfileId", branchProfileId);
            Number result = query.getSingleResult();
            return result.intValue();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

    @Override
    public WorkProfileJpa findWorkProfileByRule(Integer ruleId) throws QException {
        try {
            TypedQuery<WorkProfileJpa> query = entityManager.createQuery(
                    "select wp "
                    + "from WorkProfileJpa wp join wp.rules r "
                    + "where r.id = :ruleId", WorkProfileJpa.class);
            query.setParameter("ruleId", ruleId);
            // getSingleResult throws when no work profile or more than one holds the rule, so a
            // rule shared by two profiles ends in a QException.
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public WorkProfileJpa findWorkProfile(String workProfileName, String branchProfileName) throws QException {
        try {
            TypedQuery<WorkProfileJpa> query = entityManager.createQuery(
                    "select wp "
                    + "from WorkProfileJpa wp "
                    + "where wp.name = :name and wp.branchProfile.name = :branchProfileName", WorkProfileJpa.class);
            query.setParameter("name", workProfileName);
            query.setParameter("branchProfileName", branchProfileName);
            // Same single-result rule: the pair of names must match exactly one work profile, or a
            // QException is thrown.
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * The container injects the qp_central EntityManager through this setter into the field
     * inherited from JpaDao.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
