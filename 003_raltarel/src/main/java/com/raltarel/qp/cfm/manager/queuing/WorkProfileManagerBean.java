/*
 * Manages work profiles of an operation (branch) profile: each profile has calling rules, and each
 * rule has conditions, an optional action and an ordered list of queues. The public save path
 * validates first and then calls persistWorkProfile. persistWorkProfile saves each rule, rewrites
 * the rule's queue ordering, saves the profile with the new rule list, and deletes rules the
 * profile no longer contains. Queue orderings are stored apart from rules, so every delete path
 * removes a rule's orderings first. The bean is stateless, and all state lives in the injected
 * DAOs.
 */
package com.raltarel.qp.cfm.manager.queuing;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.domain.CallingRuleDto;
import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.api.domain.RuleConditionDto;
import com.raltarel.qp.api.domain.WorkProfileDto;
import com.raltarel.qp.cfm.manager.OperationProfileValidator;
import com.raltarel.qp.cfm.manager.transform.RuleTransformer;
import com.raltarel.qp.cfm.manager.transform.WorkProfileTransformer;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.CallingRuleDao;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingDao;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingJpa;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Stateless
public class WorkProfileManagerBean implements WorkProfileManager {

    @EJB
    private WorkProfileDao workProfileDao;
    @EJB
    private QueueRuleSortingDao queueRuleSortingDao;
    @EJB
    private QueueDao queueDao;
    @EJB
    private CallingRuleDao ruleDao;
    @EJB
    private BranchProfileDao branchProfileDao;
    @EJB
    private RuleConditionTemplateDao ruleConditionTemplateDao;
    @EJB
    private RuleActionTemplateDao ruleActionTemplateDao;
    @EJB
    private UnitParameterDao unitParameterDao;
    @EJB
    private GlobalUnitDao globalUnitDao;
    @EJB
    private ProfileUnitDao profileUnitDao;
    @EJB
    private BranchUnitDao branchUnitDao;

    /**
     * Created here rather than injected; only the rule transformer can be replaced, through its
     * setter.
     */
    private RuleTransformer ruleTransformer = new RuleTransformer();
    private WorkProfileTransformer workProfileTransformer = new WorkProfileTransformer();

    @Override
    public List<WorkProfileJpa> getWorkProfilesForBranchProfile(Integer branchProfileId) throws QException {
        return workProfileDao.getWorkProfilesForBranchProfile(branchProfileId);
    }

    @Override
    public List<WorkProfileDto> getWorkProfileDtosForBranchProfile(Integer operationProfileId) throws QException {
        // Runs the operation profile existence check before the lookup, so an unknown id fails
        // validation instead of returning an empty list.
        new OperationProfileValidator().setBranchProfileDao(branchProfileDao).validateOperationProfileExists(operationProfileId);

        List<WorkProfileJpa> dbWorkProfiles = getWorkProfilesForBranchProfile(operationProfileId);

        List<WorkProfileDto> dtos = new ArrayList<WorkProfileDto>();
        // A null DAO result becomes an empty list, so callers never receive null.
        if (dbWorkProfiles != null) {
            for (WorkProfileJpa dbProfile : dbWorkProfiles) {
                dtos.add(workProfileTransformer.jpaToDto(dbProfile, queueRuleSortingDao));
            }
        }
        return dtos;
    }

    @Override
    public void deleteWorkProfiles(Set<Integer> workProfileIds) throws QException {
        // For each profile, every rule's queue orderings are removed before the profile itself is
        // deleted.
        for (Integer id : workProfileIds) {
            WorkProfileJpa toDelete = workProfileDao.findById(id);
            for (CallingRuleJpa rule : toDelete.getRules()) {
                queueRuleSortingDao.deleteByRule(rule.getId());
            }
            workProfileDao.delete(toDelete);
        }
    }

    @Override
    public void saveWorkProfiles(List<WorkProfileDto> workProfiles, Integer branchProfileId) throws QException {
        // Persists each profile directly, without the name, queue and existence checks that the
        // single-profile save runs.
        for (WorkProfileDto workProfile : workProfiles) {
            persistWorkProfile(workProfile, branchProfileId);
        }
    }

