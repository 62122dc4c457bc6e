/*
 * Reads and saves a branch profile's queuing setup by delegating to the service group and work
 * profile managers, and builds the rule template options used to edit it. getQueuingProfile
 * fetches both entity lists and hands them, with the rule sorting DAO, to a
 * QueuingProfileTransformer. saveQueuingProfile runs its deletes and saves in a fixed order.
 * getQueuingProfileOptions reads templates per rule type, first storing any of three called-visits
 * calling templates that are absent. getQueueParameterReferences asks the profile unit and branch
 * unit DAOs which units reference the given queue ids.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.cfm.manager.queuing.QueuingProfileDataToDeleteDto;
import com.raltarel.qp.cfm.manager.queuing.ServiceGroupManager;
import com.raltarel.qp.cfm.manager.queuing.WorkProfileManager;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingDao;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class QueuingProfileManagerBean implements QueuingProfileManager {
	
	/**
	 * These three class names are the keys isTemplateMissing compares against each template's
	 * condition class; createMissingRuleConditionTemplates pairs each one with its description
	 * text.
	 */
	final static String BRANCH_GLOBAL_NUMBER_OF_CALLED_VISITS_TEMPLATE = "com.raltarel.qp.jiql.core.cfm.ruleConditions.CalledNoOfVisitsEvaluator";
	final static String WORK_PROFILE_BASED_NUMBER_OF_CALLED_VISITS_TEMPLATE = "com.raltarel.qp.jiql.core.cfm.ruleConditions.WorkProfileCalledNumberOfVisitsEvaluator";
	final static String USER_BASED_NUMBER_OF_CALLED_VISITS_TEMPLATE =  "com.raltarel.qp.jiql.core.cfm.ruleConditions.UserCalledNumberOfVisitsEvaluator";

	private static Logger log = LoggerFactory.getLogger(QueuingProfileManagerBean.class);

	@EJB
	private ServiceGroupManager serviceGroupManager;
	@EJB
	private WorkProfileManager workProfileManager;
	@EJB
	private QueueRuleSortingDao queueRuleSortingDao;
	@EJB
	RuleConditionTemplateDao ruleConditionTemplateDao;
	@EJB
	RuleActionTemplateDao ruleActionTemplateDao;
	@EJB
	private ProfileUnitDao profileUnitDao;
	@EJB
	private BranchUnitDao branchUnitDao;

	/**
	 * One transformer exists per bean instance and holds only its own sub-transformers; the rule
	 * sorting DAO is passed in on each call.
	 */
	private QueuingProfileTransformer transformer = new QueuingProfileTransformer();

	@Override
	public QueuingProfileDto getQueuingProfile(Integer branchProfileId) throws QException {
		List<ServiceGroupJpa> serviceGroups = serviceGroupManager.getServiceGroupsForBranchProfile(branchProfileId);
		List<WorkProfileJpa> workProfiles = workProfileManager.getWorkProfilesForBranchProfile(branchProfileId);

		return transformer.createQueuingProfileDto(branchProfileId, serviceGroups, workProfiles, queueRuleSortingDao);
	}
	
	@Override
	public QueuingProfileOptionsDto getQueuingProfileOptions() throws QException {
		QueuingProfileOptionsDto options = new QueuingProfileOptionsDto();
		
		List<RuleConditionTemplateJpa> segmentationTemplates = ruleConditionTemplateDao.getConditionTemplates(com.raltarel.qp.api.domain.RuleType.SEGMENTATION_RULE);
		options.setSegmentationTemplates(segmentationTemplates);
		
		List<RuleConditionTemplateJpa> callingTemplates = ruleConditionTemplateDao.getConditionTemplates(com.raltarel.qp.api.domain.RuleType.CALLING_RULE);
		// Missing called-visits templates are created and appended to this same list before it
		// goes into the options, so the first call both persists them and returns them; when the
		// DAO returns them on later calls, they are found by condition class and nothing is
		// created.
		createMissingRuleConditionTemplates(callingTemplates);		
		options.setCallingTemplates(callingTemplates);
		
		List<RuleActionTemplateJpa> callingActions = ruleActionTemplateDao.getActionTemplates(com.raltarel.qp.api.domain.RuleType.CALLING_RULE);
		options.setCallingActions(callingActions);
		
		return options;
	}

	// Stores the "number of called visits" calling rule condition templates that are not in the list yet
	private void createMissingRuleConditionTemplates(List<RuleConditionTemplateJpa> templates){
		// The ${name:Type} placeholders in these descriptions are stored as literal text; Java
		// does not interpolate them here.
		createMissingRuleConditionTemplate(BRANCH_GLOBAL_NUMBER_OF_CALLED_VISITS_TEMPLATE,
				"called ${operator:OneSelect[<,>,=]} ${quantity:Numeric} visits from ${q:Queue} per Branch", templates);

		createMissingRuleConditionTemplate(WORK_PROFILE_BASED_NUMBER_OF_CALLED_VISITS_TEMPLATE,
				"called ${operator:OneSelect[<,>,=]} ${quantity:Numeric} visits from ${q:Queue} for this work profile", templates);

		createMissingRuleConditionTemplate(USER_BASED_NUMBER_OF_CALLED_VISITS_TEMPLATE,
				"called ${operator:OneSelect[<,>,=]} ${quantity:Numeric} visits from ${q:Queue} for the calling user", templates);
	}

	private void createMissingRuleConditionTemplate(String conditionClassName, String description,
			List<RuleConditionTemplateJpa> templates) {
		// A QException from the create call is logged and swallowed, so one failed template does
		// not stop the others or the options call; the list then lacks that template.
		try{
			if(isTemplateMissing(templates, conditionClassName)) {
				RuleConditionTemplateJpa template = new RuleConditionTemplateJpa();
				template.setConditionClass(conditionClassName);
				template.setDescription(description);
				template.setRuleType(RuleType.CALLING_RULE);
				templates.add(ruleConditionTemplateDao.create(template));
			}	
		}catch(QException e){
			log.error("Failed to create new calling rule condition" ,e);
		}
	}

	private boolean isTemplateMissing(List<RuleConditionTemplateJpa> templates, String templateConditionClass) {
		// Linear scan by exact, case-sensitive condition class name; an empty list makes every
		// template count as missing.
		for(RuleConditionTemplateJpa candidate : templates) 
			if(candidate.getConditionClass().equals(templateConditionClass)) return false;
		return true;
	}

	@Override
	public void saveQueuingProfile(QueuingProfileDto queuingProfile, QueuingProfileDataToDeleteDto dataToDelete) throws QException {
		// Work profiles marked for deletion go first, then service groups and work profiles are
		// saved against the profile id, and service groups with their segmentation rules are
		// deleted last. Both arguments are dereferenced directly, so neither may be null.
		workProfileManager.deleteWorkProfiles(dataToDelete.getWorkProfilesToDelete());
		serviceGroupManager.saveServiceGroups(queuingProfile.getServiceGroups(), queuingProfile.getBranchProfileId());
		workProfileManager.saveWorkProfiles(queuingProfile.getWorkProfiles(), queuingProfile.getBranchProfileId());
		serviceGroupManager.deleteServiceGroups(dataToDelete.getServiceGroupsToDelete(),
				dataToDelete.getSegmentationRulesToDelete());
	}


	@Override
	public CFMEntityReferencesDTO getQueueParameterReferences(List<Integer> queues) throws QException {
		CFMEntityReferencesDTO dto = new CFMEntityReferencesDTO();

		// The fully qualified QueueJpa class name is passed with the ids to both DAO queries,
		// which take the parameter's class alongside its ids.
		String clazz = QueueJpa.class.getName();

		// Each result map, from strings to lists of strings, is stored in the DTO unchanged; the
		// two lookups are independent of each other.
		Map<String, List<String>> referencedEquipmentProfileUnits = profileUnitDao.getProfileUnitsThatReferenceUnitParameters(queues, clazz);
		dto.setReferencedEquipmentProfileUnits(referencedEquipmentProfileUnits);

		Map<String, List<String>> referencedBranchUnits = branchUnitDao.getBranchUnitsThatReferenceUnitParameters(queues, clazz);
		dto.setReferencedBranchUnits(referencedBranchUnits);

		return dto;
	}
	
}
