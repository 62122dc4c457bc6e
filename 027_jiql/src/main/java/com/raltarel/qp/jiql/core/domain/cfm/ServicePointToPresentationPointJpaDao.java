/*
 * Persists ServicePointToPresentationPointJpa links in the qp_agent persistence unit. Its one
 * extra operation removes all links of a branch, and it wraps any RuntimeException in a
 * QException.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class ServicePointToPresentationPointJpaDao
        extends JpaDao<ServicePointToPresentationPointJpa>
        implements ServicePointToPresentationPointDao
{

    /**
     * The container injects the entity manager here. deleteByBranchId uses the field directly, so
     * it is null until this injection has happened.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    @Override
    public void deleteByBranchId(Integer branchId) throws QException
    {
        try
        {
            // This is a bulk delete that runs in the database. Link entities already loaded into
            // the current persistence context are not updated by it.
            Query query = entityManager.createQuery(
                    "delete from ServicePointToPresentationPointJpa sptpp " + "where sptpp.branchId = :branchId");
            query.setParameter("branchId", branchId);
            query.executeUpdate();
        } catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }

    }
}
