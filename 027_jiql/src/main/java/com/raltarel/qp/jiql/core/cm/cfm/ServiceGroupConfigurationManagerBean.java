package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.core.xml.qagent.JiqlQueueTemplateXml;
import com.raltarel.qp.core.xml.qagent.JiqlSegmentationRuleConditionXml;
import com.raltarel.qp.core.xml.qagent.JiqlSegmentationRuleXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceGroupXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.queue.QueueCacheManager;
import com.raltarel.qp.jiql.core.cm.CfmCollectionsUtil;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplate;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SegmentationRuleConditionDao;
import com.raltarel.qp.jiql.core.domain.cfm.SegmentationRuleConditionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SegmentationRuleDao;
import com.raltarel.qp.jiql.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceGroupDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceToServiceGroupDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Rebuilds a branch's service groups, segmentation rules and queues from configuration, reusing
 * stored groups whose content matches. It reports whether the branch must be reset.
 */
public class ServiceGroupConfigurationManagerBean implements ServiceGroupConfigurationManager {

  private static final Logger log = LoggerFactory.getLogger(ServiceGroupConfigurationManagerBean.class);

  private QueueDao queueDao;
  private QueueCacheManager queueCacheManager;
  private QueueTemplateDao queueTemplateDao;
  private SegmentationRuleDao segmentationRuleDao;
  private SegmentationRuleConditionDao segmentationRuleConditionDao;
  private ServiceDao serviceDao;
  private ServiceGroupDao serviceGroupDao;
  private ServiceToServiceGroupDao serviceToServiceGroupDao;
  private ServiceConfigurationManager serviceConfigurationManager;

  public ServiceGroupConfigurationManagerBean() {
    super();
  }

  public void setQueueDao(QueueDao queueDao) {
    this.queueDao = queueDao;
  }

  public void setSegmentationRuleDao(SegmentationRuleDao segmentationRuleDao) {
    this.segmentationRuleDao = segmentationRuleDao;
  }

  public void setSegmentationRuleConditionDao(SegmentationRuleConditionDao segmentationRuleConditionDao) {
    this.segmentationRuleConditionDao = segmentationRuleConditionDao;
  }

  public void setQueueTemplateDao(QueueTemplateDao queueTemplateDao) {
    this.queueTemplateDao = queueTemplateDao;
  }

  public void setServiceDao(ServiceDao serviceDao) {
    this.serviceDao = serviceDao;
  }

  public void setServiceGroupDao(ServiceGroupDao serviceGroupDao) {
    this.serviceGroupDao = serviceGroupDao;
  }

  public void setServiceConfigurationManager(ServiceConfigurationManager serviceConfigurationManager) {
    this.serviceConfigurationManager = serviceConfigurationManager;
  }

  public void setServiceToServiceGroupDao(ServiceToServiceGroupDao serviceToServiceGroupDao) {
    this.serviceToServiceGroupDao = serviceToServiceGroupDao;
  }

  /**
   * Only this dependency is autowired. The others must be supplied through their setters before
   * use.
   */
  @Autowired
  public void setQueueCacheManager(QueueCacheManager queueCacheManager) {
    this.queueCacheManager = queueCacheManager;
  }

  @Override
  public boolean saveServiceGroups(BranchJpa branchJpa, JiqlCfmXml cfmXml) throws QException {
    if (log.isDebugEnabled()) {
      log.debug("Start to save Service Groups");
    }

    // The saved queue ids, the used templates and the old services must all be read before any
    // group is saved. The loop below rewrites the branch's groups and queues, and these snapshots
    // are the "before" state.
    Set<Long> savedQueues = getSavedQueues(branchJpa.getId());

    Set<QueueTemplate> oldQueueTemplates = getUsedQueueTemplates(branchJpa.getId());
    Map<Integer, ServiceJpa> oldServices = getUsedServices(branchJpa);

    // Outcomes are saved once for the whole configuration, and the resulting map is shared by
    // every group's services.
    Map<Integer, OutcomeJpa> outcomeMap = serviceConfigurationManager.saveOutcomes(cfmXml.getOutcomes());


    if (cfmXml.getServiceGroups() != null) {
      // The branch's groups and services are cleared and rebuilt only from the incoming groups.
      // Each group is re-added through addServiceGroup, whether it is reused or new.
      branchJpa.setServiceGroups(null);
      branchJpa.setServices(null);
      for (JiqlServiceGroupXml jiqlServiceGroupXml : cfmXml.getServiceGroups()) {
        saveServiceGroup(branchJpa, jiqlServiceGroupXml, outcomeMap, savedQueues);
      }
    }

    // Delete queues that are not used anymore.
    deleteDeletedQueues(savedQueues);

    // Check whether branch will be reset or not
    boolean resetBranch = branchNeedsToBeReset(oldServices, branchJpa, oldQueueTemplates);

    return resetBranch;
  }

