/*
 * JPA data access for units: loads single units detached, runs lookup queries for units, devices,
 * handlers and template names, and deletes a branch's units and devices. It extends JpaDao, whose
 * inherited entity manager, logger and deleteById are used here. Template-name queries share one
 * helper that drops the version suffix after '#' and collects names into a set. Deletion runs in
 * order: detach the branch and its units, delete each unit by id, delete devices then device
 * controllers, and finally reload the branch and clear its unit collection.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerDomain;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerType;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class UnitJpaDao extends JpaDao<UnitJpa> implements UnitDao {


    /**
     * Results are sorted by handler name and then index, so handlers sharing a name keep their
     * index order.
     */
    public final static String JPQL_GET_HANDLERS = "SELECT eh FROM BaseHandlerJpa eh WHERE eh.templateName = :tn AND eh.handlerType = :type AND eh.handlerDomain = :domain ORDER BY eh.name, eh.index";

    public final static String JPQL_GET_UNITID_FOR_BRANCH_ID = "SELECT u.id FROM UnitJpa u WHERE u.branch.id = :branchId";

    /**
     * Selects units whose template has at least one handler whose name starts with "PUBLIC.".
     */
    public final static String JPQL_GET_PUBLIC_EVENT_UNITIDS = "SELECT u.id FROM UnitJpa u WHERE u.branch.id = :branchId AND u.templateName IN ( SELECT e.templateName FROM BaseHandlerJpa e WHERE e.name like 'PUBLIC.%')";

    public final static String JPQL_GET_TEMPLATENAMES = "SELECT u.templateName FROM UnitJpa u";

    public final static String JPQL_GET_TEMPLATENAMES_FOR_BRANCH = "SELECT u.templateName FROM UnitJpa u WHERE u.branch.id = :branchId";

    public final static String JPQL_GET_DEVICEIDS_FOR_DEVICECONTROLLER = "SELECT d.id FROM DeviceJpa d WHERE d.deviceController.id = :dcid";

    @Override
    public UnitJpa getUnit(Long id) {
        UnitJpa unitJpa = getEntityManager().find(UnitJpa.class, id);
        if (unitJpa != null) {
            // Detaching means later changes to the returned entity are not written back unless
            // merged. A missing id returns null.
            getEntityManager().detach(unitJpa);
        }
        return unitJpa;
    }

    @Override
    public List<BaseHandlerJpa> getHandlersForTemplate(String templateName, HandlerDomain domain, HandlerType type) {
        return entityManager.createQuery(JPQL_GET_HANDLERS, BaseHandlerJpa.class)//
                .setParameter("tn", templateName)//
                .setParameter("domain", domain) //
                .setParameter("type", type) //
                .getResultList();
    }

    @Override
    public List<Long> getDeviceIdsForDeviceController(DeviceControllerJpa deviceController) {
        return getEntityManager().createQuery(JPQL_GET_DEVICEIDS_FOR_DEVICECONTROLLER) //
                .setParameter("dcid", deviceController.getId()) //
                .getResultList();
    }

    @Override
    public List<Long> getUnitIdsForBranchId(Integer branchId) {
        return getEntityManager().createQuery(JPQL_GET_UNITID_FOR_BRANCH_ID)//
                .setParameter("branchId", branchId) //
                .getResultList();
    }

    @Override
    public List<DeviceJpa> getDevicesForUnit(UnitJpa unit) {
        return getEntityManager().createQuery("SELECT d FROM DeviceJpa d WHERE d.unitId = :uid") //
                .setParameter("uid", unit.getId()) //
                .getResultList();
    }

    @Override
    public Long getLongIdFromStringUnitId(String unitId) throws QException {
        try {
            // getSingleResult throws NonUniqueResultException if several units share the
            // identifier; that falls to the RuntimeException branch below.
            return (Long) getEntityManager().createQuery("SELECT u.id FROM UnitJpa u WHERE u.unitId = :unitId") //
                    .setParameter("unitId", unitId)//
                    .getSingleResult();
        } catch (NoResultException e) {
            // In case of no result just return null instead of throwing exception
            return null;
        } catch (RuntimeException re) {
            // Any other runtime failure, including several matches, is wrapped into a QException.
            throw QExceptionUtil.createQException(re);
        }
    }

    @Override
    public List<Long> getPublicEventUnitIds(Integer branchId) {
        Query query = entityManager.createQuery(JPQL_GET_PUBLIC_EVENT_UNITIDS);
        query.setParameter("branchId", branchId);
        List<?> ids = query.getResultList();
        return (List<Long>)ids;
    }

    @Override
    public Set<String> getUnitTemplates(Integer branchId) throws QException {
        Set<String> unitTemplates = new HashSet<String>();
        try {
            String queryString = JPQL_GET_TEMPLATENAMES_FOR_BRANCH;
            TypedQuery<String> query = getEntityManager().createQuery(queryString, String.class);
            query.setParameter("branchId", branchId);
            List<String> result = query.getResultList();
            if (result != null && result.size() > 0) {
                // Duplicate template names, or one name stored under several versions, collapse
                // into one entry in the set.
                stripVersionFromTemplateName(unitTemplates, result);
            }


        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
        return unitTemplates;
    }

    @Override
    public Set<String> getAllUnitTemplates() throws QException {
        Set<String> unitTemplates = new HashSet<String>();
        try {
            TypedQuery<String> query = getEntityManager().createQuery(JPQL_GET_TEMPLATENAMES, String.class);
            List<String> result = query.getResultList();
            if (result != null && result.size() > 0) {
                stripVersionFromTemplateName(unitTemplates, result);
            }

        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
        return unitTemplates;
    }

    protected void stripVersionFromTemplateName(Set<String> unitTemplates, List<String> result) {
        // we only want the template name without version
        for (String template : result) {
            // Everything after the first '#' is dropped: "Door#2" and "Door#3" both become "Door";
            // a name with no '#' is kept whole.
            String[] templateNames = template.split("#");
            unitTemplates.add(templateNames[0]);
        }
    }

    @Override
    public List<Long> getUnitIdsWithSurfaceApplications(Integer branchId, Integer applicationId) {
        // Matches only devices whose applications value is exactly "SURFACE:" plus the id, with
        // nothing before or after it.
        StringBuilder query = new StringBuilder("SELECT DISTINCT d.unitId FROM DeviceJpa d WHERE d.applications = 'SURFACE:");
        query.append(applicationId).append('\'');

        // Null branchId searches all branches. With branchId 3 and applicationId 7 the JPQL ends
        // "d.applications = 'SURFACE:7' AND d.branchId = 3".
        if (branchId != null) {
            query.append(" AND d.branchId = ").append(branchId);
        }
        return getEntityManager().createQuery(query.toString()).getResultList();
    }

    /**
     * Deletes the units and devices of the specified branch.<br>
     * The units and the branch are detached first.
     */
    @Override
    public void deleteUnitsForBranch(BranchJpa branch) throws QException {
        // Does nothing when the branch or its unit collection is null.
        if (branch != null && branch.getUnits() != null) {
            Integer branchId = branch.getId();
            for (UnitJpa unitJpa : branch.getUnits()) {
                // Detaching removes these instances from the persistence context, so the find
                // below loads a new branch instance instead of returning this one.
                getEntityManager().detach(unitJpa);
            }
            getEntityManager().detach(branch);

            // Delete units explicitly
            List<Long> unitIdList = getEntityManager().createQuery(JPQL_GET_UNITID_FOR_BRANCH_ID)
                    .setParameter("branchId", branchId).getResultList();
            // Ids come from the query, not from branch.getUnits, so every stored unit with this
            // branch id is deleted.
            for (Long id : unitIdList) {
                deleteById(id);
            }
            // Delete devices explicitly
            deleteDevicesForBranch(branchId);

            branch = entityManager.find(BranchJpa.class, branchId);
            if (branch != null) {
                // The reloaded branch has its unit collection cleared before merging, so it no
                // longer refers to the deleted units.
                branch.setUnits(null);
                entityManager.merge(branch);
            }
        }
    }

    /**
     * Explicitly deletes all the devices and device controllers associated to the specified branch.
     * 
     * @param branchId id of the branch that the devices are associated to
     */
    protected void deleteDevicesForBranch(Integer branchId) {
        if (branchId != null) {
            try {
                // TYPE(d) = 'DEVICE' limits this query to entities whose type is DEVICE; device
                // controllers are removed by the next query.
                String findDeviceJpql = "SELECT d FROM DeviceJpa d WHERE d.branchId= :branchId AND TYPE(d) = 'DEVICE'";
                TypedQuery<DeviceJpa> findDeviceQuery = entityManager.createQuery(findDeviceJpql,
                        DeviceJpa.class);
                findDeviceQuery.setParameter("branchId", branchId);
                List<DeviceJpa> devices = findDeviceQuery.getResultList();
                if (devices != null) {
                    for (DeviceJpa device : devices) {
                        entityManager.remove(device);
                    }
                }
                String findDeviceControllerJpql = "SELECT d FROM DeviceControllerJpa d WHERE d.branchId= :branchId";
                TypedQuery<DeviceControllerJpa> findDCquery = entityManager.createQuery(
                        findDeviceControllerJpql,
                        DeviceControllerJpa.class);
                findDCquery.setParameter("branchId", branchId);
                List<DeviceControllerJpa> deviceControllers = findDCquery.getResultList();
                if (deviceControllers != null) {
                    for (DeviceControllerJpa deviceController : deviceControllers) {
                        entityManager.remove(deviceController);
                    }
                }
                // Flushing runs the removals now, so database errors are raised inside this try
                // rather than at commit.
                entityManager.flush();
            } catch (Exception e) {
                // Failures are logged and not rethrown, so deleteUnitsForBranch carries on and
                // still merges the branch.
                log.error("Could not delete old units for branch " + branchId, QException.getQPStackTrace(e));
            }
        }
    }

    /**
     * The container injects the persistence context of unit "qp_agent" through this setter into
     * the inherited field.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