    @Override
    public CFMEntityReferencesDTO getParameterReferences(Integer workProfileId) throws QException {
        CFMEntityReferencesDTO dto = new CFMEntityReferencesDTO();
        // Both lookups take the work profile id together with the entity class name, so they match
        // only unit parameter references to work profiles.
        dto.setReferencedEquipmentProfileUnits(profileUnitDao.getProfileUnitsThatReferenceUnitParameter(workProfileId, WorkProfileJpa.class.getName()));
        dto.setReferencedBranchUnits(branchUnitDao.getBranchUnitsThatReferenceUnitParameter(workProfileId, WorkProfileJpa.class.getName()));
        return dto;
    }

    @Override
    public WorkProfileDto saveWorkProfile(WorkProfileDto workProfile, Integer operationProfileId) throws QException {
        // The checks run in this order and the first failure throws, so nothing is persisted
        // unless every check passes. Because of these checks, every queue has a non-null id by the
        // time persistWorkProfile runs.
        new OperationProfileValidator().setBranchProfileDao(branchProfileDao).validateOperationProfileExists(operationProfileId);
        validateWorkProfileNameNotInUse(workProfile, operationProfileId);
        validateWorkProfileQueuesDefined(workProfile);
        validateWorkProfileUsedQueuesExist(workProfile.getRules());

        return persistWorkProfile(workProfile, operationProfileId);
    }

    private void validateWorkProfileNameNotInUse(WorkProfileDto workProfileToValidate, Integer operationProfileId)
        throws QException {

        List<WorkProfileJpa> dbWorkProfiles = workProfileDao.getWorkProfilesForBranchProfile(operationProfileId);
        if (dbWorkProfiles != null) {
            for (WorkProfileJpa dbWorkProfile : dbWorkProfiles) {
                // A clash needs a different id and the same trimmed name, ignoring case. For
                // example, an existing "Tellers " clashes with a new "tellers". A new profile has
                // a null id, so it clashes with any profile of the same name, while an existing
                // profile may keep its own name.
                if (!(dbWorkProfile.getId().equals(workProfileToValidate.getId()))
                    && (StringUtils.trim(dbWorkProfile.getName()).equalsIgnoreCase(StringUtils.trim(workProfileToValidate.getName())))) {

                    throw new QValidationException().addError("workProfile.name", QExceptionCode.E5029, workProfileToValidate.getName());
                }
            }
        }
    }

    @Override
    public void deleteWorkProfile(Integer operationProfileId, Integer workProfileId) throws QException {
        OperationProfileValidator operationProfileValidator = new OperationProfileValidator();

        operationProfileValidator.setBranchProfileDao(branchProfileDao).validateOperationProfileExists(operationProfileId);
        // Zero passes this check; only null or negative ids are rejected.
        validateWorkProfileId(workProfileId);
        validateOperationProfileHasWorkProfile(operationProfileId, workProfileId);


        // Reuses the set-based delete, so a single delete follows the same order of removing
        // orderings first.
        Set<Integer> workProfilesToDelete = new HashSet<Integer>();
        workProfilesToDelete.add(workProfileId);
        deleteWorkProfiles(workProfilesToDelete);

    }

    private void validateWorkProfileId(Integer workProfileId) throws QValidationException {
        if (workProfileId == null || workProfileId < 0) {
            throw new QValidationException().addError("workProfile.id", QExceptionCode.E5004, "Work Profile ID");
        }
    }