  /**
   * @param branch
   * @return HashMap whith used services key: service orig id, value: service
   */
  private Map<Integer, ServiceJpa> getUsedServices(BranchJpa branch) {
    Map<Integer, ServiceJpa> usedServices = new HashMap<Integer, ServiceJpa>();
    if (branch.getServiceGroups() != null && branch.getServiceGroups().size() > 0) {
      for (ServiceGroupJpa serviceGroup : branch.getServiceGroups()) {
        for (ServiceJpa service : serviceGroup.getServices()) {
          // Keyed by origId, so a service in several groups appears once and the later group's
          // instance wins.
          usedServices.put(service.getOrigId(), service);
        }
      }
    }
    return usedServices;
  }

  /**
   * Check if branch needs to be reset after saving new configuration. This will happen when a
   * service is removed or queue template used for service or segmentation rule is changed or
   * removed.
   * 
   * @param branch
   * @param oldQueueTemplates
   * @return True if branch needs to be reset.
   * @throws QException
   */
  private boolean branchNeedsToBeReset(Map<Integer, ServiceJpa> oldServices, BranchJpa branch, Set<QueueTemplate> oldQueueTemplates)
      throws QException {

    // Service removal is checked first. If it already forces a reset, the queue templates are not
    // re-read.
    if (isServiceRemoved(oldServices, branch)) {
      return true;
    }

    if (isQueueChangedOrRemoved(oldQueueTemplates, branch)) {
      return true;
    }

    return false;
  }

  /**
   * @param oldServices
   * @param branch
   * @return True if service is removed and otherwise false
   */
  private boolean isServiceRemoved(Map<Integer, ServiceJpa> oldServices, BranchJpa branch) {
    List<ServiceGroupJpa> newServiceGroups = branch.getServiceGroups();
    // Deletes every still-present origId from oldServices. Any entry left is a service the new
    // configuration dropped.
    for (ServiceGroupJpa serviceGroup : newServiceGroups) {
      for (ServiceJpa service : serviceGroup.getServices()) {
        if (oldServices.containsKey(service.getOrigId())) { // service still exists
          oldServices.remove(service.getOrigId());
        }
      }
    }
    if (oldServices.size() > 0) {
      // Only the first remaining entry is logged. HashMap order is unspecified, so which removed
      // service is named can vary.
      ServiceJpa service = oldServices.entrySet().iterator().next().getValue();
      log.info("Branch '{}' will be reset. Service with internal name '{}' is removed", branch.getName(), service.getInternalName());
      return true;
    }
    return false;
  }

  /**
   * If there are any queues in database, get the queue templates used for launched branch.
   * 
   * @param branchId
   * @return Set with queue templates
   * @throws QException
   */
  protected Set<QueueTemplate> getUsedQueueTemplates(Integer branchId) throws QException {
    // Same query as getSavedQueues, but collects templates. Queues sharing a template collapse to
    // one entry.
    List<QueueJpa> queues = queueDao.getByBranch(branchId);
    Set<QueueTemplate> usedQueueTemplates = new HashSet<QueueTemplate>();
    if (queues != null) {
      for (QueueJpa queue : queues) {
        usedQueueTemplates.add(queue.getQueueTemplate());
      }
    }
    return usedQueueTemplates;
  }

