/*
 * Stores a branch's CFM configuration from its parsed XML in the database and removes it again.
 * saveCfmConfiguration saves mark types, service groups, service-to-group links and work profiles,
 * and updates the branch. It then calls saveUnits, which creates or updates each service, entry
 * and presentation point, applies their parameters, links presentation points to queues and
 * service points, and deletes stored units the XML no longer lists. deleteCfmConfiguration clears
 * the per-branch link tables, deleteAllBranchConfiguration ends sessions and removes all branch
 * data and the branch row, and deleteUnusedConfiguration prunes work profiles and service-group
 * data. The DAOs and managers come in through setters and are used with no null checks.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.core.xml.qagent.JiqlDeviceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.EndType;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.queue.QueueCacheManager;
import com.raltarel.qp.jiql.core.cm.cfm.MarkConfigurationManager;
import com.raltarel.qp.jiql.core.cm.cfm.ServiceGroupConfigurationManager;
import com.raltarel.qp.jiql.core.cm.cfm.WorkProfileConfigurationManager;
import com.raltarel.qp.jiql.core.domain.BranchDao;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.SessionDao;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManager;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueToPresentationPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueToPresentationPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointToPresentationPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointToPresentationPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceToServiceGroupDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceToServiceGroupJpa;
import com.raltarel.qp.jiql.core.domain.cfm.StaffEventDao;
import com.raltarel.qp.jiql.core.domain.cfm.VisitDao;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-call state in fields; apart from the logger and the TimeUtilV2 helper, every field
 * is a collaborator supplied by a setter.
 */
public final class CfmConfigurationManagerBean implements CfmConfigurationManager {

  private final static Logger log = LoggerFactory.getLogger(CfmConfigurationManagerBean.class);
  
  
  // Managers
  private AppointmentManager appointmentManager;
  private CfmUnitParameterManager cfmUnitParameterManager;
  private MarkConfigurationManager markConfigurationManager; 
  private ServiceGroupConfigurationManager serviceGroupConfigurationManager;
  private WorkProfileConfigurationManager workProfileConfigurationManager;
  private QueueCacheManager queueCacheManager;
 

  // Daos
  private BranchDao branchDao;
  private EntryPointDao entryPointDao;
  private PresentationPointDao presentationPointDao;
  private QueueDao queueDao;
  private QueueToPresentationPointDao queueToPresentationPointDao;
  private StaffEventDao staffEventDao;
  private ServiceDao serviceDao;
  private ServicePointDao servicePointDao;
  private ServicePointEventDao servicePointEventDao;
  private ServiceToServiceGroupDao serviceToServiceGroupDao;
  private ServicePointToPresentationPointDao servicePointToPresentationPointDao;
  private SessionDao sessionDao;
  private VisitDao visitDao;
  
  private SessionManager sessionManager;
  
  /**
   * Built here rather than injected; only deleteAllBranchConfiguration uses it, to form the
   * deletion time.
   */
  private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
  
  //SETTERS
  @Autowired
  public void setAppointmentManager(AppointmentManager appointmentManager) {
    this.appointmentManager = appointmentManager;
  }
  
  @Autowired
  public void setQueueCacheManager(QueueCacheManager queueCacheManager) {
    this.queueCacheManager = queueCacheManager;
  }
  
  public void setBranchDao(BranchDao branchDao) {
    this.branchDao = branchDao;
  }
  
  @Override
  public void setEntryPointDao(EntryPointDao entryPointDao) {
    this.entryPointDao = entryPointDao;
  }
    
  @Override
  public void setPresentationPointDao(PresentationPointDao presentationPointDao) {
    this.presentationPointDao = presentationPointDao;
  }
  
  public void setQueueDao(QueueDao queueDao) {
    this.queueDao = queueDao;
  }
  
  public void setQueueToPresentationPointDao(QueueToPresentationPointDao queueToPresentationPointDao) {
    this.queueToPresentationPointDao = queueToPresentationPointDao;
  }
  
  public void setStaffEventDao(StaffEventDao staffEventDao) {
    this.staffEventDao = staffEventDao;
  }

