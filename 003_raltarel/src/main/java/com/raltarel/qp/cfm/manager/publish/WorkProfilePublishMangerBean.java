/*
 * Writes the work profiles of a branch's branch profile into a CFM XML document and converts each
 * calling rule with its sorted queues and its conditions. addWorkProfiles fails when the profile
 * has none; otherwise it builds each profile rule by rule, numbering rules and queues from 0 in
 * list order. A queue list shared across one profile's rules lets condition parameters of type
 * Queue or Queues turn queue names into ids. The queue agent's JIQL version string controls two
 * choices: the rule class sent to 2.x agents and whether pool queues may be sent at all.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.cfm.init.CFMInitDataMakerBean;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.core.xml.qagent.JiqlCallingRuleConditionXml;
import com.raltarel.qp.core.xml.qagent.JiqlCallingRuleXml;
import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.core.xml.qagent.JiqlRuleConditionParameterXml;
import com.raltarel.qp.core.xml.qagent.JiqlWorkProfileQueueXml;
import com.raltarel.qp.core.xml.qagent.JiqlWorkProfileXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * WorkProfile manager
 * 
 */
@Stateless
public class WorkProfilePublishMangerBean implements WorkProfilePublishManager {

    @EJB
    private WorkProfileDao workProfileDao;

    @EJB
    private QueueRuleSortingDao queueRuleSortingDao;

    @Override
    public void addWorkProfiles(JiqlCfmXml jiqlCfmXml, BranchJpa branchJpa) throws QException {

        // Work profiles are looked up by branch profile, not by branch, so branches that share a
        // profile get the same set.
        List<WorkProfileJpa> workProfiles = workProfileDao
                .getWorkProfilesForBranchProfile(branchJpa.getBranchProfile().getId());

        // A null or empty result aborts the whole publish with E5300 naming the branch profile,
        // rather than sending a branch with no work profiles.
        if (workProfiles == null || workProfiles.size() == 0) {
            throw new QException(QExceptionCode.E5300, new String[] { branchJpa.getBranchProfile().getName() });
        }
        for (WorkProfileJpa workProfile : workProfiles) {
            addWorkProfile(jiqlCfmXml, workProfile, branchJpa.getBranchProfile().getName(),
                    branchJpa.getQueueAgent().getJiqlVersion());
        }
    }

    private void addWorkProfile(JiqlCfmXml jiqlCfmXml, WorkProfileJpa workProfile, String branchProfileName,
            String jiqlVersion) throws QException {

        JiqlWorkProfileXml jiqlWorkProfileXml = new JiqlWorkProfileXml();
        jiqlWorkProfileXml.setOrigId(workProfile.getId());
        jiqlWorkProfileXml.setName(workProfile.getName());

        List<CallingRuleJpa> callingRules = workProfile.getRules();
        int callingRuleOrder = 0;
        // This list is created once per profile, so a condition can name queues of its own rule or
        // of earlier rules in the same profile, but never of later rules or of other profiles.
        List<QueueJpa> allQueuesInWorkProfile = new ArrayList<QueueJpa>();

        for (CallingRuleJpa callingRule : callingRules) {
            addCallingRule(jiqlWorkProfileXml, callingRule, callingRuleOrder, allQueuesInWorkProfile, jiqlVersion);
            callingRuleOrder++;
        }

        jiqlCfmXml.addWorkProfile(jiqlWorkProfileXml);
    }

    private void addCallingRule(JiqlWorkProfileXml jiqlWorkProfileXml, CallingRuleJpa callingRule, int callingRuleOrder,
            List<QueueJpa> allQueuesInWorkProfile, String jiqlVersion) throws QException {

        JiqlCallingRuleXml jiqlCallingRuleXml = new JiqlCallingRuleXml();

        // A rule without an action gets no rule class in the XML.
        if(callingRule.getAction() != null){
            setCallingRuleClass(callingRule, jiqlVersion, jiqlCallingRuleXml);
        }

        jiqlCallingRuleXml.setOrder(callingRuleOrder);

        List<RuleConditionJpa> ruleConditions = callingRule.getConditions();

        List<QueueJpa> queues = addQueues(jiqlCallingRuleXml, callingRule, jiqlVersion);

        // Every rule adds its queues to the shared list.
        // The adding runs before conditions are read, so that rule's own conditions can already
        // resolve its queue names.
        if (queues != null) {
            for (QueueJpa queue : queues) {
                allQueuesInWorkProfile.add(queue);
            }
        }

        if (ruleConditions != null && ruleConditions.size() > 0) {
            for (RuleConditionJpa ruleCondition : ruleConditions) {
                addRuleConditions(jiqlCallingRuleXml, ruleCondition, allQueuesInWorkProfile);
            }
        }

        jiqlWorkProfileXml.addCallingRule(jiqlCallingRuleXml);
    }

