/*
 * Stateless local EJB for equipment-profile lookups against the qp_central persistence unit, using
 * the EntityManager the container injects through setEntityManager. Each method builds one JPQL
 * query, binds its parameters and returns a list or a single entity. Any RuntimeException becomes
 * a QException, tagged "QPCore" in three of the four queries.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
@Local(EquipmentProfileDao.class)
public class EquipmentProfileJpaDao extends JpaDao<EquipmentProfileJpa>
                                    implements EquipmentProfileDao {

    public EquipmentProfileJpaDao() {
    }
    
    @Override
    public List<EquipmentProfileJpa> findForBranchProfile(Integer branchProfileId)
                                                          throws QException {
        try {
            // Sorts on lower(name), so "beta" and "Alpha" come back as Alpha, beta whatever their
            // case; the raw Query result is returned unchecked as the typed list.
            Query query = entityManager.createQuery("select ep from EquipmentProfileJpa ep where " +
                                                    "ep.branchProfile.id = :branchProfileId " +
                                                    "order by lower(ep.name)" );
            query.setParameter("branchProfileId", branchProfileId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public EquipmentProfileJpa getEquipmentProfile(String name)
                                                   throws QException {
        try {
            Query q =
                entityManager.createQuery("select eq from EquipmentProfileJpa eq where eq.name = :name");
            q.setParameter("name", name);
            // getSingleResult throws when no profile or several profiles carry the name; both are
            // RuntimeExceptions, so the caller gets a QException, never null.
            return (EquipmentProfileJpa)q.getSingleResult();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore",e);
        }
    }
    
    @Override
    public List<BranchJpa> getBranchesForEquipmentProfile(Integer id) throws QException {
        try {
            // Returns only the branches in this profile's branches collection; an unknown id gives
            // an empty list.
            Query query = entityManager.createQuery("select b from EquipmentProfileJpa ep join ep.branches b where ep.id = :id");
            query.setParameter("id", id);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }
    

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public EquipmentProfileJpa getEquipmentProfile(String branchProfileName, String equipmentProfileName) 
        throws QException {
        try { 
            // Both names must match on the same join row, so an equipment profile name is found
            // only inside the named branch profile.
            String queryStr = "select ep from BranchProfileJpa bp join bp.equipmentProfiles ep where bp.name = :branchProfileName AND ep.name = :equipmentProfileName";
            TypedQuery<EquipmentProfileJpa> query = entityManager.createQuery(queryStr, EquipmentProfileJpa.class);
            query.setParameter("branchProfileName", branchProfileName);
            query.setParameter("equipmentProfileName", equipmentProfileName);
            return query.getSingleResult();
        }
        catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
}