  public void setServiceDao(ServiceDao serviceDao) {
    this.serviceDao = serviceDao;
  }
  
  @Override
  public void setServicePointDao(ServicePointDao servicePointDao) {
    this.servicePointDao = servicePointDao;
  }
  
  public void setServicePointEventDao(ServicePointEventDao servicePointEventDao) {
    this.servicePointEventDao = servicePointEventDao;
  }
  
  public void setServiceToServiceGroupDao(ServiceToServiceGroupDao serviceToServiceGroupDao) {
    this.serviceToServiceGroupDao = serviceToServiceGroupDao;
  }
  
  public void setSessionDao(SessionDao sessionDao) {
    this.sessionDao = sessionDao;
  }
  
  public void setSessionManager(SessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }
  
  public void setVisitDao(VisitDao visitDao) {
    this.visitDao = visitDao;
  }
  
  public void setCfmUnitParameterManager(CfmUnitParameterManager cfmUnitParameterManager) {
    this.cfmUnitParameterManager = cfmUnitParameterManager;
  }
  
  public void setWorkProfileConfigurationManager(WorkProfileConfigurationManager workProfileConfigurationManager) {
    this.workProfileConfigurationManager = workProfileConfigurationManager;
  }
 
  public void setMarkConfigurationManager(MarkConfigurationManager markConfigurationManager) {
    this.markConfigurationManager = markConfigurationManager;
  }
  
  public void setServiceGroupConfigurationManager(ServiceGroupConfigurationManager serviceGroupConfigurationManager) {
    this.serviceGroupConfigurationManager = serviceGroupConfigurationManager;
  }
  
  public void setServicePointToPresentationPointDao(ServicePointToPresentationPointDao servicePointToPresentationPointDao) {
    this.servicePointToPresentationPointDao = servicePointToPresentationPointDao;
  }
    
  /**
   * Removes only link rows and updates sessions; units, queues and the branch stay. The save path
   * adds these links with create calls and never deletes them itself.
   */
  @Override
  public void deleteCfmConfiguration(Integer branchId) throws QException {
    sessionDao.updateByBranch(branchId);
    serviceToServiceGroupDao.deleteByBranch(branchId);
    queueToPresentationPointDao.deleteByBranchId(branchId);
    servicePointToPresentationPointDao.deleteByBranchId(branchId);
  }
  
  /**
   * Creates or updates one unit in the table for its XML type through the DAO update, then strikes
   * its id from allUnitsForBranch so deleteUnusedUnits keeps it. Units of any other type are
   * skipped. Presentation points get their queue links here, but their service-point links wait
   * for updateUnitWithParameters in the third pass of saveUnits.
   */
  protected void saveUnit(BranchJpa branchJpa, JiqlUnitXml jiqlUnitXml, Map<Long, UnitType> allUnitsForBranch) throws QException {
    if (jiqlUnitXml.getType().equals(UnitType.SERVICE_POINT)) {

      ServicePointJpa servicePointJpa = new ServicePointJpa(
          branchJpa,
          jiqlUnitXml.getOrigId(),
          jiqlUnitXml.getLogicId(),
          jiqlUnitXml.getName(),
          jiqlUnitXml.getProfileUnitName());
      // Device types are stored as one comma-joined string, or null when the unit lists no
      // devices.
      servicePointJpa.setDeviceTypes(getUnitDeviceTypes(jiqlUnitXml));
      servicePointDao.update(servicePointJpa);
      
      removeUsedUnitsFromList(allUnitsForBranch, servicePointJpa.getId());
      
    } else if (jiqlUnitXml.getType().equals(UnitType.ENTRY_POINT)) {
      
      EntryPointJpa entryPointJpa = new EntryPointJpa(
          branchJpa,
          jiqlUnitXml.getLogicId(),
          jiqlUnitXml.getOrigId(),
          jiqlUnitXml.getName(),
          jiqlUnitXml.getProfileUnitName());
      entryPointJpa.setDeviceTypes(getUnitDeviceTypes(jiqlUnitXml));
      entryPointDao.update(entryPointJpa);
      
      removeUsedUnitsFromList(allUnitsForBranch, entryPointJpa.getId());
      
    } else if (jiqlUnitXml.getType().equals(UnitType.DISPLAY_POINT)) {
     
      PresentationPointJpa presentationPointJpa = new PresentationPointJpa(
          branchJpa,
          jiqlUnitXml.getLogicId(),
          jiqlUnitXml.getOrigId(),
          jiqlUnitXml.getName(),
          jiqlUnitXml.getProfileUnitName());
      presentationPointJpa.setDeviceTypes(getUnitDeviceTypes(jiqlUnitXml));
      presentationPointDao.update(presentationPointJpa);
      
      removeUsedUnitsFromList(allUnitsForBranch, presentationPointJpa.getId());
      
      // Runs after the presentation point is saved, so the link rows can use its id.
      linkPresentationPointToQueues(jiqlUnitXml, branchJpa, presentationPointJpa);
      
    }
  }
  