    protected void setCallingRuleClass(CallingRuleJpa callingRule, String jiqlVersion, JiqlCallingRuleXml jiqlCallingRuleXml) {
       
        // Only 2.x agents, whose version string starts with "2." as "2.3.1" does, get the visit
        // creator time executor replaced by the max waiting time executor; every other class or
        // version passes through unchanged.
        String actionClass = callingRule.getAction().getActionClass();
        
        if(jiqlVersion.startsWith("2.") && actionClass.equals(CFMInitDataMakerBean.VISIT_CREATOR_TIME_EXECUTOR_CLASS)) {
            jiqlCallingRuleXml.setCallingRuleClass(CFMInitDataMakerBean.MAX_WAITING_TIME_EXECUTOR_CLASS);
        }else{
            jiqlCallingRuleXml.setCallingRuleClass(actionClass);                   
        }    
            
    }

    private List<QueueJpa> addQueues(JiqlCallingRuleXml jiqlCallingRuleXml, CallingRuleJpa callingRule, String jiqlVersion)
            throws QException {
        // The DAO returns the rule's queues already sorted, and the loop turns that order into
        // order numbers starting at 0; null means the rule has no queues and is returned as is.
        List<QueueJpa> queues = queueRuleSortingDao.getQueuesSortedForRule(callingRule.getId());

        if (queues != null) {
            int queueOrder = 0;
            for (QueueJpa queue : queues) {
                addQueue(jiqlCallingRuleXml, queue, queueOrder, jiqlVersion);
                queueOrder++;
            }
        }

        return queues;

    }

    protected void addQueue(JiqlCallingRuleXml jiqlCallingRuleXml, QueueJpa queue, int queueOrder, String jiqlVersion)
            throws QException {

        JiqlWorkProfileQueueXml jiqlWorkProfileQueueXml = new JiqlWorkProfileQueueXml();
        jiqlWorkProfileQueueXml.setId(queue.getId());
        jiqlWorkProfileQueueXml.setOrder(queueOrder);

        // Pool queues carry their type in the XML; ordinary queues are sent with only their id and
        // order.
        if (queue.getType() == QueueType.USER_POOL || queue.getType() == QueueType.SERVICE_POINT_POOL) {

            // unit pool, check if we should send it
            if (jiqlVersion.compareTo("2.3.1") < 0) {
                throw new QException(QExceptionCode.E5303, new String[] { jiqlVersion });
            }

            jiqlWorkProfileQueueXml.setType(queue.getType());
        }

        jiqlCallingRuleXml.addQueue(jiqlWorkProfileQueueXml);
    }

    private void addRuleConditions(JiqlCallingRuleXml jiqlCallingRuleXml, RuleConditionJpa ruleCondition,
            List<QueueJpa> allQueuesInWorkProfile) throws QException {
        JiqlCallingRuleConditionXml jiqlRuleConditionXml = new JiqlCallingRuleConditionXml();
        // The condition class comes from the condition's template, while the parameter values come
        // from the condition itself.
        jiqlRuleConditionXml.setConditionClass(ruleCondition.getConditonTemplate().getConditionClass());

        List<JiqlRuleConditionParameterXml> parameters = getRuleConditionParameters(allQueuesInWorkProfile, ruleCondition);

        jiqlRuleConditionXml.setParameters(parameters);
        jiqlRuleConditionXml.setOrigId(ruleCondition.getId());
        jiqlCallingRuleXml.addRuleCondition(jiqlRuleConditionXml);
    }

