/*
 * Reads surface application entities through JPA: one method finds a single application by its
 * name, the other loads every application's id and modification time into a map. The container
 * injects the EntityManager into the inherited field through the annotated setter, and it must be
 * set before either query runs.
 */
package com.raltarel.qp.jiql.core.surface.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

public class SurfaceJpaDao extends JpaDao<JiqlSurfaceApplicationJpa> implements SurfaceDao {

    @Override
    public JiqlSurfaceApplicationJpa getSurfaceApplication(String name) throws QException {
        // getSingleResult throws when no row or more than one row has that name. Both are runtime
        // exceptions, so they reach the catch and become a QException that carries the entity
        // class name.
        try {
            TypedQuery<JiqlSurfaceApplicationJpa> q =
                entityManager.createQuery("SELECT sa FROM JiqlSurfaceApplicationJpa sa WHERE sa.name = :name",
                    JiqlSurfaceApplicationJpa.class);

            q.setParameter("name", name);
            return q.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e, new String[] { JiqlSurfaceApplicationJpa.class.toString() });
        }
    }

    @Override
    public Map<Integer, Date> getSurfaceAppModifiedTimes() throws QException {
        Map<Integer, Date> returnMap = new HashMap<Integer, Date>();
        TypedQuery<Object[]> q =
                entityManager.createQuery("SELECT sa.id, sa.modifyTime FROM JiqlSurfaceApplicationJpa sa",
                    Object[].class);

        List<Object[]> resultList = q.getResultList();
        // Each row holds the id and the modify time in select order, so the map gets one entry per
        // application and is empty when no applications exist.
        for (Object[] result : resultList) {
            returnMap.put((Integer) result[0], (Date) result[1]);
        }
        return returnMap;
    }

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