  /**
   * A new unit whose id was not in the snapshot leaves the map unchanged, so containsKey only
   * guards the remove.
   */
  private void removeUsedUnitsFromList(Map<Long, UnitType> allUnitsForBranch,
      Long id) {
    if (allUnitsForBranch.containsKey(id)) {
      allUnitsForBranch.remove(id);
    }
  }
  
  /**
   * Joins device types in XML order with commas, so devices of type "A" then "B" give "A,B".
   * Returns null, not an empty string, when the device list is null or empty.
   */
  private String getUnitDeviceTypes(JiqlUnitXml jiqlUnitXml) {
    
    String deviceTypes = null;
    
    if (jiqlUnitXml.getDevices() != null) {
      for (JiqlDeviceXml jiqlDeviceXml : jiqlUnitXml.getDevices()) {
        if (deviceTypes == null) {
          deviceTypes = jiqlDeviceXml.getType();
        } else {
          deviceTypes += "," + jiqlDeviceXml.getType();
        }
      }
    }
    
    return deviceTypes;
  }
  
  /**
   * Builds a name-to-value map, skipping the parameter named exactly "unitName" (case-sensitive).
   * Returns null when there is no parameter list and an empty map when the list is empty. If two
   * parameters share a name, the later one wins.
   */
  private Map<String, Serializable> getUnitParameters(JiqlUnitXml jiqlUnitXml) {
    
    if (jiqlUnitXml.getParameters() != null) {
      Map<String, Serializable> parameterMap = new HashMap<>();
      
      for (JiqlUnitParameterXml jiqlUnitParameterXml : jiqlUnitXml.getParameters()) {
        if (!jiqlUnitParameterXml.getName().equals("unitName")) {
          parameterMap.put(jiqlUnitParameterXml.getName(), getUnitParameterValue(jiqlUnitParameterXml));
        }
      }
      return parameterMap;
    } 
    
    return null;
  }
  