    private void validateOperationProfileHasWorkProfile(Integer operationProfileId, Integer workProfileId) throws QException {
        // A null operation profile id is rejected here, before the DAO is asked for its profiles.
        if (operationProfileId == null) {
            throw new QValidationException().addError("operationProfile.id", QExceptionCode.E5004, "Operation Profile ID");
        }

        List<WorkProfileJpa> dbWorkProfiles = workProfileDao.getWorkProfilesForBranchProfile(operationProfileId);
        boolean found = false;

        // A linear scan by id. A null list counts as no match and raises E5022 with both ids.
        if (dbWorkProfiles != null) {
            for (WorkProfileJpa dbWorkProfile : dbWorkProfiles) {
                if (dbWorkProfile.getId().equals(workProfileId)) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            throw new QValidationException().addError("workProfile.id", QExceptionCode.E5022, workProfileId, operationProfileId);
        }
    }

    protected WorkProfileDto persistWorkProfile(WorkProfileDto workProfile, Integer operationProfileId) throws QException {
        // FIND all current rules connected to the work profile
        Set<Integer> currentRuleIds = new HashSet<Integer>();
        if (workProfile.getId() != null) {
            // For an existing profile, this first confirms that it belongs to the given operation
            // profile, so another branch's profile cannot be edited through this one.
            validateOperationProfileHasWorkProfile(operationProfileId, workProfile.getId());
            currentRuleIds = ruleDao.getRuleIdsForWorkProfile(workProfile.getId());
        }

        List<CallingRuleJpa> rules = new ArrayList<CallingRuleJpa>();
        // Rules are saved in the order given, and the collected list becomes the profile's full
        // rule list.
        for (CallingRuleDto rule : workProfile.getRules()) {
            List<RuleConditionJpa> conditionJpas = transformConditions(rule.getConditions());

            // SAVE the rule with its conditions
            CallingRuleJpa ruleJpa;
            ruleJpa = saveCallingRule(rule, conditionJpas);

            // SAVE the rule queue sorting
            rules.add(ruleJpa);
            // Needs the saved rule entity, because the orderings reference it and a new rule only
            // has an id after create.
            saveQueueSortingForRule(ruleJpa, rule.getQueues(), operationProfileId);

            // Example: stored rules {5, 7} and incoming rules with ids 5 and null. Rule 5 is
            // updated, a new rule is created, and the set ends as {7}, which is deleted below.
            if (rule.getId() != null) {
                currentRuleIds.remove(rule.getId());
            }
        }

        // SAVE the work profile
        WorkProfileJpa storedWorkProfile;
        // Saves the profile before the unused rules are deleted, so they have already been dropped
        // from the profile's rule list when deleteUnusedRules runs.
        storedWorkProfile = saveWorkProfile(workProfile, rules, operationProfileId);

        // DELETE the rules no longer part of the work profile
        deleteUnusedRules(currentRuleIds);

        return workProfileTransformer.jpaToDto(storedWorkProfile, queueRuleSortingDao);
    }

    private void validateWorkProfileQueuesDefined(WorkProfileDto workProfile) throws QException {
        List<CallingRuleDto> workProfileRules = workProfile.getRules();
        // A profile needs at least one rule, and each rule needs at least one queue.
        if (CollectionUtils.isEmpty(workProfileRules)) {
            throw new QValidationException().addError("workProfile.callingRules", QExceptionCode.E5023);
        }

        for (CallingRuleDto rule : workProfileRules) {
            if (CollectionUtils.isEmpty(rule.getQueues())) {
                throw new QValidationException().addError("workProfile.queues", QExceptionCode.E5024);
            }

            // An action is tied to the queue count: a single-queue rule must have no action, and a
            // multi-queue rule must have one that exists as a template. For example, queues [A, B]
            // with a null action id fail with E5026.
            if (rule.getQueues().size() == 1 && rule.getActionId() != null) {
                throw new QValidationException().addError("workProfile.actionId", QExceptionCode.E5025);
            }

            if (rule.getQueues().size() > 1 && rule.getActionId() == null) {
                throw new QValidationException().addError("workProfile.actionId", QExceptionCode.E5026);
            }

            if (rule.getQueues().size() > 1) {
                validateRuleActionId(rule.getActionId());
            }

            // Every queue must carry an id, a non-blank name and a type.
            validateWorkProfileQueueAttributes(rule.getQueues());
        }

    }

    private void validateRuleActionId(Integer ruleActionId) throws QException {
        // Only called for rules with more than one queue, where the earlier check guarantees a
        // non-null action id.
        if (ruleActionTemplateDao.findById(ruleActionId) == null) {
            throw new QValidationException().addError("callingRule.action.id", QExceptionCode.E5027, ruleActionId);
        }
    }

    /**
     * Stops at the first queue with a missing attribute, checking id, then name, then type.
     */
    private void validateWorkProfileQueueAttributes(List<QueueDTO> queues) throws QException {
        for (QueueDTO queue : queues) {
            if (queue.getId() == null) {
                throw new QValidationException().addError("queue.id", QExceptionCode.E5004, "Queue ID");
            }

            if (StringUtils.isBlank(queue.getName())) {
                throw new QValidationException().addError("queue.name", QExceptionCode.E5004, "Queue name");
            }

            if (queue.getType() == null) {
                throw new QValidationException().addError("queue.type", QExceptionCode.E5004, "Queue type");
            }
        }
    }

    private void validateWorkProfileUsedQueuesExist(List<CallingRuleDto> workProfileRules) throws QException {
        // Loads all queues once and checks every referenced queue id against them. The existence
        // check therefore does not depend on the operation profile.
        List<QueueJpa> allQueues = queueDao.getAll();

        if (workProfileRules != null) {
            for (CallingRuleDto dto : workProfileRules) {
                // A null rule list is skipped, but each rule's queue list is iterated directly; in
                // the public save path the earlier check has already required it to be non-empty.
                for (QueueDTO dtoQueue : dto.getQueues()) {
                    if (!queueIdExist(allQueues, dtoQueue.getId())) {
                        throw new QValidationException().addError("callingRule.action.id", QExceptionCode.E5028, dtoQueue.getId());
                    }
                }
            }
        }
    }

    /**
     * A linear id match; a null list means no queue exists.
     */
    private boolean queueIdExist(List<QueueJpa> allQueues, Integer queueIdToCheck) {
        if (allQueues != null) {
            for (QueueJpa queue : allQueues) {
                if (queue.getId().equals(queueIdToCheck)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected List<RuleConditionJpa> transformConditions(List<RuleConditionDto> conditionDtos) throws QException {
        List<RuleConditionJpa> conditionJpas = new ArrayList<RuleConditionJpa>();
        // A null condition list yields an empty list, so the saved rule ends up with no
        // conditions.
        if (conditionDtos != null) {
            for (RuleConditionDto conditionDto : conditionDtos) {
                // Each condition is paired with its template, looked up by the template id it
                // carries.
                RuleConditionTemplateJpa conditonTemplateJpa = (RuleConditionTemplateJpa) ruleConditionTemplateDao.findById(
                    conditionDto.getConditionTemplateId()
                );
                RuleConditionJpa conditionJpa = ruleTransformer.conditionDtoToJpa(conditionDto, conditonTemplateJpa);
                conditionJpas.add(conditionJpa);
            }
        }
        return conditionJpas;
    }

    private CallingRuleJpa saveCallingRule(CallingRuleDto rule, List<RuleConditionJpa> conditionJpas) throws QException {
        RuleActionTemplateJpa action = null;
        // A rule without an action id is stored with a null action, which clears any earlier
        // action on update.
        if (null != rule.getActionId()) {
            action = (RuleActionTemplateJpa) ruleActionTemplateDao.findById(rule.getActionId());
        }

        CallingRuleJpa ruleJpa;
        // An existing rule id that is not found fails with E5030 and is not turned into a new
        // rule.
        if (rule.getId() != null) {
            ruleJpa = (CallingRuleJpa) ruleDao.findById(rule.getId());
            if (ruleJpa == null) {
                throw new QValidationException().addError("rules.id", QExceptionCode.E5030, rule.getId());
            }
            // Replaces the contents of the existing conditions collection instead of setting a new
            // list, so the entity keeps the same collection instance.
            ruleJpa.getConditions().clear();
            ruleJpa.getConditions().addAll(conditionJpas);
            ruleJpa.setAction(action);
            ruleDao.update(ruleJpa);
        } else {
            ruleJpa = new CallingRuleJpa();
            ruleJpa.setConditions(conditionJpas);
            ruleJpa.setAction(action);
            ruleJpa = ruleDao.create(ruleJpa);
        }
        return ruleJpa;
    }

    private void saveQueueSortingForRule(CallingRuleJpa ruleJpa, List<QueueDTO> queues, Integer branchProfileId) throws QException {
        // Start by deleting the old queue sorting for this rule
        if (ruleJpa.getId() != null) {
            queueRuleSortingDao.deleteByRule(ruleJpa.getId());
        }

        // SAVE the queue sorting for this rule
        int index = 1;
        for (QueueDTO queue : queues) {
            QueueJpa queueJpa = null;

            // The lookup by name is reached only for queues without an id, which the public save
            // path never passes on.
            if (queue.getId() != null) {
                queueJpa = queueDao.findById(queue.getId());
            } else {
                queueJpa = getQueueByName(queue, branchProfileId);
            }

            QueueRuleSortingJpa queueRuleSortingJpa = new QueueRuleSortingJpa();
            queueRuleSortingJpa.setQueue(queueJpa);
            queueRuleSortingJpa.setRule(ruleJpa);
            queueRuleSortingJpa.setQueueOrder(index++);

            queueRuleSortingDao.create(queueRuleSortingJpa);
        }
    }

    protected QueueJpa getQueueByName(QueueDTO queue, Integer branchProfileId) throws QException {
        // Pool queues are matched by name and type across all branch profiles, and a missing pool
        // is created. Other queue types are matched by name within the branch profile, and no
        // queue is created for them.
        if (QueueType.USER_POOL.equals(queue.getType()) || QueueType.SERVICE_POINT_POOL.equals(queue.getType())) {
            try {
                return queueDao.getQueueByNameAndType(queue.getName(), queue.getType());
            } catch (QException nre) {
                // no pool exists with that name and type -> create a new one
                return createPoolQueue(queue.getName(), queue.getType());
            }
        } else {
            return queueDao.getQueueByNameAndBranchProfile(queue.getName(), branchProfileId);
        }
    }

    private QueueJpa createPoolQueue(String queueName, QueueType queueType) throws QException {
        QueueJpa poolQueue = new QueueJpa();
        poolQueue.setName(queueName);
        poolQueue.setType(queueType);
        // Saved through update, and the instance returned by update is used from then on.
        poolQueue = queueDao.update(poolQueue);
        return poolQueue;
    }

    private WorkProfileJpa saveWorkProfile(WorkProfileDto workProfile, List<CallingRuleJpa> rules, Integer branchProfileId)
        throws QException {
        WorkProfileJpa workProfileJpa = new WorkProfileJpa();

        // On update, only the name and rules change, and the rules collection is refilled in
        // place. The branch profile is set only when the profile is created.
        if (workProfile.getId() != null) {
            workProfileJpa = (WorkProfileJpa) workProfileDao.findById(workProfile.getId());
            workProfileJpa.setName(workProfile.getName());
            workProfileJpa.getRules().clear();
            workProfileJpa.getRules().addAll(rules);
            workProfileJpa = workProfileDao.update(workProfileJpa);
        } else {
            BranchProfileJpa branchProfile = (BranchProfileJpa) branchProfileDao.findById(branchProfileId);
            workProfileJpa.setBranchProfile(branchProfile);
            workProfileJpa.setName(workProfile.getName());
            workProfileJpa.setRules(rules);
            workProfileJpa = workProfileDao.create(workProfileJpa);
        }
        return workProfileJpa;
    }

    private void deleteUnusedRules(Set<Integer> currentRuleIds) throws QException {
        // Each rule's orderings are deleted before the rule, because the orderings reference it.
        for (Integer ruleId : currentRuleIds) {
            queueRuleSortingDao.deleteByRule(ruleId);
            CallingRuleJpa ruleToDelete = (CallingRuleJpa) ruleDao.findById(ruleId);
            ruleDao.delete(ruleToDelete);
        }
    }

    @Override
    public List<RuleActionTemplateJpa> getAllActionTemplates() throws QException {
        return ruleActionTemplateDao.getAllActionTemplates();
    }

    /**
     * The setters let the DAOs and the rule transformer be set outside container injection.
     */
    public void setWorkProfileDao(WorkProfileDao workProfileDao) {
        this.workProfileDao = workProfileDao;
    }

    public void setQueueRuleSortingDao(QueueRuleSortingDao queueRuleSortingDao) {
        this.queueRuleSortingDao = queueRuleSortingDao;
    }

    public void setQueueDao(QueueDao queueDao) {
        this.queueDao = queueDao;
    }

    public void setRuleDao(CallingRuleDao ruleDao) {
        this.ruleDao = ruleDao;
    }

    public void setBranchProfileDao(BranchProfileDao branchProfileDao) {
        this.branchProfileDao = branchProfileDao;
    }

    public void setRuleConditionTemplateDao(RuleConditionTemplateDao ruleConditionTemplateDao) {
        this.ruleConditionTemplateDao = ruleConditionTemplateDao;
    }

    public void setRuleActionTemplateDao(RuleActionTemplateDao ruleActionTemplateDao) {
        this.ruleActionTemplateDao = ruleActionTemplateDao;
    }

    public void setRuleTransformer(RuleTransformer ruleTransformer) {
        this.ruleTransformer = ruleTransformer;
    }

    public void setUnitParameterDao(UnitParameterDao unitParameterDao) {
        this.unitParameterDao = unitParameterDao;
    }
}
