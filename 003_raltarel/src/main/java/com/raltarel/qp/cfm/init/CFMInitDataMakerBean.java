/*
 * makeInitData seeds the CFM tables in a fixed order: the central queue agent, the rule condition
 * templates, the rule action templates, the branch parameters and the REGIONS group. Only the
 * queue agent step checks for an existing row first. The template, parameter and group steps write
 * unconditionally. addInitData is called from the CFM init singleton on every start and adds the
 * visit-lifetime calling action only when no matching row exists.
 */
package com.raltarel.qp.cfm.init;

import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.cfm.api.BranchGroupManager;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.api.dto.BranchGroupDTO;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchParameterDao;
import com.raltarel.qp.core.domain.cfm.BranchParameterJpa;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.exception.QException;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Creates the initial CFM data: the central queue agent, rule condition and
 * action templates, branch parameters and the default branch grouping.
 */
@Stateless
public class CFMInitDataMakerBean implements CFMDataMaker {

	/**
	 * Used both for the lookup and for the creation in addVisitCreateTimeExecutor, so those two
	 * stay in step.
	 */
	public static String VISIT_CREATOR_TIME_EXECUTOR_CLASS = "com.raltarel.qp.jiql.core.cfm.callingRules.VisitCreateTimeExecutor";
	/**
	 * Action class for the "Call by max waiting time" template.
	 */
	public static String MAX_WAITING_TIME_EXECUTOR_CLASS = "com.raltarel.qp.jiql.core.cfm.callingRules.MaxWaitingtimeExecutor";
	
	@EJB
	private RuleConditionTemplateDao ruleConditionTemplateDao;
	
	@EJB
	private RuleActionTemplateDao ruleActionTemplateDao;
	
	@EJB
	private BranchParameterDao branchParameterDao;
	
	@EJB
	private QueueAgentDao queueAgentDao;

	@EJB
	private BranchManager branchManager;

	@EJB
	private BranchGroupManager branchGroupManager;

	@EJB
	private BranchDao branchDao;

	/**
	 * Supplies the server time recorded as the central agent's connect time.
	 */
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	
	@Override
	public void makeInitData() throws QException {
		createCentralQueueEngine();
		makeRuleTemplates();
		makeRuleActions();
		makeBranchParameters();
		makeBranchHierarchy();
	}

	@Override
	public void addInitData() throws QException {
		// Safe to repeat on each start because the step below looks up its action before creating
		// it.
		addVisitCreateTimeExecutor();
	}
	
	private void makeRuleTemplates() throws QException {
		// Descriptions are stored as written, with placeholders of the form ${name:Type} and
		// option lists in brackets such as ${operator:OneSelect[<,>,=]}. Each call creates a new
		// template row.
		createRule(RuleType.CALLING_RULE, "When waiting time in ${q:Queue} is above ${min:Numeric} minutes.",
				   "com.raltarel.qp.jiql.core.cfm.ruleConditions.WaitingTimeEvaluator");
		createRule(RuleType.CALLING_RULE, "When waiting time in ${q:Queue} is ${min:Numeric} minutes above the service level.", 
				   "com.raltarel.qp.jiql.core.cfm.ruleConditions.ServiceLevelEvaluator");
		createRule(RuleType.CALLING_RULE, "When time of day is between ${from:Time} and ${to:Time}.",
				   "com.raltarel.qp.jiql.core.cfm.ruleConditions.TimeBetweenEvaluator");
		createRule(RuleType.CALLING_RULE, "When number of visits in ${qs:Queues} ${operator:OneSelect[<,>,=]} ${quantity:Numeric}.",
				   "com.raltarel.qp.jiql.core.cfm.ruleConditions.NoOfVisitsEvaluator");
		
		// The three visit-parameter templates share one condition class and differ only in their
		// description text.
		createRule(RuleType.SEGMENTATION_RULE, "Where the language in the visit is set to ${lang:MultiSelect[Swedish,English,German]}.",
				   "com.raltarel.qp.jiql.core.cfm.segmentationRules.VisitParameterEvaluator");
		createRule(RuleType.SEGMENTATION_RULE, "Where the gender in the visit is set to ${gender:OneSelect[Female,Male]}.",
				   "com.raltarel.qp.jiql.core.cfm.segmentationRules.VisitParameterEvaluator");
		createRule(RuleType.SEGMENTATION_RULE, "Where the VIP level in the visit is one of levels ${level:MultiSelect[VIP Level 1,VIP Level 2,VIP Level 3]}.",
				   "com.raltarel.qp.jiql.core.cfm.segmentationRules.VisitParameterEvaluator");
		createRule(RuleType.SEGMENTATION_RULE, "When the visit is an appointment.",
				   "com.raltarel.qp.jiql.core.cfm.segmentationRules.VisitAppointmentEvaluator");
		createRule(RuleType.SEGMENTATION_RULE, "When the appointment is ${arrive:OneSelect[Early,Late]} by over ${min:Numeric} minutes.",
				   "com.raltarel.qp.jiql.core.cfm.segmentationRules.VisitAppointmentTimeEvaluator");
	}
	
