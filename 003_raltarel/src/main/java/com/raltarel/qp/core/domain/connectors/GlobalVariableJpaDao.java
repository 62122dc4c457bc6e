/*
 * Stateless bean storing global variables through the entity manager injected for the central
 * unit. Reads and listing use JPQL, removal runs a bulk delete, and writes build a fresh entity to
 * persist or merge.
 */
package com.raltarel.qp.core.domain.connectors;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class GlobalVariableJpaDao extends JpaDao<GlobalVariableJpa> implements GlobalVariableDao {

    /**
     * A missing name becomes QException E8002 carrying that name; any other runtime failure is
     * wrapped by the shared utility.
     */
    @Override
    public GlobalVariable getGlobalVariable(String name) throws QException {
        try {
            Query q = this.entityManager.createQuery("SELECT gv FROM GlobalVariableJpa gv where gv.name = :name");
            q.setParameter("name", name);
            return (GlobalVariable) q.getSingleResult();
        } catch (NoResultException e) {
            throw new QException(QExceptionCode.E8002, name);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<GlobalVariable> getGlobalVariables() {
        // Loads every row with no filter or ordering.
        Query q = this.entityManager.createQuery("SELECT gv FROM GlobalVariableJpa gv");
        return q.getResultList();
    }

    @Override
    public void deleteGlobalVariable(String name) {
        // Bulk delete bypasses the persistence context; an unknown name removes zero rows without
        // error.
        Query q = this.entityManager.createQuery("delete FROM GlobalVariableJpa gv where gv.name = :name");
        q.setParameter("name", name);
        q.executeUpdate();
    }

    @Override
    public void createGlobalVariable(String name, String value) {
        // Persisting a name that already exists fails, either here or at flush, as JPA specifies.
        GlobalVariable gv = new GlobalVariableJpa();
        gv.setName(name);
        gv.setValue(value);
        this.entityManager.persist(gv);
    }
    
    @Override
    public void updateGlobalVariable(String name, String value) {
        // Merge copies this state onto the row with the same name, or inserts it when none exists,
        // so an update also works as a create.
        GlobalVariable gv = new GlobalVariableJpa();
        gv.setName(name);
        gv.setValue(value);
        this.entityManager.merge(gv);
    }

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em) {
        this.entityManager = em;
    }

}
