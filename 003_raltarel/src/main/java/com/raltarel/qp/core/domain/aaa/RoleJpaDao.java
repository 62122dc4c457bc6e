/*
 * Stateless EJB that carries out RoleDao with JPQL queries and entity manager calls on the
 * qp_central unit. Each method except the name lookup catches RuntimeException and rethrows it
 * wrapped by QExceptionUtil as a checked QException. RoleCacheSingleton relies on getRoles to fill
 * its cache and on the write methods to keep it current.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;
import java.util.logging.Logger;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
@Local(RoleDao.class)
public class RoleJpaDao extends JpaDao<RoleJpa> implements RoleDao {

    private static Logger logger = Logger.getLogger(RoleJpaDao.class.getName());

    @Override
    public List<RoleJpa> getRoles() throws QException {
        try {
            // Loads every role with no filter or ordering, so the result follows database order.
            Query query = entityManager.createQuery("SELECT role FROM RoleJpa role");
            return query.getResultList();
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public List<RoleJpa> getRoles(List<Integer> ids) throws QException {
        try {
            // Binds the whole id list to the IN clause in a single query.
            Query query = entityManager.createQuery("SELECT role FROM RoleJpa role where role.id in :ids");
            query.setParameter("ids", ids);
            List<RoleJpa> roles = query.getResultList();

            return roles;

        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public RoleJpa saveRole(RoleJpa newRole) throws QException {
        try {
            // Persist makes this same instance managed, and that instance is returned to the
            // caller.
            entityManager.persist(newRole);
            return newRole;
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }

    }

    @Override
    public void deleteRole(Integer roleId) throws QException {

        try {
            // If no role has this id, find returns null and remove(null) throws
            // IllegalArgumentException, which the catch below wraps into a QException.
            RoleJpa role = entityManager.find(RoleJpa.class, roleId);
            entityManager.remove(role);
            // Flushing sends the delete now, so database errors are raised inside this try block
            // and wrapped.
            entityManager.flush();
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }

    }

    @Override
    public RoleJpa updateRole(RoleJpa role) throws QException {
        try {
            // Merge returns a managed copy, so callers must use the returned object rather than
            // the argument.
            return entityManager.merge(role);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public RoleJpa getRole(Integer roleId) throws QException {
        try {
            // Returns null when no row has this id.
            return entityManager.find(RoleJpa.class, roleId);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }

    }

    @Override
    public RoleJpa getRole(String roleName) {
        RoleJpa role = null;
        try {
            // getSingleResult throws when nothing or more than one role matches; the empty catch
            // swallows this and any other exception, leaving null to be returned.
            TypedQuery<RoleJpa> query = entityManager.createQuery("SELECT role FROM RoleJpa role WHERE role.name = :roleToFind", RoleJpa.class);
            query.setParameter("roleToFind", roleName);
            role = query.getSingleResult();
        } catch (Exception e) {
        }
        return role;
    }

    /**
     * The container injects the qp_central entity manager into the inherited field used by all
     * queries above.
     */
    @PersistenceContext(unitName = "qp_central")
    @Override
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
