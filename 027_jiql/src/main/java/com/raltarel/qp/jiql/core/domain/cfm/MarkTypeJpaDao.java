/*
 * JPQL implementation of MarkTypeDao that finds mark types by exact name and bulk-deletes those of
 * a branch, converting JPA RuntimeException into QException.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class MarkTypeJpaDao extends JpaDao<MarkTypeJpa> implements MarkTypeDao {

    @Override
    public List<MarkTypeJpa>findByName(String name) throws QException {
        try {
            String queryStr = "SELECT mt FROM MarkTypeJpa mt WHERE mt.name =:name";
            Query query = getEntityManager().createQuery(queryStr);
            query.setParameter("name", name);
            return query.getResultList();
        } catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void deleteByBranch(Integer branchId) throws QException {
        try {
            // Bulk DELETE by the branch relation's id runs directly in the database and leaves
            // already loaded MarkTypeJpa objects in the persistence context.
            String queryStr = "DELETE FROM MarkTypeJpa mt WHERE mt.branch.id =:branchId";
            Query query = getEntityManager().createQuery(queryStr);
            query.setParameter("branchId", branchId);
            query.executeUpdate();
        } catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * The container injects the qp_agent entity manager here before the queries run.
     */
    @PersistenceContext(unitName="qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
