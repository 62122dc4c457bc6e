/*
 * Creates, updates and deletes service groups, each of which ties a list of services, a default
 * queue and segmentation rules to a branch profile. The public single-item calls validate first,
 * checking that the profile exists, then the group id and ownership, then the attributes against
 * the groups already stored. Only then do they hand off to the bulk saveServiceGroups or
 * deleteServiceGroups, which check nothing beyond the service lookup. DTOs become entities through
 * the two transformers and the DAOs, and the operation profile id that callers pass is used as the
 * branch profile id for lookups and ownership checks.
 */
package com.raltarel.qp.cfm.manager.queuing;

import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.api.domain.QueuingType;
import com.raltarel.qp.api.domain.SegmentationDto;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.cfm.manager.OperationProfileValidator;
import com.raltarel.qp.cfm.manager.transform.QueueTransformer;
import com.raltarel.qp.cfm.manager.transform.RuleTransformer;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleDao;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceGroupDao;
import com.raltarel.qp.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Stateless
public class ServiceGroupManagerBean implements ServiceGroupManager {

	/**
	 * The container injects these; the setters below can replace serviceGroupDao, serviceDao,
	 * segmentationDao and branchProfileDao, but not ruleConditionTemplateDao.
	 */
	@EJB
	private ServiceGroupDao serviceGroupDao;
	@EJB
	private ServiceDao serviceDao;
	@EJB
	private BranchProfileDao branchProfileDao;
	@EJB
	private SegmentationRuleDao segmentationDao;
	@EJB
	private RuleConditionTemplateDao ruleConditionTemplateDao;

	/**
	 * Built once per bean instance rather than injected: queueTransformer turns QueueDTOs into
	 * QueueJpa, and ruleTransformer turns SegmentationDtos into SegmentationRuleJpa using
	 * ruleConditionTemplateDao.
	 */
	private QueueTransformer queueTransformer = new QueueTransformer();
	private RuleTransformer ruleTransformer = new RuleTransformer();

	@Override
	public List<ServiceGroupJpa> getServiceGroupsForBranchProfile(Integer branchProfileId) throws QException {
		// Returns the DAO's entities directly, with no check that the profile exists.
		return serviceGroupDao.getServiceGroupsForBranchProfile(branchProfileId);
	}

	/**
	 * Deletes the segmentations having the ids from segmentationIds, then the service groups having the service
	 * group ids from serviceGroupIds.
	 * 
	 * @param serviceGroupIds
	 *            the ids of the service groups to delete.
	 * @param segmentationIds
	 *            the ids of the segmentations to delete.
	 * @throws QException
	 */
	@Override
	public void deleteServiceGroups(Set<Integer> serviceGroupIds, Set<Integer> segmentationIds) throws QException {
		// Runs before the group loop; deleteServiceGroup passes an empty set here, so only bulk
		// callers remove segmentation rules.
		for (Integer id : segmentationIds) {
			SegmentationRuleJpa segmentation = segmentationDao.findById(id);
			segmentationDao.delete(segmentation);
		}

		for (Integer id : serviceGroupIds) {
			ServiceGroupJpa toDelete = serviceGroupDao.findById(id);
			// The group's service list is emptied and written with update before delete, and the
			// instance that update returns is the one deleted, so the loss of the service links is
			// persisted before the group itself is removed.
			toDelete.getServices().clear();
			toDelete = serviceGroupDao.update(toDelete);
			serviceGroupDao.delete(toDelete);
		}
	}