	private void makeRuleActions() throws QException {
		// The third argument is stored as the action's command, the fourth as its action class.
		createAction(RuleType.CALLING_RULE, "Call by defined order", "order by $callOrder.defined", "com.raltarel.qp.jiql.core.cfm.callingRules.OrderedQueuesExecutor");
		createAction(RuleType.CALLING_RULE, "Call by max waiting time", "order by $callOrder.maxWaitTime", MAX_WAITING_TIME_EXECUTOR_CLASS);
		createAction(RuleType.CALLING_RULE, "Call by closest to service level", "order by $callOrder.serviceLevel", "com.raltarel.qp.jiql.core.cfm.callingRules.ClosestToServiceLevelExecutor");
		createAction(RuleType.SEGMENTATION_RULE, "Go to assigned Queue", "go to $queue", "dummy");
	}
	
	private void addVisitCreateTimeExecutor() throws QException {
		String command = "Standard VisitCreateTimeExecutor";
		// Finds the action by class and command together. The command string must equal the one
		// passed to createAction below, or a new row is added on every start.
		RuleActionTemplateJpa visitCreateTimeExecutor = ruleActionTemplateDao.findByActionClassAndCommand(VISIT_CREATOR_TIME_EXECUTOR_CLASS, command);
		if (visitCreateTimeExecutor == null) {
			createAction(RuleType.CALLING_RULE, "Call by max visit lifetime", command, VISIT_CREATOR_TIME_EXECUTOR_CLASS);
		}
	}
	
	private void createRule(RuleType ruleType, String rule, String conditionClass) throws QException {
		RuleConditionTemplateJpa template = new RuleConditionTemplateJpa();
		template.setDescription(rule);
		template.setRuleType(ruleType);
		template.setConditionClass(conditionClass);
		// Persists a new row with no prior lookup.
		ruleConditionTemplateDao.create(template);
	}

	private void createAction(RuleType ruleType, String description, String command, String actionClass) throws QException {
		RuleActionTemplateJpa action = new RuleActionTemplateJpa();
		action.setDescription(description);
		action.setCommand(command);
		action.setRuleType(ruleType);
		action.setActionClass(actionClass);
		ruleActionTemplateDao.create(action);
	}

	private void makeBranchParameters() throws QException {

		// A null pattern means no validation is stored for the six address parameters.
		createBranchParameter("label.address1", null, 1);
		createBranchParameter("label.address2", null, 2);
		createBranchParameter("label.address3", null, 3);
		createBranchParameter("label.postcode", null, 4);
		createBranchParameter("label.city", null, 5);
		createBranchParameter("label.country", null, 6);
		// Accepts an optional minus, digits with an optional decimal point, and an optional
		// trailing signed digit group. For example "59.33" and "-18.07" match, and "1,5" does not.
		createBranchParameter("label.latitude",
															"^[-]?[0-9]*\\.?[0-9]*([-]?[0-9]+)?$", 7);
		createBranchParameter("label.longitude",
															"^[-]?[0-9]*\\.?[0-9]*([-]?[0-9]+)?$", 8);
		// Hour 0–23 with one or two digits, then minutes 00–59. For example "7:30" and "23:59"
		// match, and "24:00" and "7:5" do not.
		createBranchParameter("label.reset.time",
															"^([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$", 9);
	}

	private void createBranchParameter(String key, String regex, Integer viewIndex) throws QException {
		BranchParameterJpa branchParameter = new BranchParameterJpa();
		branchParameter.setParameterKey(key);
		branchParameter.setValidationPattern(regex);
		branchParameter.setViewIndex(viewIndex);
		// Saved through the DAO's update call, not through create as the templates are.
		branchParameterDao.update(branchParameter);
	}
	
	private void makeBranchHierarchy() throws QException {
		BranchGroupDTO branchGroup = new BranchGroupDTO();
		branchGroup.setName("REGIONS");
		branchGroup.setDescription("Default grouping unit. Created at initial installation");
		// With no parent this group is a root. It is also set as its own grouping unit before
		// saving.
		branchGroup.setParent(null);
		branchGroup.setGroupingUnit(branchGroup);
		branchGroupManager.saveBranchGroup(branchGroup);
	}
	
	private void createCentralQueueEngine() throws QException{
		// Keyed by the fixed id "central". The agent is created only when this lookup returns
		// null, so repeat calls keep the existing agent.
		QueueAgentJpa central = (QueueAgentJpa) queueAgentDao.findById("central");
		if(central == null ) {			
			QueueAgentJpa queueAgent = new QueueAgentJpa();
			queueAgent.setId("central");
			queueAgent.setName("Central Queue Agent");
			queueAgent.setAgentState(AgentState.STARTED);
			queueAgent.setJiqlVersion("1.0");
			// Connect time is the server time at creation; disconnect stays null because the agent
			// starts in STARTED state.
			queueAgent.setJiqlConnect(timeUtilV2.getServerTimeAsString());
			queueAgent.setJiqlDisconnect(null);
			queueAgentDao.create(queueAgent);
		}
	}

	@Override
	public BranchDao getBranchDao() {
		return branchDao;
	}
}
