/*
 * Stateless JPA DAO that loads unit parameters by joining from the unit entity that owns them:
 * every global unit, one profile unit by id, or one branch unit by id. Each query returns a list,
 * empty when nothing joins, and any RuntimeException from the EntityManager is turned into a
 * QException through QExceptionUtil.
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
public class UnitParameterJpaDao extends JpaDao<UnitParameterJpa> implements UnitParameterDao {
    
    /**
     * The EntityManager field inherited from JpaDao is set through this setter, which the
     * container calls with the qp_central persistence unit.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    
    /**
     * No filter is applied, so the result holds the parameters of every global unit together.
     */
    public List<UnitParameterJpa> getUnitParametersGlobalUnit() throws QException {
        try {
            TypedQuery<UnitParameterJpa> query = entityManager.createQuery(
                    "select p"
                    + " from GlobalUnitJpa gu join gu.parameters p",
                    UnitParameterJpa.class);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    
    public List<UnitParameterJpa> getUnitParametersProfileUnit(Integer profileUnitId) throws QException {
        try {
            TypedQuery<UnitParameterJpa> query = entityManager.createQuery(
                    "select p"
                    + " from ProfileUnitJpa pu join pu.parameters p where pu.id = :puid ",
                    UnitParameterJpa.class);
            // An id with no matching profile unit yields an empty list, not an error.
            query.setParameter("puid", profileUnitId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
        
    }
    
    public List<UnitParameterJpa> getUnitParametersBranchUnit(Integer branchUnitId) throws QException {
        try {
            TypedQuery<UnitParameterJpa> query = entityManager.createQuery(
                    "select p"
                    + " from BranchUnitJpa bu join bu.parameters p where bu.id = :buid ",
                    UnitParameterJpa.class);
            query.setParameter("buid", branchUnitId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    
}