	@Override
	public void saveServiceGroups(List<ServiceGroupDto> groups, Integer branchProfileId) throws QException {
		// Each group is handled in list order. Its services are resolved first (addServicesToGroup
		// throws on the first unknown id), then its queue and segmentations are converted, and
		// only then is anything written, so a failure on a later group comes after earlier groups
		// have already been passed to the DAO.
		for (ServiceGroupDto group : groups) {
			List<ServiceJpa> services = addServicesToGroup(group);
			QueueJpa defaultQueue = queueTransformer.dtoToJpa(group.getDefaultQueue());

			List<SegmentationRuleJpa> segmentations = new ArrayList<SegmentationRuleJpa>();
			for (SegmentationDto segmentationDto : group.getSegmentations()) {
				SegmentationRuleJpa segmentationJpa = ruleTransformer.segmentationRuleDtoToJpa(segmentationDto,
						ruleConditionTemplateDao);
				segmentations.add(segmentationJpa);
			}

			// A non-null id updates the stored group, and a null id creates a new group under the
			// branch profile found by branchProfileId; the update path converts the default queue
			// DTO again inside updateExistingServiceGroup instead of using defaultQueue.
			if (group.getId() != null) {
				ServiceGroupJpa existingGroup = serviceGroupDao.findById(group.getId());
				updateExistingServiceGroup(existingGroup, group.getQueuingType(), services, group.getDefaultQueue(),
						segmentations);
			} else {
				BranchProfileJpa branchProfile = branchProfileDao.findById(branchProfileId);
				createNewServiceGroup(branchProfile, group.getQueuingType(), services, defaultQueue, segmentations);
			}
		}
	}

	/**
	 * Structural checks used by single saves: an empty or null list throws a plain
	 * RuntimeException, while a problem within a group throws a QValidationException for the first
	 * failing field.
	 */
	private void validateGeneralServiceGroupAttributes(List<ServiceGroupDto> groups) throws QException {
		if (CollectionUtils.isEmpty(groups)) {
			throw new RuntimeException("No service groups specified.");
		}
		for (ServiceGroupDto group : groups) {
			if (group.getDefaultQueue() == null) {
				throw new QValidationException().addError("defaultQueue", QExceptionCode.E5013);
			}
			// An update must carry the default queue's id; for example, group id 7 with a queue
			// that has no id fails with E5004 on defaultQueue.id.
			if (group.getId() != null && group.getDefaultQueue().getId() == null) {
				throw new QValidationException().addError("defaultQueue.id", QExceptionCode.E5004, "Default Queue ID");
			}
			if (CollectionUtils.isEmpty(group.getServices())) {
				throw new QValidationException().addError("services", QExceptionCode.E5015);
			}
		}
	}

	@Override
	public void saveServiceGroup(ServiceGroupDto dtoForSave, Integer operationProfileId) throws QException {
		// Checks run in order: the profile exists, then the id and ownership (only when updating), then the
		// full attribute checks. Nothing is written until all of them pass.
		new OperationProfileValidator().setBranchProfileDao(branchProfileDao).validateOperationProfileExists(
				operationProfileId);
		if (dtoForSave.getId() != null) {
			validateServiceGroupId(dtoForSave.getId());
			validateServiceGroupBelongsToOperationProfile(operationProfileId, dtoForSave.getId());
		}
		validateServiceGroupFully(dtoForSave, operationProfileId);

		// Wraps the single DTO in a one-element list so that the bulk path does the writing,
		// passing the operation profile id as the branch profile id used on create.
		saveServiceGroups(Arrays.asList(dtoForSave), operationProfileId);

	}

	@Override
	public void deleteServiceGroup(Integer operationProfileId, Integer serviceGroupId) throws QException {
		new OperationProfileValidator().setBranchProfileDao(branchProfileDao).validateOperationProfileExists(
				operationProfileId);
		validateServiceGroupId(serviceGroupId);
		validateServiceGroupBelongsToOperationProfile(operationProfileId, serviceGroupId);

		// The empty segmentation set means only the group is removed; validateServiceGroupId has
		// already confirmed that the group exists, so the bulk delete's lookup finds it.
		deleteServiceGroups(new HashSet<Integer>(Arrays.asList(serviceGroupId)), new HashSet<Integer>());
	}

	private void validateServiceGroupBelongsToOperationProfile(Integer profileId, Integer serviceGroupId)
			throws QException {
		// Callers run validateServiceGroupId first, so this lookup returns a group. For example, a
		// group stored under profile 3 checked against profileId 4 fails with E5016.
		ServiceGroupJpa serviceGroupJpa = serviceGroupDao.findById(serviceGroupId);
		if (!serviceGroupJpa.getBranchProfile().getId().equals(profileId)) {
			throw new QValidationException().addError("serviceGroup", QExceptionCode.E5016, serviceGroupId, profileId);
		}
	}