  /**
   * Converts the XML text by parameter type. IdCode, SubIdCode and Integer become Integer, Double
   * becomes Double, and Boolean becomes Boolean, true only for "true" in any case. The other
   * listed types stay String. Non-numeric text for a number type throws NumberFormatException, and
   * a type with no case here, such as ServicePointIdentifier, yields null.
   */
  private Serializable getUnitParameterValue(JiqlUnitParameterXml jiqlUnitParameterXml) {
    switch (jiqlUnitParameterXml.getType()) {
      case ServicePoint:
        return jiqlUnitParameterXml.getValue();
      case PresentationPoint:
        return jiqlUnitParameterXml.getValue();
      case EntryPoint:
        return jiqlUnitParameterXml.getValue();
      case SurfaceApplication:
        return jiqlUnitParameterXml.getValue();
      case Service:
        return jiqlUnitParameterXml.getValue();
      case Queue:
        return jiqlUnitParameterXml.getValue();
      case DeviceController:
        return jiqlUnitParameterXml.getValue();
      case IdCode:
        return new Integer(jiqlUnitParameterXml.getValue());
      case SubIdCode:
        return new Integer(jiqlUnitParameterXml.getValue());
      case Integer:
        return new Integer(jiqlUnitParameterXml.getValue());
      case Double:
        return new Double(jiqlUnitParameterXml.getValue());
      case Boolean:
        return new Boolean(jiqlUnitParameterXml.getValue());
      case Options:
        return jiqlUnitParameterXml.getValue();
      case String:
        return jiqlUnitParameterXml.getValue();
      case UnitId:
        return jiqlUnitParameterXml.getValue();
      case UnitName:
        return jiqlUnitParameterXml.getValue();
      case WorkProfile: 
        return jiqlUnitParameterXml.getValue();
      default:
        break;
    }
    return null;
  }
  /**
   * For each service point logic id in the parameters, adds a link row whose service point id is
   * built by CommonUtil.createUnitId from the branch id, that logic id and SERVICE_POINT. No
   * lookup checks that such a service point exists.
   */
  private void linkPresentationPointToServicePoint(JiqlUnitXml jiqlUnitXml, BranchJpa branchJpa, Long presentationPointId) throws QException {
    List<Integer> servicePointLogicIdList = getSPLogicIdsFromXmlParameters(jiqlUnitXml);
    
    for (Integer servicePointLogicId : servicePointLogicIdList) {
      ServicePointToPresentationPointJpa sptpp = new ServicePointToPresentationPointJpa();
      sptpp.setBranchId(branchJpa.getId());
      sptpp.setPresentationPointId(presentationPointId);
      sptpp.setServicePointId(CommonUtil.createUnitId(branchJpa.getId(), servicePointLogicId, UnitType.SERVICE_POINT));
      servicePointToPresentationPointDao.create(sptpp);
    }
  }

  /**
   * Reads only the first parameter typed ServicePoint or ServicePointIdentifier. A value of "3,7"
   * gives [3, 7], and a null or empty value gives an empty list. The break stops at that first
   * match even when it is empty, so later matching parameters are ignored. A value with spaces,
   * such as "3, 7", throws NumberFormatException. Non-display units get null.
   */
  private List<Integer> getSPLogicIdsFromXmlParameters(JiqlUnitXml jiqlUnitXml){
    if (!jiqlUnitXml.getType().equals(UnitType.DISPLAY_POINT)) {
      return null;
    }
    
    List<JiqlUnitParameterXml> list = jiqlUnitXml.getParameters();
    List<Integer> spIdList = new ArrayList<>();
    for (JiqlUnitParameterXml jiqlUnitParameterXml : list) {
      if (jiqlUnitParameterXml.getType() == ParameterType.ServicePoint || 
          jiqlUnitParameterXml.getType() == ParameterType.ServicePointIdentifier) { 
        if(jiqlUnitParameterXml.getValue() != null && !jiqlUnitParameterXml.getValue().equals("")){
          String[] result =  jiqlUnitParameterXml.getValue().split(",");
          for (int x = 0; x < result.length; x++){
            spIdList.add(Integer.valueOf(result[x]));
          }
        } 
        break;
      }
    }
    return spIdList;
  }
  
  /**
   * For each queue template orig id, first looks up the regular queue id from calculateQueueId and
   * then falls back to the id from calculateAppointmentQueueId. A queue found either way gets a
   * link row; a missing one is logged and skipped, so one bad reference does not stop the save.
   */
  private void linkPresentationPointToQueues(JiqlUnitXml jiqlUnitXml, BranchJpa branchJpa,
      PresentationPointJpa presentationPoint) throws QException {

    List<Integer> queueTemplateOrigIdList = getQueueIdsFromXmlParameters(jiqlUnitXml);
    
    for (Integer qtOrigId : queueTemplateOrigIdList) {
      Long queueId = CommonUtil.calculateQueueId(branchJpa.getId(), qtOrigId);
      QueueJpa queue = (QueueJpa) queueDao.findById(queueId);
      if (queue == null) {
        queueId =CommonUtil.calculateAppointmentQueueId(branchJpa.getId(), qtOrigId);
        queue = (QueueJpa) queueDao.findById(queueId);
      } 
      if (queue != null) {
        createQToPresentationPointJpa(queue.getId(), branchJpa.getId(), presentationPoint.getId());
      } else {
        // The three values fill the message's placeholders in order: orig id, branch name,
        // presentation point name.
        Object[] errorParams = {qtOrigId, branchJpa.getName(), presentationPoint.getName()};
        log.error( "Queue with orig id {} does not exist for branch {} and is linked to presentation point {}. This link is ignored. Please update the equipment profile for this branch.",
            errorParams);
      }
    }

  }
  
