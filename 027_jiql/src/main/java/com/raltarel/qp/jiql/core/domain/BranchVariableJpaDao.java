/*
 * Queries and deletes BranchVariableJpa rows through JPQL that matches fields of the embedded key,
 * using the entity manager injected by setEntityManager. Every method rethrows runtime failures,
 * including JPA's exception for a missing row, as QException through QExceptionUtil.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class BranchVariableJpaDao extends JpaDao<BranchVariableJpa> implements BranchVariableDao {

    /**
     * {@inheritDoc}
     */
    @Override
    public BranchVariable getBranchVariable(Integer branchId, String variableName) throws QException, NoResultException {
        try {
            String queryString = "SELECT v FROM BranchVariableJpa v WHERE v.primaryKey.branchId = :branchId AND v.primaryKey.variableName = :name";
            Query query = getEntityManager().createQuery(queryString);
            query.setParameter("branchId", branchId);
            query.setParameter("name", variableName);
            // Zero or several matching rows make getSingleResult throw, and the handler below
            // turns that into QException, so NoResultException does not reach callers from here.
            return (BranchVariable) query.getSingleResult();
        }
        catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List <BranchVariable> getBranchVariables(Integer branchId) throws QException, NoResultException {
        try {
            String queryString = "SELECT v FROM BranchVariableJpa v WHERE v.primaryKey.branchId = :branchId ";
            Query query = getEntityManager().createQuery(queryString);
            query.setParameter("branchId", branchId);
            // A branch with no variables yields an empty list rather than an exception.
            return (List <BranchVariable>) query.getResultList();
        }
        catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteBranchVariable(Integer branchId, String variableName) throws QException {
        try {
            String queryString = "delete FROM BranchVariableJpa v WHERE v.primaryKey.branchId = :branchId AND v.primaryKey.variableName = :name";
            Query query = getEntityManager().createQuery(queryString);
            query.setParameter("branchId", branchId);
            query.setParameter("name", variableName);
            // Runs as a bulk JPQL delete, so entities already loaded in this persistence context
            // are not updated. A pair that does not exist deletes zero rows without error.
            query.executeUpdate();
        }
        catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
