/*
 * Looks up and deletes branch units, and reports which branches have units whose parameters
 * reference given entity ids. The unit-id lookups join a branch's units to their profile unit
 * parameters. They then match the parameter whose identifier is "unitId" and whose value is the
 * given id, within the branch with the given prefix. Both reference queries feed
 * getReferencesFromResult, which groups branch-name and unit-name rows. All access goes through
 * the entity manager injected by setEntityManager, and JPA runtime failures are rethrown as
 * QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Local(BranchUnitDao.class) 
@Stateless 
public class BranchUnitJpaDao extends JpaDao<BranchUnitJpa> implements BranchUnitDao{
    
   
    @Override
    public List<BranchUnitJpa> findAllBranchUnits() throws QException {
        return getAll();
    }

    @Override
    public void deleteWithoutFlush(BranchUnitJpa branchUnit) throws QException {
        try {
            entityManager.remove(branchUnit);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public BranchUnitJpa findByUnitId(String prefix, String unitId) throws QException {
        try {
            // No match throws NoResultException, and two units in the branch with the same unitId
            // value throw NonUniqueResultException; both are wrapped.
            String q = "SELECT unit FROM BranchJpa branch "
                    + "JOIN branch.units unit "
                    + "JOIN unit.profileUnit.parameters param "
                    + "WHERE branch.branchPrefix = :prefix "
                    + "AND param.identifier = :identifierConstant "
                    + "AND param.value = :unitId";
            TypedQuery<BranchUnitJpa> query = entityManager.createQuery(q, BranchUnitJpa.class);
            query.setParameter("prefix", prefix);
            query.setParameter("unitId", unitId);
            // The parameter identifier is bound as the fixed string "unitId", so only that kind of
            // parameter is compared with the given id.
            query.setParameter("identifierConstant", "unitId");
            return query.getSingleResult();
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }
    
    @Override
    public Integer findBranchByUnitId(String prefix, String unitId) throws QException {
        try {
            String q = "SELECT branch.id FROM BranchJpa branch "
                    + "JOIN branch.units unit "
                    + "JOIN unit.profileUnit.parameters param "
                    + "WHERE branch.branchPrefix = :prefix "
                    + "AND param.identifier = :identifierConstant "
                    + "AND param.value = :unitId";
            TypedQuery<Integer> query = entityManager.createQuery(q, Integer.class);
            query.setParameter("prefix", prefix);
            query.setParameter("unitId", unitId);
            query.setParameter("identifierConstant", "unitId");
            return query.getSingleResult();
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }
    
    @Override
    public BranchUnitJpa getBranchUnit(String branchName, String branchUnitName) throws QException {
        try {
            // The unit is matched by its profile unit's name, together with the branch name; a
            // missing or duplicate match is wrapped as a QException.
            String queryStr = "SELECT bu FROM BranchJpa b JOIN b.units bu "
                    + "where b.name = :branchName AND bu.profileUnit.name = :branchUnitName ";
            TypedQuery<BranchUnitJpa> query = entityManager.createQuery(queryStr, BranchUnitJpa.class);
            query.setParameter("branchName", branchName);
            query.setParameter("branchUnitName", branchUnitName);
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
       
    @Override
    public Map<String, List<String>> getBranchUnitsThatReferenceUnitParameter(Integer entityId, String entityClass) throws QException {
        // Wraps the single id in a one-element list so both forms share one query.
        List<Integer> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        return getBranchUnitsThatReferenceUnitParameters(entityIds, entityClass);
    }

    @Override
    public Map<String, List<String>> getBranchUnitsThatReferenceServices(List<Integer> entityIds, Integer operationProfileId) throws QException {
        try {
            // Same query as getBranchUnitsThatReferenceUnitParameters, but the entity class is
            // fixed to ServiceJpa's class name and only branches whose branchProfile id equals
            // operationProfileId are kept.
            String queryStr = "SELECT branch.name, branchUnit.profileUnit.name"
                    + " FROM BranchJpa branch, BranchUnitJpa branchUnit, UnitParameterJpa unitParameter"
                    + " JOIN branch.units branchUnits JOIN branchUnit.parameters branchUnitParameter"
                    + " WHERE (branchUnits.id = branchUnit.id AND branchUnitParameter.id = unitParameter.id"
                    + " AND unitParameter.entityClass = :entityClass"
                    + " AND exists(select entityId from unitParameter.entityIds entityId where entityId IN (:value))"
                    + " AND branch.branchProfile.id = :operationProfileId)";
            TypedQuery<Object[]> q = entityManager.createQuery(queryStr, Object[].class);
            q.setParameter("entityClass", ServiceJpa.class.getName());
            q.setParameter("value", entityIds);
            q.setParameter("operationProfileId", operationProfileId);
            return getReferencesFromResult(q);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    
    /**
     * Groups rows by their first column, the branch name, into lists of the second column, the
     * profile unit name. Rows (B1,U1), (B1,U2) and (B2,U1) give {B1=[U1,U2], B2=[U1]}.
     */
    private Map<String, List<String>> getReferencesFromResult(TypedQuery<Object[]> q) {
        // Stays null when the query returns no rows, so callers get null rather than an empty map.
        Map<String, List<String>> referencesMap = null;
        List<Object[]> resultList = q.getResultList();
        if (resultList != null && resultList.size() > 0) {
            referencesMap = new HashMap<>();
            // Rows are not deduplicated, so a unit with two matching parameters appears twice in
            // its branch's list. HashMap keys come back in no particular order.
            for (Object[] objects : resultList) {
                String profileName = (String) objects[0];
                String unitName = (String) objects[1];
                if (!referencesMap.containsKey(profileName)) {
                    referencesMap.put(profileName, new ArrayList<>());
                }
                referencesMap.get(profileName).add(unitName);
            }
        }
        return referencesMap;
    }

    @Override
    public Map<String, List<String>> getBranchUnitsThatReferenceUnitParameters(List<Integer> entityIds, String entityClass) throws QException {
        try {
            // Compares unitParameter.entityClass with the caller's string exactly, such as the
            // fully qualified class name the services variant passes.
            String queryStr = "SELECT branch.name, branchUnit.profileUnit.name"
                    + " FROM BranchJpa branch, BranchUnitJpa branchUnit, UnitParameterJpa unitParameter"
                    + " JOIN branch.units branchUnits JOIN branchUnit.parameters branchUnitParameter"
                    + " WHERE (branchUnits.id = branchUnit.id AND branchUnitParameter.id = unitParameter.id"
                    + " AND unitParameter.entityClass = :entityClass"
                    + " AND exists(select entityId from unitParameter.entityIds entityId where entityId IN (:value)))";
            TypedQuery<Object[]> q = entityManager.createQuery(queryStr, Object[].class);
            q.setParameter("entityClass", entityClass);
            q.setParameter("value", entityIds);
            return getReferencesFromResult(q);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    
    /**
     * Injects the qp_central persistence context used by every query and by remove.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
