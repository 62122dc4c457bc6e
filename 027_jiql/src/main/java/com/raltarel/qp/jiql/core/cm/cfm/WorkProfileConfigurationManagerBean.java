/*
 * Imports a branch's work profile configuration from XML. Each profile is built in memory as a
 * profile with calling rules, conditions with parameters, and ordered links to queue templates. A
 * stored profile with the same name and identical calling rules is reused; otherwise the new graph
 * is persisted through the DAOs and attached to the branch. Queue templates are resolved through a
 * map keyed by template original id, which must be filled from the branch's service groups and
 * segmentation rules before any profile is built, with pool templates as a fallback. Unused
 * profiles are removed by deleting their rule children first, then the rules, then the profile.
 */
package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.core.xml.qagent.JiqlCallingRuleConditionXml;
import com.raltarel.qp.core.xml.qagent.JiqlCallingRuleXml;
import com.raltarel.qp.core.xml.qagent.JiqlRuleConditionParameterXml;
import com.raltarel.qp.core.xml.qagent.JiqlWorkProfileQueueXml;
import com.raltarel.qp.core.xml.qagent.JiqlWorkProfileXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.queue.PoolManagerBean;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleConditionDao;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleConditionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleDao;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleToQueueTemplateDao;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleToQueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.RuleConditionParameter;
import com.raltarel.qp.jiql.core.domain.cfm.SegmentationRuleDao;
import com.raltarel.qp.jiql.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkProfileConfigurationManagerBean implements WorkProfileConfigurationManager {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(WorkProfileConfigurationManagerBean.class);

    private CallingRuleDao callingRuleDao;
    private CallingRuleConditionDao callingRuleConditionDao;
    private CallingRuleToQueueTemplateDao callingRuleToQueueTemplateDao;
    private SegmentationRuleDao segmentationRuleDao;
    private WorkProfileDao workProfileDao;
    /**
     * Used only as a fallback source of queue templates when an XML queue id is not in the branch
     * map and the queue is a user pool or service point pool.
     */
    private PoolManagerBean poolManager;

    public void setCallingRuleConditionDao(CallingRuleConditionDao callingRuleConditionDao) {
        this.callingRuleConditionDao = callingRuleConditionDao;
    }

    public void setCallingRuleDao(CallingRuleDao callingRuleDao) {
        this.callingRuleDao = callingRuleDao;
    }

    public void setCallingRuleToQueueTemplateDao(CallingRuleToQueueTemplateDao callingRuleToQueueTemplateDao) {
        this.callingRuleToQueueTemplateDao = callingRuleToQueueTemplateDao;
    }

    public void setSegmentationRuleDao(SegmentationRuleDao segmentationRuleDao) {
        this.segmentationRuleDao = segmentationRuleDao;
    }

    public void setWorkProfileDao(WorkProfileDao workProfileDao) {
        this.workProfileDao = workProfileDao;
    }

    public void setPoolManager(PoolManagerBean poolManager) {
        this.poolManager = poolManager;
    }

    /**
     * Save work profile to branch
     */
    @Override
    public void saveWorkProfiles(BranchJpa branchJpa, List<JiqlWorkProfileXml> jiqlWorkProfileXmls) throws QException {

        if (log.isDebugEnabled()) {
            log.debug("Start to save Work Profiles");
        }
        // A null list leaves the branch untouched, and its existing profiles stay attached. An
        // empty list still clears the branch's profiles and attaches none.
        if (jiqlWorkProfileXmls != null) {
            Map<Integer, QueueTemplateJpa> queueTemplateMap = new HashMap<Integer, QueueTemplateJpa>();

            // The map is filled before any profile is built, because createNewWorkProfile resolves
            // every XML queue id against it.
            getQueueTemplatesForBranch(branchJpa, queueTemplateMap);

            // The branch's previous profile list is dropped so that the loop below re-attaches one
            // profile per XML entry, whether reused or newly created.
            branchJpa.setWorkProfiles(null);

            for (JiqlWorkProfileXml jiqlWorkProfileXml : jiqlWorkProfileXmls) {
                saveWorkProfile(branchJpa, queueTemplateMap, jiqlWorkProfileXml);
            }
        }
    }

    /**
     * Remove Work Profiles that are no longer used
     *
     * @return removed Work Profile id
     * @throws QException
     */
    @Override
    public List<Integer> removeUnusedWorkProfiles() throws QException {
        // The same list object is returned to the caller, so a null from the DAO comes back as
        // null rather than as an empty list.
        List<Integer> unusedWorkProfileIds = workProfileDao.findUnusedWorkProfiles();
        if (unusedWorkProfileIds != null) {
            for (Integer workProfileId : unusedWorkProfileIds) {
                WorkProfileJpa workProfile = (WorkProfileJpa) workProfileDao.findById(workProfileId);
                // Children must be deleted before their parent. For each rule, its conditions and
                // queue links go first, then the rule itself, and only then the profile.
                deleteCallingRules(workProfile.getCallingRules());
                workProfileDao.delete(workProfile);
            }
        }
        return unusedWorkProfileIds;
    }

    private void deleteCallingRules(List<CallingRuleJpa> callingRules) throws QException {
        if (callingRules != null) {
            for (CallingRuleJpa callingRule : callingRules) {
                deleteCallingRuleConditions(callingRule.getConditions());
                deleteCallingRuleToQueueTemplates(callingRule.getCallingRuleToQueueTemplates());
                callingRuleDao.delete(callingRule);
            }
        }
    }

    private void deleteCallingRuleConditions(List<CallingRuleConditionJpa> callingRuleConditions) throws QException {
        if (callingRuleConditions != null) {
            for (CallingRuleConditionJpa callingRuleCondition : callingRuleConditions) {
                callingRuleConditionDao.delete(callingRuleCondition);
            }
        }
    }

    private void deleteCallingRuleToQueueTemplates(List<CallingRuleToQueueTemplateJpa> CallingRuleToQueueTemplates) throws QException {
        if (CallingRuleToQueueTemplates != null) {
            for (CallingRuleToQueueTemplateJpa callingRuleToQueueTemplate : CallingRuleToQueueTemplates) {
                callingRuleToQueueTemplateDao.delete(callingRuleToQueueTemplate);
            }
        }
    }

    /**
     * The full entity graph is built first so it can be compared with stored profiles. When a
     * match is found, the freshly built graph is discarded and the stored profile is attached
     * instead. Nothing is written in that case.
     */
    protected void saveWorkProfile(BranchJpa branchJpa, Map<Integer, QueueTemplateJpa> queueTemplateMap, JiqlWorkProfileXml jiqlWorkProfileXml) throws QException {

        WorkProfileJpa newWorkProfile = createNewWorkProfile(jiqlWorkProfileXml, queueTemplateMap);
        WorkProfileJpa savedWorkProfile = checkIfWorkProfileExists(newWorkProfile, jiqlWorkProfileXml);
        if(savedWorkProfile == null) {
            // The profile is created before its rules so the rules, which reference it, are
            // persisted after their parent. Conditions and queue links follow the same rule, being
            // created after their rule.
            savedWorkProfile = workProfileDao.create(newWorkProfile);
            saveCallingRules(newWorkProfile.getCallingRules());
        }
        branchJpa.addWorkProfile(savedWorkProfile);

    }

    protected void saveCallingRules(List<CallingRuleJpa> callingRules) throws QException {
        // For each rule, the rule is created first, then its conditions if any, then its queue
        // template links. The links list is iterated without a null check.
        for (CallingRuleJpa callingRule : callingRules) {
            callingRuleDao.create(callingRule);

            if (callingRule.getConditions() != null) {
                saveConditions(callingRule.getConditions());
            }
            saveCallingRuleToQueueTemplates(callingRule.getCallingRuleToQueueTemplates());
        }
    }

    protected void saveCallingRuleToQueueTemplates(List<CallingRuleToQueueTemplateJpa> callingRuleToQueueTemplates) throws QException {
        for (CallingRuleToQueueTemplateJpa callingRuleToQueueTemplate : callingRuleToQueueTemplates) {
            callingRuleToQueueTemplateDao.create(callingRuleToQueueTemplate);
        }

    }

    protected void saveConditions(List<CallingRuleConditionJpa> conditions) throws QException {
        for (CallingRuleConditionJpa condition : conditions) {
            callingRuleConditionDao.create(condition);
        }
    }

    protected WorkProfileJpa createNewWorkProfile(JiqlWorkProfileXml jiqlWorkProfileXml, Map<Integer, QueueTemplateJpa> queueTemplateMap) throws QException {

        // The profile keeps the XML name and original id. Each calling rule gets a back-reference
        // to the profile plus the class and order from the XML, then its conditions and queue
        // links, before being added to the profile.
        WorkProfileJpa workProfile = new WorkProfileJpa(jiqlWorkProfileXml.getName(), jiqlWorkProfileXml.getOrigId());
        for (JiqlCallingRuleXml callingRuleXml : jiqlWorkProfileXml.getCallingRules()) {
            CallingRuleJpa callingRule = new CallingRuleJpa(workProfile, callingRuleXml.getCallingRuleClass(), callingRuleXml.getOrder());

            addCallingRuleConditions(callingRule, callingRuleXml);
            addCallingRuleToQueueTemplate(callingRule, callingRuleXml, queueTemplateMap);
            workProfile.addCallingRule(callingRule);
        }

        return workProfile;
    }

    /**
     * A null condition list from the XML adds no conditions. Each condition carries its original
     * id, which is the key later used to match it against a stored condition.
     */
    protected void addCallingRuleConditions(CallingRuleJpa callingRule, JiqlCallingRuleXml callingRuleXml) {
        if (callingRuleXml.getRuleConditions() != null) {
            for (JiqlCallingRuleConditionXml ruleConditionXml : callingRuleXml.getRuleConditions()) {
                CallingRuleConditionJpa callingRuleCondition = new CallingRuleConditionJpa();
                callingRuleCondition.setOrigId(ruleConditionXml.getOrigId());
                callingRuleCondition.setClassName(ruleConditionXml.getConditionClass());
                addParametersToCallingRuleCondition(callingRuleCondition,ruleConditionXml.getParameters());
                callingRuleCondition.setCallingRule(callingRule);
                callingRule.addCondition(callingRuleCondition);
            }
        }
    }

    /**
     * Copies name, type and value as given. A null parameter list leaves the condition without
     * added parameters.
     */
    private void addParametersToCallingRuleCondition(CallingRuleConditionJpa callingRuleCondition, List<JiqlRuleConditionParameterXml> parameters) {
        if(parameters != null) {
            for (JiqlRuleConditionParameterXml parameter: parameters) {
                RuleConditionParameter ruleConditionParameter = new RuleConditionParameter();
                ruleConditionParameter.setName(parameter.getName());
                ruleConditionParameter.setType(parameter.getType());
                ruleConditionParameter.setValue(parameter.getValue());
                callingRuleCondition.addParameter(ruleConditionParameter);
            }
        }
    }

    /**
     * Each XML queue is looked up by its id in the branch map. For example, if id 7 is missing and
     * its type is USER_POOL, the pool manager's user pool template is used. If it is missing and
     * of any type other than USER_POOL or SERVICE_POINT_POOL, error E8005 is raised with the id
     * and an empty second argument. The link keeps the XML queue order.
     */
    protected void addCallingRuleToQueueTemplate(CallingRuleJpa callingRule, JiqlCallingRuleXml callingRuleXml, Map<Integer, QueueTemplateJpa> queueTemplateMap) throws QException {
        if (callingRuleXml.getQueues() != null) {
            for (JiqlWorkProfileQueueXml workProfileQueueXml : callingRuleXml.getQueues()) {
                QueueTemplateJpa queueTemplate = queueTemplateMap.get(workProfileQueueXml.getId());
                if(queueTemplate == null) {
                    if((workProfileQueueXml.getType() == QueueType.USER_POOL)){
                        queueTemplate = poolManager.getUserPoolQueueTemplate();
                    } else if((workProfileQueueXml.getType() == QueueType.SERVICE_POINT_POOL)){
                        queueTemplate = poolManager.getServicePointPoolQueueTemplate();
                    }
                }
                if (queueTemplate == null) {
                    throw new QException(QExceptionCode.E8005, new String[]{String.valueOf(workProfileQueueXml.getId()), ""});
                }
                CallingRuleToQueueTemplateJpa callingRuleToQueueTemplate = new CallingRuleToQueueTemplateJpa(callingRule, queueTemplate, workProfileQueueXml.getOrder());
                callingRule.addCallingRuleToQueueTemplate(callingRuleToQueueTemplate);
            }
        }
    }

    /**
     * Candidates are fetched by name only. The first stored profile whose calling rules match is
     * returned. A null or empty result, or no matching candidate, gives null, which tells
     * saveWorkProfile to create a new profile.
     */
    protected WorkProfileJpa checkIfWorkProfileExists(WorkProfileJpa newWorkProfile, JiqlWorkProfileXml jiqlWorkProfileXml) throws QException {
        List<WorkProfileJpa> workProfileList = workProfileDao.findByName(newWorkProfile.getName());
        if(workProfileList != null) {
            for (WorkProfileJpa savedWorkProfile: workProfileList) {
                if(checkIfCallingRulesAreTheSame(savedWorkProfile, newWorkProfile)) {
                    return savedWorkProfile;
                }
            }
        }
        return null;
    }

    /**
     * Rule counts must match. Then each new rule is paired with the stored rule of the same order.
     * For example, stored orders 1 and 2 against new orders 1 and 3 fail, because order 3 has no
     * stored rule and the pair check rejects the null.
     */
    protected boolean checkIfCallingRulesAreTheSame(WorkProfileJpa savedWorkProfile, WorkProfileJpa newWorkProfile) {
        if(savedWorkProfile.getCallingRules().size() != newWorkProfile.getCallingRules().size()) {
            return false;
        }

        for(CallingRuleJpa newCallingRule: newWorkProfile.getCallingRules()) {
            CallingRuleJpa savedCallingRule = getCallingRuleFromWorkProfile(savedWorkProfile, newCallingRule.getCallingRuleOrder());

            if(!checkIfTwoCallingRulesAreEqual(savedCallingRule, newCallingRule)) {
                return false;
            }
        }
        return true;
    }

    protected boolean checkIfTwoCallingRulesAreEqual(CallingRuleJpa savedCallingRule, CallingRuleJpa newCallingRule) {
        if(savedCallingRule != null) {
            // A null class name is treated as an empty string on both sides, so null and "" count
            // as equal. After the class names, conditions and then queue links must also match.
            String newClassName = newCallingRule.getClassName() == null ? "" : newCallingRule.getClassName();
            String savedClassName = savedCallingRule.getClassName() == null ? "" : savedCallingRule.getClassName();
            if(!savedClassName.equals(newClassName)) {
                return false;
            }
            if(!checkIfCallingRuleConditionsAreTheSame(savedCallingRule, newCallingRule)){
                return false;
            }
            if(!checkIfQueueTemplatesAreTheSame(savedCallingRule, newCallingRule)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns the first stored rule whose order equals the given one, or null if none does.
     * Equality is checked with equals on the stored rule's order.
     */
    protected CallingRuleJpa getCallingRuleFromWorkProfile(WorkProfileJpa savedWorkProfile, Integer order) {
        for(CallingRuleJpa callingRule: savedWorkProfile.getCallingRules()) {
            if(callingRule.getCallingRuleOrder().equals(order)) {
                return callingRule;
            }
        }
        return null;
    }

    protected boolean checkIfCallingRuleConditionsAreTheSame(CallingRuleJpa savedCallingRule , CallingRuleJpa newCallingRule) {
        // The comparison runs only when at least one side has conditions. Both null, both empty,
        // or one null and the other empty count as the same.
        if((savedCallingRule.getConditions() != null && savedCallingRule.getConditions().size() != 0) ||
           (newCallingRule.getConditions() != null && newCallingRule.getConditions().size() != 0))  {
            // Equal counts are required, and then each new condition must find a stored condition
            // with the same original id. A missing id fails through the null check in
            // checkIfTwoConditionsAreEqual.
            if(savedCallingRule.getConditions().size() != newCallingRule.getConditions().size()) return false;

            for(CallingRuleConditionJpa newCondition: newCallingRule.getConditions()) {
                CallingRuleConditionJpa savedCondition = getConditionFromCallingRule(savedCallingRule, newCondition.getOrigId());
               if(!checkIfTwoConditionsAreEqual(savedCondition, newCondition)) {
                   return false;
               }
            }
            return true;
        }
        return true;
    }

    protected boolean checkIfQueueTemplatesAreTheSame(CallingRuleJpa savedCallingRule, CallingRuleJpa newCallingRule) {
        List<CallingRuleToQueueTemplateJpa> savedCallingRuleToQueueTemplates;
        List<CallingRuleToQueueTemplateJpa> newCallingRuleToQueueTemplates;

        savedCallingRuleToQueueTemplates = savedCallingRule.getCallingRuleToQueueTemplates();
        newCallingRuleToQueueTemplates = newCallingRule.getCallingRuleToQueueTemplates();

        // A missing link list on either side is treated as empty, so null and empty compare as
        // equal.
        if(savedCallingRuleToQueueTemplates == null) {
            savedCallingRuleToQueueTemplates = new ArrayList<>();
        }

        if(newCallingRuleToQueueTemplates == null) {
            newCallingRuleToQueueTemplates = new ArrayList<>();
        }

       if (savedCallingRuleToQueueTemplates.size() != newCallingRuleToQueueTemplates.size()) {
           return false;
       }
       // Links are matched by queue template id, not by position. Each new link needs a stored
       // link to the same template with the same queue order. Together with the size check, this
       // makes the comparison order-independent.
       for (CallingRuleToQueueTemplateJpa newCallingRuleToQueueTemplate : newCallingRuleToQueueTemplates) {
           CallingRuleToQueueTemplateJpa savedCallingRuleToQueueTemplate = getQueueTemplate(savedCallingRuleToQueueTemplates, newCallingRuleToQueueTemplate.getQueueTemplate().getId());

           if (savedCallingRuleToQueueTemplate == null || (savedCallingRuleToQueueTemplate.getQueueOrder() != newCallingRuleToQueueTemplate.getQueueOrder())) {
               return false;
           }
       }
       return true;
    }

    /**
     * A missing stored condition means no match. Otherwise both the class name and the parameter
     * collections must be equal, the latter compared with equals.
     */
    protected boolean checkIfTwoConditionsAreEqual(CallingRuleConditionJpa savedCondition, CallingRuleConditionJpa newCondition) {
       if(savedCondition != null) {
           if(!savedCondition.getClassName().equals(newCondition.getClassName())) {
               return false;
           }
            if(!savedCondition.getParameters().equals(newCondition.getParameters())) {
                return false;
            }
        } else {
           return false;
       }
       return true;
    }

    protected CallingRuleConditionJpa getConditionFromCallingRule(CallingRuleJpa savedCallingRule, Integer origId) {
        // Condition original ids are compared with equals on the stored side, and the first stored
        // condition with the given id is returned.
        for(CallingRuleConditionJpa condition: savedCallingRule.getConditions()) {
            if(condition.getOrigId().equals(origId)) {
                return condition;
            }
        }
        return null;
    }

    protected CallingRuleToQueueTemplateJpa getQueueTemplate(List<CallingRuleToQueueTemplateJpa> savedCallingRuleToQueueTemplates, Integer newQueueTemplateId) {
        for(CallingRuleToQueueTemplateJpa callingRuleToQueueTemplate: savedCallingRuleToQueueTemplates) {
            // Matches on the id of the linked queue template. New links point at templates taken
            // from the branch map or the pool manager, so ids of existing templates are compared.
            if(callingRuleToQueueTemplate.getQueueTemplate().getId().equals(newQueueTemplateId)) {
                return callingRuleToQueueTemplate;
            }
        }
        return null;
    }

    /**
     * Resolves each XML queue id through the branch map, keeping the input order. A missing id
     * raises E8005 with the id and the branch name. A null input returns null, not an empty list.
     */
    protected List<QueueTemplateJpa> getQueueTemplatesForWorkProfile(BranchJpa branchJpa, Map<Integer, QueueTemplateJpa> queueTemplateMap, List<JiqlWorkProfileQueueXml> jiqlWorkProfileQueueXmls) throws QException {
        List<QueueTemplateJpa> queueTemplateList = null;
        if (jiqlWorkProfileQueueXmls != null) {
            queueTemplateList = new ArrayList<QueueTemplateJpa>();
            for (JiqlWorkProfileQueueXml jiqlWorkProfileQueueXml : jiqlWorkProfileQueueXmls) {
                QueueTemplateJpa queueTemplateJpa = queueTemplateMap.get(jiqlWorkProfileQueueXml.getId());
                if (queueTemplateJpa == null) {
                    throw new QException(QExceptionCode.E8005, new String[]{String.valueOf(jiqlWorkProfileQueueXml.getId()), branchJpa.getName()});
                } else {
                    queueTemplateList.add(queueTemplateJpa);
                }
            }
        }
        return queueTemplateList;
    }

    @Override
    public void getQueueTemplatesForBranch(BranchJpa branchJpa, Map<Integer, QueueTemplateJpa> queueTemplateMap) throws QException {
        // Fills the caller's map in place, keyed by each template's original id. Each service
        // group contributes its own template and then the templates of its segmentation rules. A
        // later template with the same original id replaces an earlier one.
        List<ServiceGroupJpa> serviceGroupList = branchJpa.getServiceGroups();

        if (serviceGroupList != null) {
            for (ServiceGroupJpa serviceGroupJpa : serviceGroupList) {
                queueTemplateMap.put(serviceGroupJpa.getQueueTemplate().getOrigId(), serviceGroupJpa.getQueueTemplate());
                getSegmentationRuleQueueTemplates(queueTemplateMap, serviceGroupJpa);
            }
        }
    }

    protected void getSegmentationRuleQueueTemplates(Map<Integer, QueueTemplateJpa> queueTemplateMap, ServiceGroupJpa serviceGroupJpa) throws QException {
        // Segmentation rules are fetched per service group id, so this runs one DAO query for each
        // service group of the branch.
        List<SegmentationRuleJpa> segmentationRuleList = segmentationRuleDao.getByServiceGroup(serviceGroupJpa.getId());
        if (segmentationRuleList != null) {
            for (SegmentationRuleJpa segmentationRule : segmentationRuleList) {
                queueTemplateMap.put(segmentationRule.getQueueTemplate().getOrigId(), segmentationRule.getQueueTemplate());
            }
        }
    }

    /**
     * Null lists are treated as empty. CollectionUtils.isEqualCollection ignores order but counts
     * repeats, so [A, B] equals [B, A] while [A, A, B] does not equal [A, B].
     */
    protected boolean areQueueTemplateListsEqual(List<QueueTemplateJpa> oldQueueTemplateList, List<QueueTemplateJpa> newQueueTemplateList) {
        boolean result = false;

        if (newQueueTemplateList == null) {
            newQueueTemplateList = new ArrayList<QueueTemplateJpa>();
        }
        if (oldQueueTemplateList == null) {
            oldQueueTemplateList = new ArrayList<QueueTemplateJpa>();
        }

        if (CollectionUtils.isEqualCollection(newQueueTemplateList, oldQueueTemplateList)) {
            result = true;
        }
        return result;
    }


}