  /**
   * Check if queue is removed or changed.
   * 
   * @param oldQueueTemplates
   * @param branch
   * @return True if old queue to is changed or removed and otherwise false
   * @throws QException
   */
  private boolean isQueueChangedOrRemoved(Set<QueueTemplate> oldQueueTemplates, BranchJpa branch) throws QException {

    // A branch with no queues before this save is never reset for queue reasons.
    if (oldQueueTemplates == null || oldQueueTemplates.size() == 0) {
      return false;
    }

    // Re-read after the groups are saved, so this is the branch's current template set. Matching
    // relies on QueueTemplate equals and hashCode.
    Set<QueueTemplate> newQueueTemplates = getUsedQueueTemplates(branch.getId());
    for (QueueTemplate newQueueTemplate : newQueueTemplates) {
      // Removes from the caller's set. Whatever is left is an old template no longer in use.
      if (oldQueueTemplates.contains(newQueueTemplate)) { // queue remained unchanged
        oldQueueTemplates.remove(newQueueTemplate);
      }
    }
    if (oldQueueTemplates.size() > 0) { // queue changed or removed
      // As above, only one changed or removed template is named in the log.
      QueueTemplate changedQueueTemplate = oldQueueTemplates.iterator().next();
      log.info("Branch '{}' will be reset. Queue with name '{}' is changed or removed", branch.getName(), changedQueueTemplate.getName());
      return true;
    }
    return false;
  }

  /**
   * Delete the queues if there are any.
   * 
   * @param savedQueues
   * @throws QException
   */
  protected void deleteDeletedQueues(Set<Long> savedQueues) throws QException {
    // An empty set deletes nothing. Each remaining id is deleted through the cache manager, not
    // queueDao directly.
    if (savedQueues.size() > 0) {
      for (Long queueId : savedQueues) {
        queueCacheManager.deleteQueue(queueId);
      }
    }
  }

  /**
   * If there are any queues in database, it returns that queues in a set.
   * 
   * @param branchId
   * @return Set with saved queues
   * @throws QException
   */
  protected Set<Long> getSavedQueues(Integer branchId) throws QException {
    // A null result from the DAO is treated as no queues, giving an empty set.
    List<QueueJpa> queues = queueDao.getByBranch(branchId);
    Set<Long> savedQueues = new HashSet<Long>();
    if (queues != null) {
      for (QueueJpa queue : queues) {
        savedQueues.add(queue.getId());
      }
    }
    return savedQueues;
  }

  /**
   * Save or update service groups, services, queue templates, segmentation rules, segmentation rule
   * conditions and queues for service groups.
   * 
   * @param branchJpa
   * @param jiqlServiceGroupXml - Xml representation of a service group.
   * @param outcomeMap - Outcomes for services.
   * @param savedQueues - Old queues
   * @throws QException
   */
  protected void saveServiceGroup(BranchJpa branchJpa, JiqlServiceGroupXml jiqlServiceGroupXml, Map<Integer, OutcomeJpa> outcomeMap, Set<Long> savedQueues)
      throws QException {

    List<ServiceJpa> serviceList = serviceConfigurationManager.saveServices(branchJpa, jiqlServiceGroupXml.getServices(), outcomeMap);
    ServiceGroupJpa serviceGroup = createServiceGroup(jiqlServiceGroupXml, serviceList);

    // Check if service group exist in db
    ServiceGroupJpa savedServiceGroup = checkIfServiceGroupExists(serviceGroup);
    if (savedServiceGroup == null) { // service group does not exist
      // The template is persisted first so the group is created with the saved template instead of
      // the transient one built from XML.
      QueueTemplateJpa savedQueueTemplate = queueTemplateDao.create(serviceGroup.getQueueTemplate());
      serviceGroup.setQueueTemplate(savedQueueTemplate);
      savedServiceGroup = serviceGroupDao.create(serviceGroup);
      // The rules are taken from the transient group built from XML, which holds the rules created
      // by createSegmentationRules.
      saveSegmentationRules(branchJpa, serviceGroup.getSegmentationRules());
    }
    branchJpa.addServiceGroup(savedServiceGroup);

    // Save queues for segmentation rules.
    if (savedServiceGroup.getSegmentationRules() != null) {
      for (SegmentationRuleJpa segmentationRule : savedServiceGroup.getSegmentationRules()) {
        saveQueue(branchJpa, segmentationRule.getQueueTemplate(), savedQueues);
      }
    }

    // Save queue for service group.
    saveQueue(branchJpa, savedServiceGroup.getQueueTemplate(), savedQueues);
  }



