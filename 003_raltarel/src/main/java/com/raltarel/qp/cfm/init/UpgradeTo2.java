package com.raltarel.qp.cfm.init;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.core.domain.cfm.CallingRuleDao;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Upgrade the database to version 2
 * 
 * <br/><b>Database upgrade</b><br/>
 * Does the following:
 * <ul>
 * <li>Update queues.type = QUEUE (all queue_type field is set to QUEUE)</li>
 * <li>Update service_definitions.booking_enabled = false (all booking enabled fields is set to false)</li>
 * <li>Update old Calling Rules which have old q condition {{@link #upgradeRuleCondition(RuleConditionTemplateDao, CallingRuleDao)}</li>
 * <li>Adds new Segmentation Rules condition templates {{@link #addNewSegmentationRuleConditions(RuleConditionTemplateDao)}</li>
 * <li>Deletes all published branch configurations</li>
 * </ul>
 */
public class UpgradeTo2 extends ApplicationUpgrade {

	@Override
	public void upgrade(ApplicationInitManager initManager) throws QException {
		// The manager must be a CFMApplicationInitManagerSingleton, or this cast throws
		// ClassCastException. The same cast supplies the DAOs below.
		EntityManager em = ((CFMApplicationInitManagerSingleton) initManager).getInternalEntityManager();
		// Set all queues to queue
		em.createNativeQuery("update queues set type = :t").setParameter("t", QueueType.QUEUE.name()).executeUpdate();
		// There is no WHERE clause, so booking is turned off for every service definition, as it
		// is for every queue above.
		em.createNativeQuery("update service_definitions set booking_enabled = :t").setParameter("t", Boolean.valueOf(false)).executeUpdate();
		// Pending changes of this entity manager reach the database before the DAO work below
		// starts.
		em.flush();
		RuleConditionTemplateDao ruleConditionTemplateDao = ((CFMApplicationInitManagerSingleton) initManager).getRuleConditionTemplateDao();
		CallingRuleDao callingRuleDao = ((CFMApplicationInitManagerSingleton) initManager).getCallingRuleDao();
		
		// This step does nothing when the old template is absent. The segmentation templates below
		// are still added.
		upgradeRuleCondition(ruleConditionTemplateDao, callingRuleDao);
		// The two templates are created on every run. Nothing here checks whether they already
		// exist.
		addNewSegmentationRuleConditions(ruleConditionTemplateDao);
		
		// Every row of published_branch_configs is removed, not only those of changed branches.
		deleteAllPublishedBranches(em);
	}

	/**
	 * Updates old 'No. of visits in queues is larger than fixed number' to 'No. of visits in queues is larger than specified number'.
	 * <ul>
	 * <li>new 2.x condition has a parameter of type OneSelect with options [<,>,=] and specifies the operator used for comparison</li>
	 * <li>old 1.x condition always did ">" comparisson</li>
	 * </ul>
	 * <p/>
	 * If old condition does not exist no upgrade is done. Otherwise the conditon in updated and all calling rules with this type of 
	 * condition are also updated with new parameters.
	 */
	public void upgradeRuleCondition(RuleConditionTemplateDao ruleConditionTemplateDao, CallingRuleDao callingRuleDao) throws QException {
		RuleConditionTemplateJpa template = findOldNoOfVisitsTemplate(ruleConditionTemplateDao);
		// A null template means no calling-rule template uses the old evaluator class. Then
		// neither templates nor calling rules are changed.
		if (template == null) {
			return;
		}
		updateNoOfVisitsTemplate(ruleConditionTemplateDao, template);
		// Conditions are matched by the id of the updated template, so this runs after the
		// template update.
		updateCallingRulesWithConditions(callingRuleDao, template.getId());
	}
	
	/**
	 * Fetch all rule condition templates of type RuleType.CALLING_RULE and find the old NoOfVisits condition
	 * @return oldTemplate
	 */
	private RuleConditionTemplateJpa findOldNoOfVisitsTemplate(RuleConditionTemplateDao ruleConditionTemplateDao){
		List<RuleConditionTemplateJpa> templates = ruleConditionTemplateDao.getConditionTemplates(RuleType.CALLING_RULE);
		for(RuleConditionTemplateJpa template : templates){
			// The class name must match exactly. The first matching template wins, and later
			// duplicates are ignored.
			if(template.getConditionClass().equals("com.raltarel.qp.jiql.core.cfm.ruleConditions.NoOfVisitsEvaluator")){
				return template;
			}
		}
		return null;
	}
	
	/**
	 * @param template The old NoOfVisits condition-template
	 * @throws QException
	 */
	private void updateNoOfVisitsTemplate(RuleConditionTemplateDao ruleConditionTemplateDao, RuleConditionTemplateJpa template) throws QException{
		// update description
		template.setDescription("When number of visits in ${qs:Queues} ${operator:OneSelect[<,>,=]} ${quantity:Numeric}.");
		// The placeholders qs, operator and quantity are the keys that updateRuleCondition writes
		// into each condition's values.
		ruleConditionTemplateDao.update(template);
	}
	
	private void updateCallingRulesWithConditions(CallingRuleDao callingRuleDao, Integer templateId) throws QException{
		List<CallingRuleJpa> callingRules = callingRuleDao.getAll();
		// A null list means no calling rules are updated.
		if(callingRules != null){
			for(CallingRuleJpa callingRule : callingRules){
				updateCallingRule(templateId, callingRule);
				// Every calling rule is saved, including rules with no matching condition.
				callingRuleDao.update(callingRule);
			}
		}
	}
	
	/**
	 * 
	 * @param templateId The id of the old NoOfVisits condition-template
	 * @param callingRule The calling rule to update 
	 */
	protected void updateCallingRule(Integer templateId, CallingRuleJpa callingRule) {
		List<RuleConditionJpa> ruleConditions = callingRule.getConditions();
		if(ruleConditions != null){
			for(RuleConditionJpa ruleCondition : ruleConditions){
				// A condition's template is matched by id only, and only those conditions are
				// rewritten.
				if(ruleCondition.getConditonTemplate().getId().equals(templateId)){
					updateRuleCondition(ruleCondition);
				}
			}
		}
	}
	
	private void updateRuleCondition(RuleConditionJpa ruleCondition){
		try{
			ObjectMapper objectMapper = new ObjectMapper();
			// The old values are a JSON object with keys "q" and "num".
			Map<String, String> parameterMap = objectMapper.readValue(ruleCondition.getValues(), Map.class);
			Map<String, String> newParameterMap = new HashMap<String, String>();
			
			// For example, {"q":"x","num":"5"} becomes {"qs":"x","operator":">","quantity":"5"}. A
			// missing old key is stored as null.
			newParameterMap.put("qs", parameterMap.get("q"));
			// The operator is fixed to ">" because the old condition always compared with
			// greater-than.
			newParameterMap.put("operator", ">");
			newParameterMap.put("quantity", parameterMap.get("num"));
			String jsonValues = objectMapper.writeValueAsString(newParameterMap);
			ruleCondition.setValues(jsonValues);
		} catch (IOException e) {
			// On a read or write failure the condition keeps its old values, and the upgrade
			// carries on without rethrowing.
			e.printStackTrace();
		}
	}
	
	private void addNewSegmentationRuleConditions(RuleConditionTemplateDao dao) throws QException {
		RuleConditionTemplateJpa template1 = new RuleConditionTemplateJpa();
		template1.setDescription("When the visit is an appointment");
		template1.setRuleType(RuleType.SEGMENTATION_RULE);
		template1.setConditionClass("com.raltarel.qp.jiql.core.cfm.segmentationRules.VisitAppointmentEvaluator");
		dao.create(template1);
		    
		RuleConditionTemplateJpa template2 = new RuleConditionTemplateJpa();
		// arrive picks Early or Late, and min is the minute threshold.
		template2.setDescription("When the appointment is ${arrive:OneSelect[Early,Late]} by over ${min:Numeric} minutes.");
		template2.setRuleType(RuleType.SEGMENTATION_RULE);
		template2.setConditionClass("com.raltarel.qp.jiql.core.cfm.segmentationRules.VisitAppointmentTimeEvaluator");
		dao.create(template2);
	}
	
	private void deleteAllPublishedBranches(EntityManager em){
		Query query = em.createNativeQuery("delete from published_branch_configs");
		query.executeUpdate();
	}
	
}