  private void createQToPresentationPointJpa(Long queueId, Integer branchId, Long presentationPointId) throws QException {
    QueueToPresentationPointJpa queueToPresentationPointJpa = new QueueToPresentationPointJpa();
    queueToPresentationPointJpa.setBranchId(branchId);
    queueToPresentationPointJpa.setPresentationPointId(presentationPointId);
    queueToPresentationPointJpa.setQueueId(queueId);
    queueToPresentationPointDao.create(queueToPresentationPointJpa);
  }

  /**
   * Same parsing as getSPLogicIdsFromXmlParameters, but it matches the parameter by the name
   * "queues" in any case, not by type. For example, "12,14" gives [12, 14].
   */
  private List<Integer> getQueueIdsFromXmlParameters(JiqlUnitXml jiqlUnitXml) {

    if (!jiqlUnitXml.getType().equals(UnitType.DISPLAY_POINT)) {
      return null;
    }
    
    List<JiqlUnitParameterXml> list = jiqlUnitXml.getParameters();
    List<Integer> queueIdList = new ArrayList<>();
    for (JiqlUnitParameterXml jiqlUnitParameterXml : list) {
      if (jiqlUnitParameterXml.getName().equalsIgnoreCase("queues")) {
        if(jiqlUnitParameterXml.getValue() != null && !jiqlUnitParameterXml.getValue().equals("")){
          String[] result =  jiqlUnitParameterXml.getValue().split(",");
          for (int x = 0; x < result.length; x++){
            queueIdList.add(Integer.valueOf(result[x]));
          }
        } 
        break;
      }
    }
    return queueIdList;
  }

  
  /**
   * Order matters. Service groups are saved before createServiceToServiceGroupMapping reads
   * branchJpa.getServiceGroups, and the branch instance returned by update replaces the argument
   * before saveUnits uses it. The returned flag is serviceGroupConfigurationManager's result,
   * passed through unchanged.
   */
  @Override
  public boolean saveCfmConfiguration(BranchJpa branchJpa, JiqlBranchXml jiqlBranchXml) throws QException {
    if (log.isDebugEnabled()) {
      log.debug("Start to save cfm configuration");
    }
    JiqlCfmXml jiqlCfmXml = jiqlBranchXml.getCfm();
    markConfigurationManager.saveMarkTypes(branchJpa, jiqlCfmXml.getMarkTypesV2());
    boolean resetBranch = serviceGroupConfigurationManager.saveServiceGroups(branchJpa, jiqlCfmXml);
    createServiceToServiceGroupMapping(branchJpa);
    workProfileConfigurationManager.saveWorkProfiles(branchJpa, jiqlCfmXml.getWorkProfiles());
    branchJpa = branchDao.update(branchJpa);

    saveUnits(branchJpa, jiqlBranchXml);    
    return resetBranch;
  }
  
  /**
   * Runs three passes over the XML units, and each pass finishes for every unit before the next
   * starts. Parameter updates and service-point links therefore see all units already saved. Units
   * the XML omits, or all of them when getUnits is null, stay in the map and are deleted at the
   * end.
   */
  protected void saveUnits(BranchJpa branch, JiqlBranchXml jiqlBranchXml) throws QException {
    if (log.isDebugEnabled()) {
      log.debug("Start to save cfm units");
    }

    // Snapshot of the stored unit ids taken before any save; saveUnit removes the ids it saves, so
    // whatever is left is unused.
    Map<Long, UnitType> allUnitsForBranch = getAllUnitsForBranch(branch.getId());
    
    List<JiqlUnitXml> jiqlUnitXmls = jiqlBranchXml.getUnits();
    if (jiqlUnitXmls != null) {
      
      for (JiqlUnitXml jiqlUnitXml: jiqlUnitXmls) {
        saveUnit(branch, jiqlUnitXml, allUnitsForBranch);
      }
  
      for (JiqlUnitXml jiqlUnitXml: jiqlUnitXmls) {
        cfmUnitParameterManager.updateUnitParameters(branch, jiqlUnitXml);
      }

      for (JiqlUnitXml jiqlUnitXml: jiqlUnitXmls) {
        updateUnitWithParameters(branch, jiqlUnitXml);
      }
    }
    
    deleteUnusedUnits(allUnitsForBranch);
    
  }