	private void validateServiceGroupId(Integer serviceGroupId) throws QException {
		if (serviceGroupId == null) {
			throw new QValidationException().addError("serviceGroup.id", QExceptionCode.E5004, "Service Group ID");
		}
		// A lookup that returns null and one that throws QException are treated alike: both end in
		// a QException with code E8090 carrying the id, unlike the null-id case, which is a
		// validation error.
		boolean found;
		try {
			found = serviceGroupDao.findById(serviceGroupId) != null;
		} catch (QException e) {
			found = false;
		}
		if (!found) {
			throw new QException(QExceptionCode.E8090, serviceGroupId.toString());
		}
	}

	protected void validateServiceGroupFully(ServiceGroupDto groupToValidate, Integer operationProfileId) throws QException {
		// General checks run first so that the later checks can dereference the default queue and
		// the services; the stored groups are loaded once and shared by the three cross-group
		// checks.
		validateGeneralServiceGroupAttributes(Arrays.asList(groupToValidate));
		List<ServiceGroupJpa> groupsFromDb = serviceGroupDao.getServiceGroupsForBranchProfile(operationProfileId);
		validateServicesNotAlreadyInUse(groupToValidate, groupsFromDb);
		validateDefaultQueueGeneralAttributes(groupToValidate.getDefaultQueue());
		validateDefaultQueueNameNotAlreadyInUse(groupToValidate, groupsFromDb);
		validateDefaultQueueTicketRangesDoNotClash(groupToValidate, groupsFromDb);
	}

	private void validateDefaultQueueGeneralAttributes(QueueDTO defaultQueue) throws QException {
		// StringUtils.length gives 0 for null, so the letter must be exactly one character; the
		// range needs both ends non-negative and start strictly below end, so start 5 with end 5
		// is rejected.
		if (StringUtils.length(defaultQueue.getQueueLetters()) != 1) {
			throw new QValidationException().addError("queue.letter", QExceptionCode.E5014, "Queue Letter");
		} else if (StringUtils.isBlank(defaultQueue.getName())) {
			throw new QValidationException().addError("queue.name", QExceptionCode.E5004, "Queue name");
		} else if (defaultQueue.getStart() < 0 || defaultQueue.getEnd() < 0 || defaultQueue.getStart() >= defaultQueue.getEnd()) {
			throw new QValidationException().addError("queue", QExceptionCode.E5017);
		}
	}

	private void validateDefaultQueueTicketRangesDoNotClash(ServiceGroupDto groupToValidate,
			List<ServiceGroupJpa> groupsFromDb) throws QException {
		// Only VIRTUAL groups are checked, and only against stored groups whose default queue has
		// the same letters, compared case-sensitively with equals.
		if (groupToValidate.getQueuingType().equals(QueuingType.VIRTUAL)) {
			// compare the ticket ranges of default queues having the same leading letters
			for (ServiceGroupJpa dbGroup : groupsFromDb) {
				QueueDTO queueToValidate = groupToValidate.getDefaultQueue();
				QueueJpa dbQueue = dbGroup.getDefaultQueue();
				if (groupToValidate.getId() != null && groupToValidate.getId().equals(dbGroup.getId())) {
					// don't compare queues from the same group if we are doing an update
					continue;
				}
				if (groupToValidate.getDefaultQueue().getQueueLetters().equals(dbGroup.getDefaultQueue().getQueueLetters())) {
					// Ranges count as inclusive at both ends. A new range of 1 to 99 against a
					// stored 50 to 150 gives endsBefore false (99 < 50) and startsAfter false (1 >
					// 150), so it clashes. So does 1 to 99 against 99 to 200, while 1 to 99
					// against 100 to 200 passes.
					boolean endsBefore = queueToValidate.getEnd() < dbQueue.getStart();
					boolean startsAfter = queueToValidate.getStart() > dbQueue.getEnd();

					if (!(endsBefore || startsAfter)) {
						throw new QValidationException().addError("queue.ticketRange", QExceptionCode.E5018, dbQueue.getName());
					}
				}
			}
		}
	}