    private List<JiqlRuleConditionParameterXml> getRuleConditionParameters(List<QueueJpa> allQueuesInWorkProfile,
            RuleConditionJpa ruleCondition) throws QException {

        List<JiqlRuleConditionParameterXml> jiqlRuleConditionParameterList = null;
        String value;
        // The values are the condition's stored JSON object, parsed into a map of parameter name
        // to value.
        Map<String, String> values = getConditionParameterValues(ruleCondition);

        // When the condition has no stored values the method returns null rather than an empty
        // list, so the condition gets no parameter entries.
        if (values != null && values.size() > 0) {

            jiqlRuleConditionParameterList = new ArrayList<JiqlRuleConditionParameterXml>();

            // Parameter names and types come from the ${name:type} placeholders in the template
            // description; iteration follows HashMap order, not the order of the description.
            Map<String, String> templateParameters = getConditionTemplateParameters(ruleCondition.getConditonTemplate()
                    .getDescription(), null);

            for (String paramName : templateParameters.keySet()) {

                String parameterType = templateParameters.get(paramName);
                value = null;

                switch (parameterType) {
                case "OneSelect":
                    value = values.get(paramName);
                    break;
                case "MultiSelect":
                    value = getValuesWithoutSpaces(values.get(paramName));
                    break;
                case "Time":
                    value = values.get(paramName);
                    break;
                case "Numeric":
                    value = values.get(paramName);
                    break;
                // A Queue value holds a queue name, which is replaced by the queue's id, or by -1
                // for a user pool or -2 for a service point pool, as getQueueByName resolves it.
                case "Queue":
                    Integer queueId = getQueueByName(allQueuesInWorkProfile, values.get(paramName));
                    value = queueId.toString();
                    break;
                // Queues holds a comma-separated list of names; spaces around the commas are
                // removed before each name is resolved, so "Q1, Q2" might become "5,-1".
                case "Queues":
                    String valuesWithoutSpaces = getValuesWithoutSpaces(values.get(paramName));
                    value = getQueuesByName(allQueuesInWorkProfile, valuesWithoutSpaces);
                    break;
                default:
                    // Any unrecognized type is sent as Text with the raw value.
                    parameterType = "Text";
                    value = values.get(paramName);
                    break;
                }

                JiqlRuleConditionParameterXml jiqlRuleConditionParameterXml = new JiqlRuleConditionParameterXml();
                jiqlRuleConditionParameterXml.setName(paramName);
                jiqlRuleConditionParameterXml.setType(parameterType);
                jiqlRuleConditionParameterXml.setValue(value);
                jiqlRuleConditionParameterList.add(jiqlRuleConditionParameterXml);
            }
        }

        return jiqlRuleConditionParameterList;
    }

    /**
     * Rejoins the comma-separated parts after trimming each one, so "A, B ,C" becomes "A,B,C".
     */
    private String getValuesWithoutSpaces(String values) {
        String[] valueArr = values.split(",");

        String result = null;

        for (String value : valueArr) {
            if (result == null) {
                result = value.trim();
            } else {
                result = result + "," + value.trim();
            }
        }

        return result;
    }

    private Map<String, String> getConditionParameterValues(RuleConditionJpa ruleCondition) throws QException {
        Map<String, String> values = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson reads the text into an untyped Map; a parse failure becomes E1320 carrying
            // the raw text.
            values = objectMapper.readValue(ruleCondition.getValues(), Map.class);
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1320, new String[] { ruleCondition.getValues() });
        }

        return values;
    }

    /**
     * Collects each ${name:type} placeholder by taking the text between the first "${" and the
     * first "}", splitting it at ":", and recursing on the text after that "}" until either marker
     * is missing. For example, "Wait ${limit:Time} for ${target:Queue}" gives {limit=Time,
     * target=Queue}. A name that appears again later overwrites the earlier type.
     */
    private Map<String, String> getConditionTemplateParameters(String description, Map<String, String> parameters) {

        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        int startIndex = description.indexOf("${");
        int endIndex = description.indexOf("}");

        if (startIndex != -1 && endIndex != -1) {

            String nameType = description.substring(startIndex + 2, endIndex);
            String[] nameTypeArr = nameType.split(":");
            parameters.put(nameTypeArr[0], nameTypeArr[1]);
        } else {
            return parameters;
        }

        String shorterDescription = description.substring(endIndex + 1);

        return getConditionTemplateParameters(shorterDescription, parameters);
    }

    /**
     * Both names are trimmed before matching, and the first match in list order wins; pools map to
     * the fixed ids -1 and -2 instead of their own ids, and an unknown name gives null.
     */
    protected Integer getQueueByName(List<QueueJpa> queues, String name) {

        for (QueueJpa queue : queues) {
            if (queue.getName().trim().equals(name.trim())) {

                if (QueueType.USER_POOL.equals(queue.getType())) {
                    return -1;
                } else if (QueueType.SERVICE_POINT_POOL.equals(queue.getType())) {
                    return -2;
                } else {
                    return queue.getId();
                }

            }
        }

        return null;

    }

    /**
     * Resolves each comma-separated name through getQueueByName and joins the ids with commas in
     * the same order.
     */
    private String getQueuesByName(List<QueueJpa> queues, String queueNames) {
        String[] queueNamesArr = queueNames.split(",");

        String queueIds = null;

        for (String queueName : queueNamesArr) {
            Integer queueId = getQueueByName(queues, queueName);
            if (queueIds == null) {
                queueIds = queueId.toString();
            } else {
                queueIds = queueIds + "," + queueId.toString();
            }
        }

        return queueIds;
    }

}