  /**
   * A service point's events are deleted before the service point. The switch handles only the
   * three types getAllUnitsForBranch puts in the map.
   */
  private void deleteUnusedUnits(Map<Long, UnitType> allUnitsForBranch) throws QException {
    for (Long unitId : allUnitsForBranch.keySet()) {
      UnitType unitType = allUnitsForBranch.get(unitId);
      switch (unitType) {
        case ENTRY_POINT: {
          entryPointDao.deleteById(unitId);
          break;
        } 
        case SERVICE_POINT: {
          servicePointEventDao.deleteByServicePoint(unitId);
          servicePointDao.deleteById(unitId);
          break;
        }
        case DISPLAY_POINT: {
          presentationPointDao.deleteById(unitId);
          break;
        }
      }
    }
    
  }

  /**
   * Maps every stored entry, service and presentation point id of the branch to its type. The
   * three types share one map, so an id found in more than one table keeps the type from the last
   * loop that saw it.
   */
  private Map<Long, UnitType> getAllUnitsForBranch(Integer branchId) throws QException {
    Map<Long, UnitType> allUnits = new HashMap<>();
    
    List<EntryPointJpa> entryPointJpas = entryPointDao.getEntryPoints(branchId);
    for (EntryPointJpa entryPointJpa: entryPointJpas) {
      allUnits.put(entryPointJpa.getId(), UnitType.ENTRY_POINT);
    }

    List<ServicePointJpa> allServicePoints = servicePointDao.getServicePoints(branchId);
    for (ServicePointJpa servicePoint: allServicePoints) {
      allUnits.put(servicePoint.getId(), UnitType.SERVICE_POINT);
    }
    
    List<PresentationPointJpa> allPresentationPoints = presentationPointDao.getPresentationPoints(branchId);
    for (PresentationPointJpa presentationPoint: allPresentationPoints) {
      allUnits.put(presentationPoint.getId(), UnitType.DISPLAY_POINT);
    }
    
    return allUnits;
  }
  
  /**
   * A QException is logged and swallowed, so deleteUnusedConfiguration still goes on to the
   * service-group step.
   */
  private void removeUnusedWorkProfiles() {
    try {
      if (log.isDebugEnabled()) {
        log.debug("Start to remove unused configuration");
      }
      List<Integer> unusedWorkProfiles = workProfileConfigurationManager.removeUnusedWorkProfiles();
      if (unusedWorkProfiles != null && unusedWorkProfiles.size() > 0) {
        // Sessions are updated for the removed profile ids only when at least one profile was
        // removed.
        sessionDao.updateSessionsWhereProfileIsDeleted(unusedWorkProfiles);
      }
    } catch (QException e) {
      log.error("Failed to delete unused work profiles" + e.getMessage(), QException.getQPStackTrace(e));
    }
  }
  
  /**
   * Adds one link row for each service that serviceDao returns for each of the branch's service
   * groups. For example, two groups with three and two services create five rows. A null group
   * collection creates nothing.
   */
  protected void createServiceToServiceGroupMapping(BranchJpa branchJpa) throws QException {
    if (branchJpa.getServiceGroups() != null) {
      for (ServiceGroupJpa serviceGroupJpa : branchJpa.getServiceGroups()) {
        List<ServiceJpa> serviceJpas = serviceDao.getByServiceGroup(serviceGroupJpa.getId());
        for (ServiceJpa serviceJpa : serviceJpas) {
          ServiceToServiceGroupJpa serviceToServiceGroupJpa = new ServiceToServiceGroupJpa(branchJpa.getId(), serviceJpa.getId(), serviceGroupJpa);
          serviceToServiceGroupDao.create(serviceToServiceGroupJpa);
        }
      }
    }
  }
  
