/*
 * JPQL implementation of MarkDao against the qp_agent persistence unit, using untyped queries
 * whose results are returned as MarkJpa. Each method converts a JPA RuntimeException into a
 * QException through QExceptionUtil.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class MarkJpaDao extends JpaDao<MarkJpa> implements MarkDao {

    @Override
    public List<MarkJpa> findByName(String name) throws QException {
        try {
            String queryStr = "SELECT m FROM MarkJpa m WHERE m.name =:name";
            Query query = getEntityManager().createQuery(queryStr);
            query.setParameter("name", name);
            return query.getResultList();
        } catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<MarkJpa> findByMarkType(Integer markTypeId) throws QException {
        try {
            // Filters on the mark type's primary key, whereas getByTypeAndCode filters on the mark
            // type origId.
            String queryStr = "SELECT m FROM MarkJpa m WHERE m.markType.id = :markTypeId ";
            Query query = getEntityManager().createQuery(queryStr);
            query.setParameter("markTypeId", markTypeId);
            return query.getResultList();
        } catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<MarkJpa> getMarksByIds(List<Integer> markIdList) throws QException {
        try {
            // One IN parameter holds the whole list; for [2, 9] it returns the marks with id 2 or
            // 9, leaving out ids without a row.
            String strQuery = "SELECT m FROM MarkJpa m WHERE m.id IN ( :markIdList )";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("markIdList", markIdList);
            return query.getResultList();
        }  catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public MarkJpa getByTypeAndCode(Integer markTypeOrigId, Integer code) throws QException {
        try {
            String strQuery = " SELECT m FROM MarkJpa m WHERE m.code = :code AND m.markType.origId = :markTypeOrigId";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("markTypeOrigId", markTypeOrigId);
            query.setParameter("code", code);
            // Cast needed because Query is untyped; getSingleResult throws when no mark or several
            // marks match code and type, and the catch maps that to QException.
            return (MarkJpa)query.getSingleResult();
        } catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void deleteByBranch(Integer branchId) throws QException {
        try {
            // Bulk DELETE of every mark of the branch in one statement; it bypasses the
            // persistence context, so MarkJpa objects already loaded are not removed from it.
            String strQuery = "DELETE FROM MarkJpa m WHERE m.branch.id = :branchId";
            Query query = getEntityManager().createQuery(strQuery);
            query.setParameter("branchId", branchId);
            query.executeUpdate();
        } catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Container injection of the qp_agent entity manager that the queries use.
     */
    @PersistenceContext(unitName="qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

}
