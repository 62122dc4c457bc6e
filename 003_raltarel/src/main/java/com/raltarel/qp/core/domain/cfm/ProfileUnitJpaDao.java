/*
 * Looks up profile units and the equipment profiles that contain them with JPQL queries on the
 * qp_central entity manager, and reports which units reference given unit parameters or services.
 * Most methods catch any RuntimeException and rethrow it as a QException built by QExceptionUtil,
 * but getUnitParametersReferencingUnit lets it propagate unchanged. The two reference queries
 * share getReferencesFromResult, which folds (profile name, unit name) rows into a map keyed by
 * equipment profile name. The container injects the entity manager through setEntityManager, and
 * that must happen before any query runs.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.UnitType;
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
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
@Local(ProfileUnitDao.class)
public class ProfileUnitJpaDao extends JpaDao<ProfileUnitJpa> implements ProfileUnitDao {

    @Override
    public List<ProfileUnitJpa> getAllProfileUnitJpas() throws QException {
        // Delegates to the inherited JpaDao listing, and this method does no exception conversion
        // of its own.
        return getAll();
    }

    @Override
    public ProfileUnitJpa getProfileUnit(String name) throws QException {
        try {
            Query q = entityManager.createQuery("SELECT p FROM ProfileUnitJpa p where p.name = :name");
            q.setParameter("name", name);
            // getSingleResult throws when no unit, or more than one unit, has this name, and both
            // cases reach the catch below.
            return (ProfileUnitJpa) q.getSingleResult();
        } catch (RuntimeException e) {
            // The exception is converted before the test so that its error code decides the
            // outcome: code 2001 returns null, and every other code rethrows the converted
            // QException.
            QException qe = QExceptionUtil.createQException(e);
            // 2001: no matching profile unit
            if (qe.getErrorCode() == 2001) {
                return null;
            }
            throw qe;
        }
    }

    @Override
    public List<ProfileUnitJpa> getProfileUnitsOfType(Integer equipmentProfileId, UnitType type) throws QException {
        try {
            // Navigates from the equipment profile to its units and on to each unit's global unit
            // template. Only units of that profile whose template has this UnitType are returned,
            // and an unknown profile id gives an empty list.
            TypedQuery<ProfileUnitJpa> query = entityManager.createQuery("select pu from EquipmentProfileJpa ep join ep.units pu"
                    + " WHERE ep.id = :equipmentProfileId AND pu.globalUnit.unitTemplate.unitType = :type", ProfileUnitJpa.class);
            query.setParameter("equipmentProfileId", equipmentProfileId);
            query.setParameter("type", type);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Runs without a try block, so a runtime failure reaches the caller unconverted, and the
     * method declares no QException.
     */
    @Override
    public List<UnitParameterJpa> getUnitParametersReferencingUnit(Integer id) {
        // A parameter matches when its entityClass names ProfileUnitJpa and its entityIds
        // collection contains id. The subquery also requires id to be the id of an existing
        // ProfileUnitJpa, so an id left over from a deleted unit matches nothing.
        Query query = entityManager.createQuery("SELECT up FROM UnitParameterJpa up JOIN up.entityIds eids WHERE up.entityClass=:entityClass AND eids = :id AND eids IN (SELECT e.id FROM " + ProfileUnitJpa.class.getName() + " e)");
        query.setParameter("entityClass", ProfileUnitJpa.class.getName());
        query.setParameter("id", id);
        return query.getResultList();
    }

    @Override
    public List<String> findUnitsForEquipmentProfile(Integer equipmentProfileId, int maxResult) throws QException{
        try {
            // Returns only names, sorted alphabetically, with at most maxResult entries.
            // countUnitsForEquipmentProfile gives the uncapped total over the same join.
            TypedQuery<String> query = entityManager.createQuery("select unit.name from EquipmentProfileJpa ep join ep.units unit where ep.id = :equipmentProfileId ORDER BY unit.name", String.class);
            query.setParameter("equipmentProfileId", equipmentProfileId);
            query.setMaxResults(maxResult);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public int countUnitsForEquipmentProfile(Integer equipmentProfileId) throws QException {
        try {
            // count(*) over the join yields one row per unit of the profile, or 0 for an unknown
            // id. The provider's numeric result is narrowed with intValue.
            TypedQuery<Number> query = entityManager.createQuery("select count(*) from EquipmentProfileJpa ep join ep.units unit where ep.id = :equipmentProfileId", Number.class);
            query.setParameter("equipmentProfileId", equipmentProfileId);
            Number result = query.getSingleResult();
            return result.intValue();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * The container injects the qp_central persistence context through this setter into the
     * inherited entityManager field that every query here uses.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public ProfileUnitJpa getProfileUnit(String branchProfileName, String equipmentProfileName, String profileUnitName) throws QException {
        try {
            // All three names must match: the equipment profile's branch profile, the equipment
            // profile, and the unit inside it. Unlike the single-name lookup, no result or several
            // results are never turned into null; they are always thrown as a QException.
            String queryStr = "SELECT pu FROM EquipmentProfileJpa ep JOIN ep.units pu where ep.branchProfile.name = :branchProfileName AND ep.name = :equipmentProfileName AND pu.name = :profileUnitName ";
            Query query = entityManager.createQuery(queryStr); 
    		query.setParameter("branchProfileName", branchProfileName);
    		query.setParameter("equipmentProfileName", equipmentProfileName);
    		query.setParameter("profileUnitName", profileUnitName);

            return (ProfileUnitJpa)query.getSingleResult();
        }catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public Map<String, List<String>> getProfileUnitsThatReferenceUnitParameter(Integer entityId, String entityClass) throws QException {
        // Wraps the single id in a one-element list so the list-based query serves both entry
        // points. Its result, including null when nothing matches, is passed through unchanged.
        List<Integer> entityIds = new ArrayList<Integer>();
        entityIds.add(entityId);
        return getProfileUnitsThatReferenceUnitParameters(entityIds, entityClass);
    }

    @Override
    public Map<String, List<String>> getProfileUnitsThatReferenceServices(List<Integer> serviceIds, Integer operationProfileId) throws QException {

        try {
            // Uses the same join as getProfileUnitsThatReferenceUnitParameters, with the entity
            // class fixed to ServiceJpa and an extra filter on the equipment profile's branch
            // profile id, so only profiles under operationProfileId are reported. A parameter
            // matches when any of its entityIds is among serviceIds.
            TypedQuery<Object[]> q =
                            entityManager.createQuery("SELECT profile.name, profileUnit.name " +
                            	    "FROM EquipmentProfileJpa profile, ProfileUnitJpa profileUnit, UnitParameterJpa unitParameter " +
                            	    "JOIN profile.units profileUnits " +
                            	    "JOIN profileUnit.parameters profileUnitParameter " +
                            	    "WHERE (" +
                            	        "profileUnits.id = profileUnit.id AND " +
                            	        "profileUnitParameter.id = unitParameter.id AND " +
                            	        "unitParameter.entityClass = :entityClass AND " +
                            	        "exists(select entityId from unitParameter.entityIds entityId where entityId IN (:value)) AND " +
                            	        "profile.branchProfile.id = :operationProfileId" + 
                            	    ")", Object[].class);
            q.setParameter("entityClass", ServiceJpa.class.getName());
            q.setParameter("value", serviceIds);
            q.setParameter("operationProfileId", operationProfileId);
            return getReferencesFromResult(q);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Groups rows of (equipment profile name, profile unit name) into a map from profile name to
     * its unit names, keeping row order and repeats inside each list. Example: rows (A, u1), (A,
     * u2), (B, u1) give {A=[u1, u2], B=[u1]}. With no rows it returns null rather than an empty
     * map, so callers must test for null.
     */
    private Map<String, List<String>> getReferencesFromResult(TypedQuery<Object[]> q) {
        Map<String, List<String>> referencesMap = null;
        List<Object[]> resultList = q.getResultList();
        if (resultList != null && resultList.size() > 0) {
            referencesMap = new HashMap<String, List<String>>();
            for (Object[] objects : resultList) {
                String profileName = (String)objects[0];
                String unitName = (String)objects[1];
                // The first row for a profile creates its list, and later rows for that profile
                // append to it.
                if (!referencesMap.containsKey(profileName)) {
                    referencesMap.put(profileName, new ArrayList<String>());
                }
                referencesMap.get(profileName).add(unitName);
            }
        }
        return referencesMap;
    }
    
    @Override
    public Map<String, List<String>> getProfileUnitsThatReferenceUnitParameters(List<Integer> entityIds, String entityClass) throws QException {
        try {
            // The three entities are tied together only through the WHERE clause. The profile's
            // unit must be profileUnit, one of that unit's parameters must be unitParameter, and
            // the parameter must carry entityClass and at least one id from entityIds. There is no
            // DISTINCT, so a unit with two matching parameters yields two rows and appears twice
            // in its profile's list.
            TypedQuery<Object[]> q =
                            entityManager.createQuery("SELECT profile.name, profileUnit.name " +
                            	    "FROM EquipmentProfileJpa profile, ProfileUnitJpa profileUnit, UnitParameterJpa unitParameter " +
                            	    "JOIN profile.units profileUnits " +
                            	    "JOIN profileUnit.parameters profileUnitParameter " +
                            	    "WHERE (" +
                            	        "profileUnits.id = profileUnit.id AND " +
                            	        "profileUnitParameter.id = unitParameter.id AND " +
                            	        "unitParameter.entityClass = :entityClass AND " +
                            	        "exists(select entityId from unitParameter.entityIds entityId where entityId IN (:value))" +
                            	    ")", Object[].class);
            q.setParameter("entityClass", entityClass);
            q.setParameter("value", entityIds);
            return getReferencesFromResult(q);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
}