	private void validateServicesNotAlreadyInUse(ServiceGroupDto groupToValidate, List<ServiceGroupJpa> groupsFromDb)
			throws QException {
		// check that the provided services to validate do not already exist in another service group
		if (CollectionUtils.isEmpty(groupToValidate.getServices())) {
			throw new QValidationException().addError("services", QExceptionCode.E5015);
		}
		for (ServiceDTO serviceToValidate : groupToValidate.getServices()) {
			for (ServiceGroupJpa dbGroup : groupsFromDb) {
				// For a new group the id is null, so equals is false for every stored group and
				// all of them are checked; for an update, the group's own stored services are
				// skipped.
				if (!dbGroup.getId().equals(groupToValidate.getId())) {
					// A probe ServiceJpa holding only the id is passed to contains, so whether it
					// matches depends on ServiceJpa's equals.
					ServiceJpa serviceToCompare = new ServiceJpa();
					serviceToCompare.setId(serviceToValidate.getId());
					if (dbGroup.getServices().contains(serviceToCompare)) {
						throw new QValidationException().addError("services", QExceptionCode.E5019, serviceToValidate.getId());
					}
				}
			}
		}
	}

	private void validateDefaultQueueNameNotAlreadyInUse(ServiceGroupDto groupToValidate, List<ServiceGroupJpa> groupsFromDb)
			throws QException {

		for (ServiceGroupJpa dbGroup : groupsFromDb) {
			// Names are compared after trimming and ignoring case, so " Main " clashes with a
			// stored "main" in another group.
			if (!dbGroup.getId().equals(groupToValidate.getId())
					&& StringUtils.trim(dbGroup.getDefaultQueue().getName()).equalsIgnoreCase(
							StringUtils.trim(groupToValidate.getDefaultQueue().getName()))) {
				throw new QValidationException().addError("queue.name", QExceptionCode.E5020, groupToValidate
						.getDefaultQueue().getName());
			}
		}
	}

	private void updateExistingServiceGroup(ServiceGroupJpa existingGroup, QueuingType queuingType,
			List<ServiceJpa> services, QueueDTO dto, List<SegmentationRuleJpa> segmentations) throws QException {

		// Every attribute except the branch profile is replaced, so any services or segmentations
		// left out of the DTO are dropped from the stored group.
		existingGroup.setQueuingType(queuingType);
		existingGroup.setServices(services);
		QueueJpa defaultQueue = queueTransformer.dtoToJpa(dto);
		existingGroup.setDefaultQueue(defaultQueue);
		existingGroup.setSegmentations(segmentations);
		serviceGroupDao.update(existingGroup);
	}

	private void createNewServiceGroup(BranchProfileJpa branchProfile, QueuingType queuingType, List<ServiceJpa> services,
			QueueJpa defaultQueue, List<SegmentationRuleJpa> segmentations) throws QException {

		ServiceGroupJpa newServiceGroup = new ServiceGroupJpa();
		newServiceGroup.setBranchProfile(branchProfile);
		newServiceGroup.setQueuingType(queuingType);
		newServiceGroup.setServices(services);
		newServiceGroup.setDefaultQueue(defaultQueue);
		newServiceGroup.setSegmentations(segmentations);
		serviceGroupDao.create(newServiceGroup);
	}

	/**
	 * Looks up each service by id in DTO order and stops at the first unknown one with E5021,
	 * before any group is written.
	 */
	private List<ServiceJpa> addServicesToGroup(ServiceGroupDto group) throws QException {
		List<ServiceJpa> services = new ArrayList<ServiceJpa>();
		for (ServiceDTO serviceDto : group.getServices()) {
			ServiceJpa service = serviceDao.findById(serviceDto.getId());
			if (service == null) {
				throw new QValidationException().addError("services", QExceptionCode.E5021, serviceDto.getId());
			}
			services.add(service);
		}
		return services;
	}

	public void setSegmentationDao(SegmentationRuleDao segmentationDao) {
		this.segmentationDao = segmentationDao;
	}

	public void setServiceGroupDao(ServiceGroupDao serviceGroupDao) {
		this.serviceGroupDao = serviceGroupDao;
	}

	public void setServiceDao(ServiceDao serviceDao) {
		this.serviceDao = serviceDao;
	}

	/**
	 * Part of the ServiceGroupManager interface; saveServiceGroup and deleteServiceGroup hand this
	 * same DAO to each OperationProfileValidator they create.
	 */
	@Override
	public void setBranchProfileDao(BranchProfileDao branchProfileDao) {
		this.branchProfileDao = branchProfileDao;
	}
}
