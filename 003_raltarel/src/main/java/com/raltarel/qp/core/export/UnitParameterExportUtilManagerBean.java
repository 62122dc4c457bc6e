/*
 * Translates the entity references held by a unit parameter between database ids and portable
 * names, in both directions. On export, getReferencedEntityNames picks a lookup from the
 * parameter's stored fully qualified entity class name and turns each id into a name through the
 * matching DAO. On import, getReferencedEntitiyIds does the reverse, and uses the branch, branch
 * profile or equipment profile name to scope lookups where the DAO needs it. setValueForEntityIds
 * then writes the resolved ids back into the parameter value as a comma-separated string. The bean
 * keeps no per-call state, and all data comes from the injected DAOs.
 */
package com.raltarel.qp.core.export;

import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterDao;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceApplicationDao;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class UnitParameterExportUtilManagerBean {

  /**
   * These DAOs are injected by the container and shared by every call to this stateless bean. Only
   * the queue DAO can also be replaced, through setQueueDao.
   */
  @EJB
  private GlobalUnitDao globalUnitDao;
  @EJB
  private ProfileUnitDao profileUnitDao;
  @EJB
  private QueueDao queueDao;
  @EJB
  private ServiceDao serviceDao;
  @EJB
  private SurfaceApplicationDao surfaceApplicationDao;
  @EJB
  private UnitParameterDao unitParameterDao;
  @EJB
  private BranchUnitIdentifierDao branchUnitIdentifierDao;
  @EJB
  private BranchDao branchDao;

  private final Logger log = LoggerFactory.getLogger(UnitParameterExportUtilManagerBean.class);

  /**
   * Returns null when the parameter has no id list, no entity class or no value, or when the value
   * is "-1". Otherwise it returns a list, which is empty for an unknown class (only an error is
   * logged) or when no id resolves. Example: entityIds [4, 9] with GlobalUnitJpa's full class name
   * give the names of global units 4 and 9, less any id that has no unit.
   */
  public List<String> getReferencedEntityNames(UnitParameterJpa unitParameter)
          throws QException {
    List<String> entityNames = null;
    
    // Parameters without entity references or with the value "-1" are not resolved
    if (unitParameter.getEntityIds() != null && unitParameter.getEntityClass() != null
            && unitParameter.getValue()!= null
            && !unitParameter.getValue().equals("-1")) {
      // The helpers append into this one list, so names follow the order of getEntityIds.
      entityNames = new ArrayList<String>();
      // The branches are tested in order and the first class whose name equals the stored string
      // wins. All the compared names differ, so at most one branch runs.
      if (parameterMatchesClass(unitParameter, GlobalUnitJpa.class)) {
        getReferencedGlobalUnitNames(unitParameter, entityNames);
      } else if (parameterMatchesClass(unitParameter, ProfileUnitJpa.class)) {
        getReferencedProfileUnitNames(unitParameter, entityNames);
      } else if (parameterMatchesClass(unitParameter, BranchUnitJpa.class)) {
        getReferencedBranchUnitNames(unitParameter, entityNames);
      } else if (parameterMatchesClass(unitParameter, QueueJpa.class)) {
        getReferencedQueueNames(unitParameter, entityNames);
      } else if (parameterMatchesClass(unitParameter, ServiceJpa.class)) {
        getReferencedServiceNames(unitParameter, entityNames);
      } else if (parameterMatchesClass(unitParameter, SurfaceApplication.class)) {
        getReferencedSurfaceNames(unitParameter, entityNames);
      } else if (parameterMatchesClass(unitParameter, BranchUnitIdentifierJpa.class)) {
        getReferencedBranchUnitIdentifiers(unitParameter, entityNames);
      } else if (log.isErrorEnabled()) {
        log.error("Export of unknown parameter entity class : " + unitParameter.getEntityClass());
      }
    }
    return entityNames;
  }

  /**
   * Adds one entry per id, exactly as getNameById returns it. Nothing here skips or logs an id.
   */
  private void getReferencedBranchUnitIdentifiers(UnitParameterJpa unitParameter, List<String> entityNames)
          throws QException {
    for (Integer entityId : unitParameter.getEntityIds()) {
      String entityName = branchUnitIdentifierDao.getNameById(entityId);
      entityNames.add(entityName);
    }
  }

  private boolean parameterMatchesClass(UnitParameterJpa unitParameter, Class clazz) {
    return classNameMatchesClass(unitParameter.getEntityClass(), clazz);
  }

  /**
   * Compares against Class.getName, the fully qualified name, so a stored simple name such as
   * "QueueJpa" never matches. A null className would throw, which is why both public entry points
   * check for null first.
   */
  private boolean classNameMatchesClass(String className, Class clazz) {
    return className.equals(clazz.getName());
  }

  /**
   * Ids that resolve to no entity are logged at warn and left out, so the result can be shorter
   * than the id list. The global unit, profile unit, queue and service helpers below follow the
   * same pattern.
   */
  private void getReferencedSurfaceNames(UnitParameterJpa unitParameter, List<String> entityNames)
          throws QException {
    for (Integer entityId : unitParameter.getEntityIds()) {
      SurfaceApplication surfaceApplication =
              (SurfaceApplication) surfaceApplicationDao.findById(entityId);
      if (surfaceApplication != null) {
        entityNames.add(surfaceApplication.getName());
      } else {
        log.warn(
                "Could not map unit entity id {} to a surface application. Skipped in export",
                entityId);
      }
    }
  }

  private void getReferencedGlobalUnitNames(UnitParameterJpa unitParameter, List<String> entityNames)
          throws QException {
    for (Integer entityId : unitParameter.getEntityIds()) {
      GlobalUnitJpa globalUnit = (GlobalUnitJpa) globalUnitDao.findById(entityId);
      if (globalUnit != null) {
        entityNames.add(globalUnit.getName());
      } else {
        log.warn("Could not map unit entity id {} to a global unit. Skipped in export", entityId);
      }
    }
  }

  private void getReferencedProfileUnitNames(UnitParameterJpa unitParameter,
          List<String> entityNames) throws QException {

    for (Integer entityId : unitParameter.getEntityIds()) {
      ProfileUnitJpa profileUnit =
              (ProfileUnitJpa) profileUnitDao.findById(entityId);
      if (profileUnit != null) {
        entityNames.add(profileUnit.getName());
      } else {
        log.warn("Could not map unit entity id {} to a profile unit. Skipped in export", entityId);
      }
    }
  }

  private void getReferencedBranchUnitNames(UnitParameterJpa unitParameter,
          List<String> entityNames) throws QException {

    for (Integer entityId : unitParameter.getEntityIds()) {
      ProfileUnitJpa profileUnit =
              (ProfileUnitJpa) profileUnitDao.findById(entityId);
      if (profileUnit != null) {
        entityNames.add(profileUnit.getName());
      } else {
        log.warn("Could not map unit entity id {} to a branch unit. Skipped in export", entityId);
      }
    }
  }

  private void getReferencedQueueNames(UnitParameterJpa unitParameter, List<String> entityNames)
          throws QException {
    for (Integer entityId : unitParameter.getEntityIds()) {
      QueueJpa queue = (QueueJpa) queueDao.findById(entityId);
      if (queue != null) {
        entityNames.add(queue.getName());
      } else {
        log.warn("Could not map unit entity id {} to a queue. Skipped in export", entityId);
      }
    }
  }

  private void getReferencedServiceNames(UnitParameterJpa unitParameter, List<String> entityNames)
          throws QException {
    for (Integer entityId : unitParameter.getEntityIds()) {
      ServiceJpa service = (ServiceJpa) serviceDao.findById(entityId);
      if (service != null) {
        // Services are exported by internal name, and the import side looks them up with
        // getServiceByInternalName, so both sides must use the same field.
        entityNames.add(service.getInternalName());
      } else {
        log.warn("Could not map unit entity id {} to a service. Skipped in export", entityId);
      }
    }
  }

  /**
   * Returns null when entityClass or entityNames is null, when the class is unknown (an error is
   * logged), or for BranchUnitIdentifierJpa without a branchName. Otherwise it returns one list of
   * ids for the names given. branchName is used only for identifiers, and equipmentProfileName
   * only in the profile-unit lookup.
   */
  public List<Integer> getReferencedEntitiyIds(String branchName, String branchProfileName, String equipmentProfileName,
          String entityClass, List<String> entityNames) throws QException {
    List<Integer> entityIds = null;
    if (entityClass != null && entityNames != null) {
      if (classNameMatchesClass(entityClass, GlobalUnitJpa.class)) {
        entityIds = getReferencedGlobalUnitIds(entityNames);
      } else if (classNameMatchesClass(entityClass, ProfileUnitJpa.class)) {
        entityIds = getReferencedProfileUnitIds(branchProfileName, equipmentProfileName, entityNames);
      } else if (classNameMatchesClass(entityClass, BranchUnitJpa.class)) {
        entityIds = getReferencedProfileUnitIds(branchProfileName, equipmentProfileName, entityNames);
      } else if (classNameMatchesClass(entityClass, QueueJpa.class)) {
        entityIds = getReferencedQueueIds(branchProfileName, entityNames);
      } else if (classNameMatchesClass(entityClass, ServiceJpa.class)) {
        entityIds = getReferencedServiceIds(entityNames);
      } else if (classNameMatchesClass(entityClass, SurfaceApplication.class)) {
        entityIds = getReferencedSurfaceApplicationIds(entityNames);
      } else if (classNameMatchesClass(entityClass, BranchUnitIdentifierJpa.class)) {
        // Identifiers are resolved within one branch, so without a branch name the result stays
        // null.
        if(null != branchName) {
          entityIds = getReferencedBranchUnitIdentifiers(branchName, entityNames);
        }
      } else if (log.isErrorEnabled()) {
        log.error("Import of unknown parameter entity class : " + entityClass);
      }
    }
    return entityIds;
  }

  /**
   * Walks every identifier of every unit of the named branch and collects the ids whose name is in
   * the list. Ids follow the branch's unit and identifier order, not the order of the names. One
   * name can match identifiers on several units, and names with no match are dropped. Example:
   * names ["A"], with identifiers A(5) and A(8) on two units, give [5, 8]. The branch must exist,
   * because its result is used directly.
   */
  private List<Integer> getReferencedBranchUnitIdentifiers(String branchName, List<String> unitIdentifierNames) throws QException {
    List<Integer> entityIds = new ArrayList<>();

    BranchJpa branch = branchDao.getBranchByName(branchName);
    List<BranchUnitJpa> branchUnits = branch.getUnits();
    for (BranchUnitJpa branchUnitJpa : branchUnits) {
      List<BranchUnitIdentifierJpa> identifiers = branchUnitJpa.getIdentifiers();
      for (BranchUnitIdentifierJpa branchUnitIdentiferJpa : identifiers) {
        if(unitIdentifierNames.contains(branchUnitIdentiferJpa.getName())) {
          entityIds.add(branchUnitIdentiferJpa.getId());
        }
      }
    }

    return entityIds;
  }

  /**
   * Returns one id per name, in name order. Each name must resolve, because the DAO result is used
   * without a null check; the other name-to-id helpers below work the same way.
   */
  private List<Integer> getReferencedSurfaceApplicationIds(List<String> entityNames) throws QException {
    List<Integer> entityIds = new ArrayList<Integer>();
    for (String surfaceApplicationName : entityNames) {
      SurfaceApplication surfaceApplication =
              surfaceApplicationDao.findByName(surfaceApplicationName);
      entityIds.add(surfaceApplication.getId());
    }
    return entityIds;
  }

  private List<Integer> getReferencedGlobalUnitIds(List<String> entityNames) throws QException {
    List<Integer> entityIds = new ArrayList<Integer>();
    for (String globalUnitName : entityNames) {
      GlobalUnitJpa globalUnit =
              globalUnitDao.getGlobalUnit(globalUnitName);
      entityIds.add(globalUnit.getId());
    }
    return entityIds;
  }

  private List<Integer> getReferencedProfileUnitIds(String branchProfileName, String equipmentProfileName,
          List<String> entityNames) throws QException {
    List<Integer> entityIds = new ArrayList<Integer>();
    for (String profileUnitName : entityNames) {
      // The lookup is narrowed by both the branch profile name and the equipment profile name, as
      // well as the unit name.
      ProfileUnitJpa profileUnit = profileUnitDao.getProfileUnit(branchProfileName, equipmentProfileName, profileUnitName);
      entityIds.add(profileUnit.getId());
    }
    return entityIds;
  }

  private List<Integer> getReferencedQueueIds(String branchProfileName, List<String> entityNames)
          throws QException {
    List<Integer> entityIds = new ArrayList<Integer>();
    for (String queueName : entityNames) {
      // Queue names are resolved within the given branch profile.
      QueueJpa queue = queueDao.getQueueByNameAndBranchProfile(branchProfileName, queueName);
      entityIds.add(queue.getId());
    }
    return entityIds;
  }

  private List<Integer> getReferencedServiceIds(List<String> entityNames) throws QException {
    List<Integer> entityIds = new ArrayList<Integer>();
    for (String serviceName : entityNames) {
      ServiceJpa service = serviceDao.getServiceByInternalName(serviceName);
      entityIds.add(service.getId());
    }
    return entityIds;
  }

  /**
   * Joins the ids with commas in list order and no spaces, e.g. [3, 7, 12] gives "3,7,12". An
   * empty list leaves value null, so the parameter value is set to null. A null entityClass or
   * entityIds leaves the parameter untouched, and entityClass is only tested for null.
   */
  public void setValueForEntityIds(UnitParameterJpa unitParameter, String entityClass,
          List<Integer> entityIds) {
    if (entityClass != null && entityIds != null) {
      String value = null;
      for (Integer entityId : entityIds) {
        // A null value marks the first id, which gets no leading comma.
        if (value == null) {
          value = entityId.toString();
        } else {
          value = value + "," + entityId.toString();
        }
      }
      unitParameter.setValue(value);
    }
  }

  /**
   * Lets code in this package, or a subclass, replace the container-injected queue DAO.
   */
  protected void setQueueDao(QueueDao queueDao) {
    this.queueDao = queueDao;
  }

}
