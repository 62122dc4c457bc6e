/*
 * Stateless local EJB for global units on the qp_central persistence unit, using the
 * container-injected EntityManager. It looks units up by name, checks for a case-insensitive name
 * clash, checks whether profile units or unit parameters refer to a unit, and removes single
 * parameters. removeParameter and isGlobalUnitInUse let RuntimeExceptions propagate unchanged,
 * while the other queries wrap them into QException.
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
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Local(GlobalUnitDao.class)
@Stateless
public class GlobalUnitJpaDao extends JpaDao<GlobalUnitJpa> implements GlobalUnitDao {

    public GlobalUnitJpaDao() {
    }

    @Override
    public List<GlobalUnitJpa> getAllGlobalUnits() throws QException {
        return getAll();
    }

    @Override
    public GlobalUnitJpa getGlobalUnit(String name) throws QException {
        try {
            Query q = entityManager.createQuery("SELECT gp FROM GlobalUnitJpa gp where gp.name = :name");
            q.setParameter("name", name);
            return (GlobalUnitJpa) q.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void removeParameter(UnitParameterJpa jpaParam) {
        // The parameter must be managed in the current persistence context; the flush right after
        // remove sends the delete to the database at once.
        entityManager.remove(jpaParam);
        entityManager.flush();
    }

    @Override
    public boolean unitTypeExists(String name) throws QException {
        try {
            // Both sides are lowercased, so checking "Lobby" also matches a stored "lobby"; a null
            // name fails with a NullPointerException that becomes a QException.
            Query q = entityManager.createQuery("select COUNT(ut) as cnt from GlobalUnitJpa ut WHERE lower(ut.name) = :name").setParameter("name", name.toLowerCase());
            Number n = (Number) q.getSingleResult();
            boolean exists = n.intValue() > 0;
            // A match is reported by throwing a QException with code E1033 and the name, so the
            // method only returns normally with false.
            if (exists) {
                throw new QException(QExceptionCode.E1033, new String[]{name});
            }
            return exists;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public boolean isGlobalUnitInUse(Integer id) {
        Query q = entityManager.createQuery("select COUNT(pu) as cnt from ProfileUnitJpa pu WHERE pu.globalUnit.id =:id")
                .setParameter("id", id);
        Number n = (Number) q.getSingleResult();
        return n.intValue() > 0;
    }

    @Override
    public List<String> getGlobalUnitsThatReferenceUnitParameter(Integer entityId, String entityClass) throws QException {

        try {
            // Cross-joins global units with unit parameters and keeps parameters from the unit's
            // own list whose entityClass matches and whose entityIds contain the id; with no
            // DISTINCT, a unit with two matching parameters is named twice.
            String sql = "SELECT globalUnit.name"
                    + " FROM GlobalUnitJpa globalUnit, UnitParameterJpa unitParameter"
                    + " JOIN globalUnit.parameters globalUnitParameter"
                    + " WHERE (globalUnitParameter.id = unitParameter.id AND unitParameter.entityClass = :entityClass AND exists(select entityId from unitParameter.entityIds entityId where entityId = :value))";
            TypedQuery<String> q = entityManager.createQuery(sql, String.class);
            q.setParameter("entityClass", entityClass);
            q.setParameter("value", entityId);
            List<String> result = q.getResultList();
            // An empty result becomes null, so callers must test for null rather than for an empty
            // list.
            if (result == null || result.size() == 0) {
                return null;
            } else {
                return result;
            }
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