  /**
   * Create a ServiceGroupJpa class from jiqlServiceGroupXml and serviceList.
   * 
   * @param jiqlServiceGroupXml - Xml representation of a service group.
   * @param serviceList - List with services.
   * @return Instance of ServiceGroupJpa
   */
  private ServiceGroupJpa createServiceGroup(JiqlServiceGroupXml jiqlServiceGroupXml, List<ServiceJpa> serviceList) {
    QueueTemplateJpa queueTemplate = createQueueTemplate(jiqlServiceGroupXml.getQueueTemplate());
    ServiceGroupJpa serviceGroup = new ServiceGroupJpa(jiqlServiceGroupXml.getOrigId(), serviceList, queueTemplate);
    createSegmentationRules(serviceGroup, jiqlServiceGroupXml.getSegmentationRules());
    return serviceGroup;
  }

  /**
   * Create a QueueTemplateJpa class from jiqlQueueTemplateXml.
   * 
   * @param jiqlQueueTemplateXml - Xml representation of a queue template.
   * @return Instance of QueueTemplateJpa
   */
  protected QueueTemplateJpa createQueueTemplate(JiqlQueueTemplateXml jiqlQueueTemplateXml) {
    QueueTemplateJpa queueTemplateJpa = new QueueTemplateJpa();
    queueTemplateJpa.setOrigId(jiqlQueueTemplateXml.getOrigId());
    queueTemplateJpa.setName(jiqlQueueTemplateXml.getName());
    queueTemplateJpa.setTicketPrefix(jiqlQueueTemplateXml.getTicketPrefix());
    queueTemplateJpa.setFirstNumber(jiqlQueueTemplateXml.getFirstNumber());
    queueTemplateJpa.setLastNumber(jiqlQueueTemplateXml.getLastNumber());
    queueTemplateJpa.setServiceLevel(jiqlQueueTemplateXml.getServiceLevel());
    queueTemplateJpa.setQueueType(jiqlQueueTemplateXml.getType());
    return queueTemplateJpa;
  }

  /**
   * TODO shall we set null if jiqlSegmentationRuleXmls is null?
   * 
   * @param serviceGroup - Service group to create segmentation rules to. If serviceGroup is null?
   * @param jiqlSegmentationRuleXmls - Xml representation of a segmentation rules.
   */
  protected void createSegmentationRules(ServiceGroupJpa serviceGroup, List<JiqlSegmentationRuleXml> jiqlSegmentationRuleXmls) {
    if (jiqlSegmentationRuleXmls != null) {
      for (JiqlSegmentationRuleXml jiqlSegmentationRuleXml : jiqlSegmentationRuleXmls) {
        createSegmentationRule(serviceGroup, jiqlSegmentationRuleXml);
      }
    }
  }

  /**
   * TODO shall we set null if jiqlSegmentationRuleXml is null?
   * 
   * @param serviceGroup - Service group to create segmentation rule to. If serviceGroup is null?
   * @param jiqlSegmentationRuleXml - Xml representation of a segmentation rule.
   */
  protected void createSegmentationRule(ServiceGroupJpa serviceGroup, JiqlSegmentationRuleXml jiqlSegmentationRuleXml) {
    QueueTemplateJpa queueTemplate = createQueueTemplate(jiqlSegmentationRuleXml.getQueue());
    SegmentationRuleJpa segmentationRule =
        new SegmentationRuleJpa(serviceGroup, jiqlSegmentationRuleXml.getOrigId(), jiqlSegmentationRuleXml.getName(), queueTemplate);
    // The rule is attached to the group before its conditions are built. Each condition holds a
    // back reference to the rule.
    serviceGroup.addSegmentationRule(segmentationRule);
    createSegmentationRuleConditions(segmentationRule, jiqlSegmentationRuleXml.getRuleConditions());
  }

  /**
   * TODO shall we set null if jiqlRuleConditionXmls is null?
   * 
   * @param segmentationRule - Segmentation rule to create segmentation rule conditions to. If
   *        segmentationRule is null?
   * @param jiqlRuleConditionXmls - Xml representation of a segmentation rule conditions.
   */
  protected void createSegmentationRuleConditions(SegmentationRuleJpa segmentationRule,
      List<JiqlSegmentationRuleConditionXml> jiqlRuleConditionXmls) {
    if (jiqlRuleConditionXmls != null) {
      for (JiqlSegmentationRuleConditionXml jiqlRuleConditionXml : jiqlRuleConditionXmls) {
        SegmentationRuleConditionJpa segmentationRuleCondition = createSegmentationRuleCondition(segmentationRule, jiqlRuleConditionXml);
        segmentationRule.addSegmentationRuleCondition(segmentationRuleCondition);
      }
    }
  }