  /**
   * Reloads the unit saved in the first pass by branch, orig id and logic id, and replaces its
   * parameter map with the converted one, which is null when the XML has no parameter list.
   * Presentation points then get their service-point links.
   */
  private void updateUnitWithParameters(BranchJpa branch, JiqlUnitXml jiqlUnitXml) throws QException {
    if (jiqlUnitXml.getType().equals(UnitType.SERVICE_POINT)) {
      ServicePointJpa servicePoint = servicePointDao.findByBranchOrigIdAndLogicId(branch.getId(), jiqlUnitXml.getOrigId(), jiqlUnitXml.getLogicId());
      servicePoint.setParametersMap(getUnitParameters(jiqlUnitXml));
      servicePointDao.update(servicePoint);

    } else if (jiqlUnitXml.getType().equals(UnitType.ENTRY_POINT)) {
      EntryPointJpa entryPoint = entryPointDao.findByBranchOrigIdAndLogicId(branch.getId(), jiqlUnitXml.getOrigId(), jiqlUnitXml.getLogicId());
      entryPoint.setParametersMap(getUnitParameters(jiqlUnitXml));
      entryPointDao.update(entryPoint);
      
    } else if (jiqlUnitXml.getType().equals(UnitType.DISPLAY_POINT)) {
      PresentationPointJpa presentationPoint = presentationPointDao.findByBranchOrigIdAndLogicId(branch.getId(), jiqlUnitXml.getOrigId(), jiqlUnitXml.getLogicId());
      presentationPoint.setParametersMap(getUnitParameters(jiqlUnitXml));
      presentationPointDao.update(presentationPoint);
      
      linkPresentationPointToServicePoint(jiqlUnitXml, branch, presentationPoint.getId());
    }
  }
 
  /**
   * Order matters. Sessions are ended with BRANCH_DELETED at the branch's current time before any
   * data goes, and service point events are deleted before service points. The branch's
   * collections are emptied and saved before the branch row itself is deleted.
   */
  @Override
  public void deleteAllBranchConfiguration(Integer branchId) throws QException {
    
    // The current time string comes from the branch's time setting returned by getTimeFromBranch,
    // read by its getID value.
    EventTime eventTime = new EventTime(timeUtilV2.getCurrentTimeAsString(branchDao.getTimeFromBranch(branchId).getID()));
    sessionManager.resetSessions(eventTime, branchId, true, EndType.BRANCH_DELETED);
    
    servicePointEventDao.deleteByBranch(branchId);
    servicePointDao.deleteServicePoints(branchId);
    presentationPointDao.deletePresentationPoints(branchId);
    entryPointDao.deleteEntryPoints(branchId);
    servicePointDao.deleteServicePoints(branchId);
    sessionDao.updateByBranch(branchId);
    staffEventDao.deleteByBranch(branchId);
    visitDao.deleteByBranch(branchId);
    queueCacheManager.deleteByBranch(branchId);
    serviceToServiceGroupDao.deleteByBranch(branchId);
    appointmentManager.deleteAppointmentsForBranch(branchId);
    markConfigurationManager.deleteMarksByBranch(branchId);
    
    // Services, service groups and work profiles are set to null and saved before deleteById, so
    // the branch's associations are written empty before the row is removed.
    BranchJpa branch = (BranchJpa) branchDao.findById(branchId);
    branch.setServices(null);
    branch.setServiceGroups(null);
    branch.setWorkProfiles(null);
    branchDao.update(branch);

    branchDao.deleteById(branchId);
  }

  /**
   * Work profiles are pruned first, then the service-group manager removes its unused data.
   */
  @Override
  public void deleteUnusedConfiguration() {
    removeUnusedWorkProfiles();
    serviceGroupConfigurationManager.deleteUnusedConfiguration();
    
  }

  

}
