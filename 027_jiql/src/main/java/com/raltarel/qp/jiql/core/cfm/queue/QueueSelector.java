/*
 * Picks the queue to call next for a session's work profile. selectQueue loads the profile's
 * calling rules from callingRuleDao, which must be set first. selectCallingRule takes the first
 * rule from index 1 onward whose queues are not all empty and whose conditions all pass, and
 * otherwise falls back to rule 0. getQueue then turns that rule's queue templates into queues by
 * template orig id. It returns a lone queue directly, or passes the ordered list to a
 * CallingRuleExecutor created by reflection. The calling history in this instance is kept across
 * calls, filled by addOneCalledVisitToHistory and given to history-aware condition evaluators.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.api.cfm.CallingHistoryEvaluator;
import com.raltarel.qp.api.cfm.CallingRuleExecutor;
import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.cfm.RuleConditionEvaluator;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.queue.history.ResetableCallingHistory;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleConditionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleDao;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.jiql.core.domain.cfm.CallingRuleToQueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.RuleConditionParameter;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueSelector {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueueSelector.class);

    /**
     * Shared placeholder queues with ids -1 and -2, used when a rule or parameter names a pool
     * orig id that has no entry in the queue map, so the pool is still represented by a non-null
     * queue.
     */
    private static Queue DUMMY_USER_POOL_QUEUE = new QPQueue(-1, QueueType.USER_POOL);
    private static Queue DUMMY_SERVICE_POINT_POOL_QUEUE = new QPQueue(-2, QueueType.SERVICE_POINT_POOL);
    
    private CallingRuleDao callingRuleDao;
    /**
     * Per-instance history. It is cleared for one user, work profile and branch whenever the
     * default rule is chosen, and for a whole branch by resetHistory.
     */
    private ResetableCallingHistory callingHistory = new ResetableCallingHistory();    
    
    public void setCallingRuleDao(CallingRuleDao callingRuleDao) {
        this.callingRuleDao = callingRuleDao;
    }

    /**
     * Records one called visit under branch, work profile, user and queue, which condition
     * evaluators implementing CallingHistoryEvaluator can later read.
     */
    public void addOneCalledVisitToHistory(Integer branchId, Integer workProfileId, Integer userId, Long queueId) {
        callingHistory.callVisit(branchId, workProfileId, userId, queueId);
    }

    /**
     * An empty rule list for the work profile ends in an IndexOutOfBoundsException from
     * rules.get(0) in selectCallingRule.
     */
    public Queue selectQueue(Integer branchId, Map<Integer, Queue> queueMap, SessionJpa session) throws QException {
        Integer workProfileId = session.getWorkProfileId();
        List<CallingRuleJpa> callingRuleList = callingRuleDao.findByWorkProfile(workProfileId);
        CallingRuleJpa callingRule = selectCallingRule(branchId, workProfileId, callingRuleList, queueMap, session);
        return getQueue(callingRule, queueMap, session.getTimeZone(), session);

    }

    protected Queue getQueue(CallingRuleJpa callingRule, Map<Integer, Queue> queueMap, String timeZone, SessionJpa session) throws QException {
        // Keyed by template orig id, so a rule that lists the same template twice gives a
        // one-entry map and takes the single-queue short cut below.
        Map<Integer, Queue> queuesForCallingRule = getQueuesForCallingRule(callingRule, queueMap);    

        // Short-cut for empty and simple single-queue rules to avoid creating the CallingRuleExecutor instance
        if (queuesForCallingRule.size() == 1) {
            // With exactly one entry, the value may be null (no queue for that orig id), a real
            // queue or a pool placeholder.
            Queue onlyQueueInMap = queuesForCallingRule.entrySet().iterator().next().getValue();
            if (onlyQueueInMap == null || onlyQueueInMap.size() == 0) {
                return null;
            } else {
                return onlyQueueInMap;
            }
        }

        // A new executor is created for every call that has more than one queue; a bad class name
        // becomes QException E8038.
        CallingRuleExecutor callingRuleExecutor = getCallingRuleExecutor(callingRule.getClassName());
        List<Queue> queues = new ArrayList<>();
        // The list follows the rule's own template order, not the map's. A missing queue is logged
        // and still added as null, so the list length always equals the rule's template count.
        for (CallingRuleToQueueTemplateJpa callingRuleToQueueTemplate : callingRule.getCallingRuleToQueueTemplates()) {
            Integer queueTemplateOrigId = callingRuleToQueueTemplate.getQueueTemplate().getOrigId();
            Queue queue = queuesForCallingRule.get(queueTemplateOrigId);
            if (queue == null) {
                LOGGER.error("Retrieved null queue element for calling rule id=" + callingRule.getId() + ", templateId=" + queueTemplateOrigId + ", queueMap="
                        + queueMap.keySet());
            }
            queues.add(queue);
        }
        // The executor gets queues, time zone and session before execute, which produces the
        // chosen queue.
        callingRuleExecutor.setQueues(queues);
        callingRuleExecutor.setTimeZone(timeZone);
        callingRuleExecutor.setSession(session);
        return callingRuleExecutor.execute();
    }
    
    /**
     * Gets the <code>Queue</code> instances for the specified <code>CallingRuleJpa</code>
     * 
     * @param callingRule
     * @param queueMap
     * @return The map with all <code>Queue</code> instances found for the input
     *         calling rule (including empty queues); a <code>Queue</code> instance
     *         that is not found is mapped to <code>null</code>
     */
    protected Map<Integer, Queue> getQueuesForCallingRule(CallingRuleJpa callingRule, Map<Integer, Queue> queueMap) {
        // A later template with the same orig id overwrites the earlier entry.
        Map<Integer, Queue> queuesForCallingRule = new HashMap<>();
        for (CallingRuleToQueueTemplateJpa crtqt :callingRule.getCallingRuleToQueueTemplates()) { 
            Integer origId = crtqt.getQueueTemplate().getOrigId();
            Queue queue = queueMap.get(crtqt.getQueueTemplate().getOrigId());
            // A placeholder is used only when the map has no queue for the pool orig id, so a real
            // pool queue in the map always wins.
            if (queue == null && origId == PoolManagerBean.USER_POOL_ORIG_ID) {
                queue = DUMMY_USER_POOL_QUEUE;
            } else if (queue == null && origId == PoolManagerBean.SERVICE_POINT_POOL_ORIG_ID) {
                queue = DUMMY_SERVICE_POINT_POOL_QUEUE; 
            }
            queuesForCallingRule.put(origId,queue);        
        }
        return queuesForCallingRule;
    }
    
    /**
     * Loads the class by name and calls its no-argument constructor. A type that does not
     * implement CallingRuleExecutor raises E8038 with the class name, and so do any of the three
     * caught reflective failures.
     */
    protected CallingRuleExecutor getCallingRuleExecutor(String className) throws QException {
        Object executor;
        try {
            Class<?> clazz = Class.forName(className);
            executor = clazz.newInstance();
            if (!(executor instanceof CallingRuleExecutor)) {
                throw new QException(QExceptionCode.E8038, new String[]{className});
            }
            return (CallingRuleExecutor) executor;
        } catch (ClassNotFoundException e) {
            throw new QException(QExceptionCode.E8038, new String[]{className});
        } catch (InstantiationException e) {
            throw new QException(QExceptionCode.E8038, new String[]{className});
        } catch (IllegalAccessException e) {
            throw new QException(QExceptionCode.E8038, new String[]{className});
        }
    }

    /**
     * Same reflective pattern as getCallingRuleExecutor, but it gives a new evaluator for each
     * condition evaluation. Evaluators therefore keep no state between evaluations except the
     * injected calling history.
     */
    protected RuleConditionEvaluator getRuleConditionEvaluator(String className) throws QException {
        Object executor;
        try {
            Class<?> clazz = Class.forName(className);
            executor = clazz.newInstance();
            if (!(executor instanceof RuleConditionEvaluator)) {
                throw new QException(QExceptionCode.E8038, new String[]{className});
            }
            return (RuleConditionEvaluator) executor;
        } catch (ClassNotFoundException e) {
            throw new QException(QExceptionCode.E8038, new String[]{className});
        } catch (InstantiationException e) {
            throw new QException(QExceptionCode.E8038, new String[]{className});
        } catch (IllegalAccessException e) {
            throw new QException(QExceptionCode.E8038, new String[]{className});
        }
    }

    /**
     * Rule 0 is the default and is never evaluated. For rules [A, B, C], if B fails and C passes,
     * C is returned and the history is kept. If neither passes, the history for this user, profile
     * and branch is reset and A is returned. A single-rule list skips the loop and resets the
     * history every time.
     */
    protected CallingRuleJpa selectCallingRule(Integer branchId, Integer workProfileId, List<CallingRuleJpa> rules, Map<Integer, Queue> queueMap, SessionJpa session) throws QException {
        if (rules.size() > 1) {
            for (int i = 1; i < rules.size(); i++) {
                if (evaluateCallingRuleConditions(rules.get(i), queueMap, session)) {
                    return rules.get(i);
                }

            }
        }
        callingHistory.reset(session.getUserId(), workProfileId, branchId);
        return rules.get(0);
    }
    /**
     * <p>
     * Reset the calling history for the specified branch
     * 
     * @param branchId, the ID of the branch to reset history for
     */
    public void resetHistory(Integer branchId) {
        // Clears the history for every user and work profile in the branch.
        callingHistory.resetAllHistory(branchId);
    }

     protected boolean evaluateCallingRuleConditions(CallingRuleJpa callingRule, Map<Integer, Queue> queueMap, SessionJpa session)
         throws QException {
         // Checks the raw queue map rather than the placeholders, so a rule whose only queues are
         // pools without map entries counts as empty and is skipped before any evaluator is built.
         if (areCallingRuleQueuesEmpty(callingRule,queueMap)) {
             return false;
         }
         // Conditions are combined with AND and evaluation stops at the first false. A rule with
         // no conditions matches as soon as one of its queues is non-empty. Each evaluator gets
         // parameters, history, time zone and session before evaluate.
         for (CallingRuleConditionJpa condition:callingRule.getConditions()) {
             RuleConditionEvaluator ruleConditionEvaluator = getRuleConditionEvaluator(condition.getClassName());
             setParametersToRuleConditionEvaluator(queueMap, ruleConditionEvaluator, condition.getParameterList());

             injectCallingHistory(ruleConditionEvaluator);
             ruleConditionEvaluator.setTimeZone(session.getTimeZone());
             ruleConditionEvaluator.setSession(session);
             if (!ruleConditionEvaluator.evaluate()) {
                return false;
             }
         }
         return true;
     }

    /**
     * Only evaluators implementing CallingHistoryEvaluator receive the selector's own history
     * object.
     */
    private void injectCallingHistory(RuleConditionEvaluator evaluator) {  
        if (evaluator instanceof CallingHistoryEvaluator) {
            CallingHistoryEvaluator historyEvaluator = (CallingHistoryEvaluator)evaluator;
            historyEvaluator.setCallingHistory(callingHistory);
        }
    }

    /**
     * Returns false at the first queue found with a size above zero. A missing queue and an empty
     * queue are treated alike.
     */
    private boolean areCallingRuleQueuesEmpty(CallingRuleJpa callingRule, Map<Integer, Queue> queueMap) throws QException {
        for (CallingRuleToQueueTemplateJpa crtqt : callingRule.getCallingRuleToQueueTemplates()) {
            Queue queue = queueMap.get(crtqt.getQueueTemplate().getOrigId());
            if (queue != null && queue.size() > 0) {
                return false;
            }
        }
        return true;
    }
    
    private void setParametersToRuleConditionEvaluator(Map<Integer, Queue> queueMap,
            RuleConditionEvaluator ruleConditionEvaluator, List<RuleConditionParameter> parameterList) throws QException {
        // A parameter name that appears twice keeps its last value.
        Map<String, Serializable> parameterMap = new HashMap<String, Serializable>();
        
        if (parameterList != null) {
            for (RuleConditionParameter parameter : parameterList) {
                Object value = (Object) parameter.getValue();
                // For "Queue" the value is parsed as one orig id, and non-numeric text throws
                // NumberFormatException. For "Queues" it is a comma list such as "12,15", which
                // gives two queues. Every other type passes the raw value string through
                // unchanged.
                switch (parameter.getType()) {
                    case "Queue":
                        Queue queue = getQueueForOrigTemplateId(queueMap, Integer.parseInt(parameter.getValue()));
                        value = queue;
                        break;
                    case "Queues":                        
                        ArrayList<Queue> queueList = getQueuesForOrigTemplateId(queueMap, parameter.getValue());
                        value = queueList;
                        break;                                                           
                    case "OneSelect":
                    case "MultiSelect":
                    case "Time":
                    case "Numeric":
                    case "Text":
                    default:                    
                        break;
                }
                // Raw map: the value is a Queue, a list of queues or the plain parameter value
                ((Map) parameterMap).put(parameter.getName(), value);
            }
        }
        // Called even when parameterList is null, in which case the evaluator gets an empty map.
        ruleConditionEvaluator.setParameters(parameterMap);
    }

    private ArrayList<Queue> getQueuesForOrigTemplateId(Map<Integer, Queue> queueMap,
            String templateOrigIds) throws QException {
        
        ArrayList<Queue> queueList = null;
        // Null or empty input gives null rather than an empty list. Ids are not trimmed, so "12,
        // 15" fails to parse at " 15".
        if (templateOrigIds != null && !templateOrigIds.equals("")) {
            queueList = new ArrayList<Queue>();                                
            String[] origIdArr = templateOrigIds.split(",");                                
            for (String origIdStr : origIdArr) {
                Integer origId = Integer.parseInt(origIdStr);
                // An orig id present in the map with a null value adds null. Unknown non-pool ids
                // are logged and skipped, so the list can be shorter than the id count.
                if (queueMap.containsKey(origId)) {     
                    queueList.add(queueMap.get(origId));
                } else if (origId == PoolManagerBean.USER_POOL_ORIG_ID) {
                    queueList.add(DUMMY_USER_POOL_QUEUE);
                } else if (origId == PoolManagerBean.SERVICE_POINT_POOL_ORIG_ID) {
                    queueList.add(DUMMY_SERVICE_POINT_POOL_QUEUE);
                } else {
                    LOGGER.error("Unable to find queue for template orig id" + origIdStr + ", in queueMap=" + queueMap.keySet());
                }
            }
        }
        return queueList;
    }

    private Queue getQueueForOrigTemplateId(Map<Integer, Queue> queueMap,
            Integer templateOrigId) throws QException {
    
        // containsKey is used, so a key mapped to null returns null without trying the pool
        // placeholders.
        if (queueMap.containsKey(templateOrigId)) {
            return queueMap.get(templateOrigId);
        }
            
        if (templateOrigId == PoolManagerBean.USER_POOL_ORIG_ID) {
            return DUMMY_USER_POOL_QUEUE;
        }
            
        if (templateOrigId == PoolManagerBean.SERVICE_POINT_POOL_ORIG_ID) {
            return DUMMY_SERVICE_POINT_POOL_QUEUE;
        }
        
        LOGGER.error("Unable to find queue for template orig id" + templateOrigId + ", in queueMap=" + queueMap.keySet());
        // Null is passed on as the "Queue" parameter value.
        return null;        
    }    
}