  protected SegmentationRuleConditionJpa createSegmentationRuleCondition(SegmentationRuleJpa segmentationRule,
      JiqlSegmentationRuleConditionXml jiqlRuleConditionXml) {
    SegmentationRuleConditionJpa segmentationRuleCondition = new SegmentationRuleConditionJpa();
    segmentationRuleCondition.setClassName(jiqlRuleConditionXml.getConditionClass());
    segmentationRuleCondition.setOrigId(jiqlRuleConditionXml.getOrigId());
    segmentationRuleCondition.setParameters(jiqlRuleConditionXml.getValues());
    segmentationRuleCondition.setSegmentationRule(segmentationRule);
    return segmentationRuleCondition;
  }

  /**
   * Check if a service group exist in database.
   * 
   * @param newServiceGroup - Service group to check if exist.
   * @return ServiceGroupJpa if it exist in database otherwise null.
   * @throws QException
   */
  protected ServiceGroupJpa checkIfServiceGroupExists(ServiceGroupJpa newServiceGroup) throws QException {
    List<ServiceGroupJpa> savedServiceGroupList = serviceGroupDao.findByOrigId(newServiceGroup.getOrigId());
    if (savedServiceGroupList != null) {
      // Several stored groups may share an origId. The first whose content matches is returned.
      for (ServiceGroupJpa savedServiceGroup : savedServiceGroupList) {
        List<ServiceJpa> oldServiceList = serviceDao.getByServiceGroup(savedServiceGroup.getId());
        if (CfmCollectionsUtil.areServiceListsEqual(oldServiceList, newServiceGroup.getServices())
            && savedServiceGroup.getQueueTemplate().equals(newServiceGroup.getQueueTemplate())
            && checkIfSegmentationRuleListsAreEqual(savedServiceGroup.getSegmentationRules(), newServiceGroup.getSegmentationRules())) {
          return savedServiceGroup;
        }
      }
    }
    return null;
  }

  /**
   * Check if all the values in the new segmentation rules are equal to values of old segmentation
   * rules.
   * 
   * @param oldList - List with old segmentation rules.
   * @param newList - List with new segmentation rules.
   * @return True if all equal otherwise false.
   */
  protected boolean checkIfSegmentationRuleListsAreEqual(List<SegmentationRuleJpa> oldList, List<SegmentationRuleJpa> newList) {

    // Together these three checks return early unless both lists are non-empty, so the loop below
    // never sees null.
    if ((newList == null || newList.size() == 0) && (oldList == null || oldList.size() == 0)) {
      return true;
    }

    if ((newList != null && newList.size() > 0) && (oldList == null || oldList.size() == 0)) {
      return false;
    }

    if ((newList == null || newList.size() == 0) && (oldList != null && oldList.size() > 0)) {
      return false;
    }

    // A new rule matches an old one by origId, then by queue template, then by conditions. Any
    // failure makes the group count as changed.
    if (oldList.size() != newList.size()) {
      return false;
    }
    for (SegmentationRuleJpa newSegmentationRule : newList) {
      SegmentationRuleJpa oldSegmentationRule = getSegmentationRule(oldList, newSegmentationRule.getOrigId());
      if (oldSegmentationRule == null) {
        return false;
      }
      if (!oldSegmentationRule.getQueueTemplate().equals(newSegmentationRule.getQueueTemplate())) {
        return false;
      }

      // The saved rule's conditions go in as the first argument, and
      // checkIfSegmentationRuleConditionListsAreEqual iterates its first argument. So each stored
      // condition is looked up in the new list, despite the parameter names. The second call looks
      // up each new condition in the stored list.
      if (!checkIfSegmentationRuleConditionListsAreEqual(oldSegmentationRule.getSegmentationRuleConditions(),
          newSegmentationRule.getSegmentationRuleConditions())
          || !checkIfSegmentationRuleConditionListsAreEqual(newSegmentationRule.getSegmentationRuleConditions(),
              oldSegmentationRule.getSegmentationRuleConditions())) {
        return false;
      }

    }
    return true;
  }

  /**
   * Get segmentation rule with origId from the provided list.
   * 
   * @param oldList - List with segmentation rules.
   * @param origId - The segmentation rule to get.
   * @return SegmentationRuleJpa with origId if found in list, otherwise null.
   */
  protected SegmentationRuleJpa getSegmentationRule(List<SegmentationRuleJpa> oldList, Integer origId) {
    for (SegmentationRuleJpa segmentationRule : oldList) {
      // equals, not ==, because origIds are boxed Integers. == compares references and fails for
      // equal values outside the small cached range, e.g. 1000.
      if (segmentationRule.getOrigId().equals(origId)) {
        return segmentationRule;
      }
    }
    return null;
  }

  /**
   * Compares segmentation rule conditions from old list with segmentation rule conditions in new
   * list.
   * 
   * @param newList - List with the new values.
   * @param oldList - List with the old values.
   * @return True if lists with segmentation rule conditions are equal otherwise false.
   */
  protected boolean checkIfSegmentationRuleConditionListsAreEqual(List<SegmentationRuleConditionJpa> newList,
      List<SegmentationRuleConditionJpa> oldList) {
    // Iterates the first argument and searches the second by origId. Found pairs must also be
    // equal by SegmentationRuleConditionJpa.equals.
    for (SegmentationRuleConditionJpa newSegmentationRuleCondition : newList) {
      SegmentationRuleConditionJpa oldSegmentationRuleCondition = getSegmentationRuleCondition(oldList, newSegmentationRuleCondition.getOrigId());
      if (oldSegmentationRuleCondition == null) {
        return false;
      }
      if (!oldSegmentationRuleCondition.equals(newSegmentationRuleCondition)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Get segmentation rule condition with origId from the provided list.
   * 
   * @param oldList - List with segmentation rules conditions.
   * @param origId - The segmentation rule condition to get.
   * @return SegmentationRuleConditionJpa with origId if found in list, otherwise null.
   */
  protected SegmentationRuleConditionJpa getSegmentationRuleCondition(List<SegmentationRuleConditionJpa> oldList, Integer origId) {
    for (SegmentationRuleConditionJpa segmentationRuleCondition : oldList) {
      // Compared with equals for the same reason as in getSegmentationRule: origIds are boxed
      // Integers.
      if (segmentationRuleCondition.getOrigId().equals(origId)) {
        return segmentationRuleCondition;
      }
    }
    return null;
  }

  /**
   * TODO why branch as parameter, it is not used. Shall it be removed? Shall the check if
   * segmentationRules is not null be done when calling the method? Save the segmentation rule.
   * 
   * @param branch
   * @param segmentationRules
   * @throws QException
   */
  protected void saveSegmentationRules(BranchJpa branch, List<SegmentationRuleJpa> segmentationRules) throws QException {
    if (segmentationRules != null) {
      for (SegmentationRuleJpa segmentationRule : segmentationRules) {
        // A rule's template is persisted before the rule so the rule is stored with the saved
        // template. The conditions follow once their rule exists.
        QueueTemplateJpa queueTemplate = queueTemplateDao.create(segmentationRule.getQueueTemplate());
        segmentationRule.setQueueTemplate(queueTemplate);
        segmentationRuleDao.create(segmentationRule);
        saveSegmentationRuleConditions(segmentationRule.getSegmentationRuleConditions());
      }
    }
  }

  /**
   * Save segmentation rule conditions to database.
   * 
   * @param segmentationRuleConditions
   * @throws QException
   */
  protected void saveSegmentationRuleConditions(List<SegmentationRuleConditionJpa> segmentationRuleConditions) throws QException {
    for (SegmentationRuleConditionJpa segmentationRuleCondition : segmentationRuleConditions) {
      segmentationRuleConditionDao.create(segmentationRuleCondition);
    }
  }

  /**
   * Save the queue for service group in database or update it if it already exist.
   * 
   * @param branchJpa - Branch for the queue
   * @param queueTemplateJpa - Old queue template.
   * @param savedQueues
   * @throws QException if a problem occurs
   */
  protected void saveQueue(BranchJpa branchJpa, QueueTemplateJpa queueTemplateJpa, Set<Long> savedQueues) throws QException {
    QueueJpa queueJpa = new QueueJpa(branchJpa.getId(), queueTemplateJpa);

    // The id tested here comes from the freshly built QueueJpa, so a queue counts as existing only
    // when the constructor derives the same id from this branch id and template. A matched id is
    // removed from savedQueues, which keeps that queue from being deleted at the end of
    // saveServiceGroups.
    if (savedQueues.contains(queueJpa.getId())) {
      savedQueues.remove(queueJpa.getId());
      queueDao.update(queueJpa);
    } else {
      queueDao.create(queueJpa);
    }

  }


  @Override
  public void deleteUnusedConfiguration() {

    // Service groups go first: their rules, conditions and service links are removed before the
    // templates, services and outcomes they refer to.
    deleteUnusedServiceGroups();

    // Runs after group deletion so templates that only deleted groups used are included.
    deleteUnusedQueueTemplates();

    serviceConfigurationManager.deleteUnusedServices();
    serviceConfigurationManager.deleteUnusedDeliveredServices();
    serviceConfigurationManager.deleteUnusedOutcomes();
  }

  /**
   * Check if service groups are used and delete those that are not used.
   */
  protected void deleteUnusedServiceGroups() {

    // A QException here is logged and not rethrown. The remaining groups are skipped, but
    // deleteUnusedConfiguration still continues with templates, services and outcomes.
    try {

      List<Integer> userServiceGroupIds = serviceGroupDao.getAllUsedServiceGroupIds();
      // Copied into a set so the membership test for each stored group is a hash lookup, not a
      // list scan.
      Set<Integer> usedServiceGroupSet = new HashSet<Integer>();
      for (Integer id : userServiceGroupIds) {
        usedServiceGroupSet.add(id);
      }

      List<ServiceGroupJpa> allServiceGroups = serviceGroupDao.getAll();
      for (ServiceGroupJpa serviceGroup : allServiceGroups) {
        if (!usedServiceGroupSet.contains(serviceGroup.getId())) {
          // Delete segmentation rule connected to serviceGroup
          deleteSegmentationRules(serviceGroup);
          serviceToServiceGroupDao.deleteByServiceGroup(serviceGroup.getId());
          serviceGroupDao.delete(serviceGroup);
        }
      }

    } catch (QException e) {
      log.error("Failed to delete unused service groups" + e.getMessage(), QException.getQPStackTrace(e));
    }
  }

  /**
   * Deletes segmentation rules associated with service group.
   * 
   * @param serviceGroup
   * @throws QException
   */
  protected void deleteSegmentationRules(ServiceGroupJpa serviceGroup) throws QException {
    List<SegmentationRuleJpa> segmentationRules = serviceGroup.getSegmentationRules();
    if (segmentationRules != null) {
      for (SegmentationRuleJpa segmentationRule : segmentationRules) {
        deleteSegmentationRuleConditions(segmentationRule);
        segmentationRuleDao.delete(segmentationRule);
      }
    }
  }

  /**
   * Delete segmentation rule conditions.
   * 
   * @param segmentationRule
   * @throws QException
   */
  protected void deleteSegmentationRuleConditions(SegmentationRuleJpa segmentationRule) throws QException {
    List<SegmentationRuleConditionJpa> segmentationRuleConditions = segmentationRule.getSegmentationRuleConditions();
    if (segmentationRuleConditions != null) {
      for (SegmentationRuleConditionJpa segmentationRuleCondition : segmentationRuleConditions) {
        segmentationRuleConditionDao.delete(segmentationRuleCondition);
      }
    }
  }

  /**
   * If queue template is not used it is deleted.
   */
  protected void deleteUnusedQueueTemplates() {
    // A failure is logged and swallowed so the service and outcome cleanup in
    // deleteUnusedConfiguration still runs.
    try {
      List<QueueTemplateJpa> queueTemplates = queueTemplateDao.getAllUnusedQueueTemplates();
      if (queueTemplates != null) {
        for (QueueTemplateJpa queueTemplate : queueTemplates) {
          queueTemplateDao.delete(queueTemplate);
        }
      }
    } catch (QException e) {
      log.error("Failed to delete unused queue templates" + e.getMessage(), QException.getQPStackTrace(e));
    }
  }

}
