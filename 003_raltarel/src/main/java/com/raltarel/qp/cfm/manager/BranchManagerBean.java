/*
 * Manages branch configuration: it lists branches for the current user, creates and updates
 * branches together with their units, unit identifiers and key/value parameters, and deletes them.
 * Writes go through saveBranch. It calls updateExistingBranch or createNewBranch depending on
 * whether the DTO has an id, runs a second update when unit identifiers carry negative placeholder
 * ids, and then sends a stat event. Branch names and branch prefixes must be unique, and a clash
 * raises QException E2008 naming the field. Disabling a branch, moving it to another queue agent,
 * or deleting it sends an internal BRANCH_DELETE event, and saveBranch and deleteBranch also send
 * a BranchEvent to the central stat manager.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.BranchListBranch;
import com.raltarel.qp.api.connectors.dto.BranchParameter;
import com.raltarel.qp.api.connectors.dto.BranchPublishBranch;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.SimpleBranch;
import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.api.DtoToEntityUtil;
import com.raltarel.qp.cfm.api.EntityToDtoUtil;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.core.aaa.LdapGroupManager;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.aaa.DefaultApplicationModule;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterDao;
import com.raltarel.qp.core.domain.cfm.BranchParameterJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterValueJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileDao;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.stat.CentralAgentEventManagerBean;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;
import com.raltarel.qp.stat.event.BranchEvent;
import com.raltarel.qp.stat.event.BranchEventType;
import com.raltarel.qp.usermgmt.api.UserDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class BranchManagerBean implements BranchManager {

	private BranchDao branchDao;
	private BranchUnitDao branchUnitDao;
	private BranchProfileDao branchProfileDao;
	private ProfileUnitDao profileUnitDao;
	private EquipmentProfileDao equipmentProfileDao;
	private QueueAgentDao queueAgentDao;
	private BranchGroupDao branchGroupDao;
	private BranchParameterDao branchParameterDao;
	private BranchUnitIdentifierDao branchUnitIdentifierDao;
	private CentralAgentEventManagerBean centralAgentEventManagerBean;
	private WebSocketServer webSocketServer;
	private LdapGroupManager ldapManager;
	private UserManager userManager;
	private WorkProfileDao workProfileDao;

	private MessageSender messageSender;

	/**
	 * Converts entities to DTOs. It is built once per bean instance and shared by all calls.
	 */
	private EntityToDtoUtil dtoUtil = new EntityToDtoUtil();

	/**
	 * Converts DTOs to entities and merges unit parameters and identifiers into existing entity
	 * collections.
	 */
	private DtoToEntityUtil jpaUtil = new DtoToEntityUtil();

	private static final Logger log = LoggerFactory.getLogger(BranchManagerBean.class);

	@Override
	public List<BranchDTO> getAllBranches() throws QException {

		// Parameter definitions are loaded once here and passed to each DTO, so the definitions
		// are not queried again for every branch.
		List<BranchParameterJpa> branchParameters = branchDao.getAllBranchParameters();

		List<BranchDTO> result = new ArrayList<BranchDTO>();
		List<BranchJpa> branches = branchDao.getAllBranches();

		for (BranchJpa branch : branches) {
			// Runs one work profile query per branch, keyed by the id of that branch's profile.
			List<WorkProfileJpa> workProfiles = workProfileDao.getWorkProfilesForBranchProfile(branch.getBranchProfile()
					.getId());
			BranchDTO dto = dtoUtil.createBranchDtoForList(branch, branchParameters, workProfiles);
			result.add(dto);
		}
		return result;
	}

	@Override
	public List<TinyBranch> getBranches() throws QException {
		// A null search criterion is passed on to the DAO unchanged.
		return findBranches(null);
	}

	@Override
	public List<TinyBranch> findBranches(String searchCriteria) throws QException {

		// With no authenticated user the method returns an empty list instead of querying.
		String user = SecurityUtil.getCurrentUserName();
		if (user == null) {
			return Collections.emptyList();
		}

		boolean isLdapUser = SecurityUtil.isLdapUser();
		boolean isBranchAgnostic = isUserBranchAgnostic(user);

		List<TinyBranch> branches;
		// superadmin, LDAP users and branch-agnostic users get the unfiltered query, marked by a
		// null user. All other users are passed by name so the DAO limits the result to their
		// branches.
		if ("superadmin".equals(user) || isLdapUser || isBranchAgnostic) {
			branches = branchDao.getTinyBranches(null, searchCriteria);
		} else {
			// Check permissions
			branches = branchDao.getTinyBranches(user, searchCriteria);
		}
		return branches;
	}

	@Override
	public List<BranchDTO> getAllBranchesForCurrentUser() throws QException {
		List<BranchDTO> result = new ArrayList<BranchDTO>();
		List<BranchParameterJpa> branchParameters = branchDao.getAllBranchParameters();
		List<BranchJpa> branches = branchDao.getAllBranches();
		// superadmin sees every branch. Any other user sees a branch only if they hold CFM_BRANCH
		// permission on its id or were the last user to save it.
		if ("superadmin".equals(SecurityUtil.getCurrentUserName())) {
			for (BranchJpa branch : branches) {
				BranchDTO dto = dtoUtil.createBranchDto(branch, branchParameters);
				result.add(dto);
			}
		} else {
			// Check permissions
			for (BranchJpa branch : branches) {
				if (SecurityUtil.hasPermission(DefaultApplicationModule.CFM_BRANCH.name(), branch.getId())
						|| branch.getSaveUser().equals(SecurityUtil.getCurrentUserName())) {
					BranchDTO dto = dtoUtil.createBranchDto(branch, branchParameters);
					result.add(dto);
				}
			}
		}
		return result;
	}

	@Override
	public BranchDTO saveBranch(BranchDTO branch) throws QException {

		BranchJpa branchJpa = null;

		// The reference manager is built from the incoming DTO before anything is persisted, so it
		// still sees the original identifier ids, such as the -1 values set by
		// addDefaultUnitIdentifiers.
		UnitIdentifierReferenceManager referenceManager = new UnitIdentifierReferenceManager(branch);

		// Save first with no unit identifiers for negative ids
		if (referenceManager.isUnitParametersHasNegativeIdentifiers()) {
			if (log.isDebugEnabled()) {
				log.debug("Resetting negative identifiers before persisting branch");
			}

			referenceManager.resetNegativeUnitIdentifierIds(branch);
		}

		// The name is trimmed before the uniqueness checks, so " Main " and "Main" count as the
		// same name.
		branch.setName(branch.getName().trim());
		if (branch.getId() != null) {
			branchJpa = updateExistingBranch(branch);
		} else {
			branchJpa = createNewBranch(branch);
		}

		// For negative ids need to save first and update all references
		if (referenceManager.isUnitParametersHasNegativeIdentifiers()) {
			if (log.isDebugEnabled()) {
				log.debug("Replacing negative identifiers and updating branch");
			}
			referenceManager.replaceUnitParameterValues(branchJpa);
			branchJpa = branchDao.update(branchJpa);
		}

		// The stat message goes out before the DTO is rebuilt. Any QException it raises is logged
		// inside sendBranchStatMessage and never reaches the caller.
		sendBranchStatMessage(branchJpa, false);
		return dtoUtil.createBranchDto(branchJpa, branchDao.getAllBranchParameters());
	}

	private BranchJpa createNewBranch(BranchDTO branchToSave) throws QException {
		// A duplicate name is rejected with E2008 and the field name "name".
		if (branchDao.getBranchByName(branchToSave.getName()) != null) {
			String[] parameters = { "name" };
			throw new QException(QExceptionCode.E2008, parameters);
		}

		BranchJpa branchJpa = createPopulatedBranch(branchToSave);
		branchJpa.setSaveUser(SecurityUtil.getCurrentUserName());
		branchJpa.setProfileChanged(false);

		if (branchJpa.getBranchPrefix() == null) {
			// A default prefix is the first three characters of the name in upper case, for
			// example "Downtown" gives "DOW". The name must therefore be at least three characters
			// long.
			String prefix = branchJpa.getName().substring(0, 3).toUpperCase();
			// This returns the first candidate, starting from the derived one, that no existing
			// branch uses.
			prefix = validateBranchPrefix(prefix, 0);
			branchJpa.setBranchPrefix(prefix);

		}
		// createOrUpdate checks the prefix again and then creates the entity, because its id is
		// still null.
		branchJpa = createOrUpdate(branchJpa);

		return branchJpa;

	}

	/**
	 * Replaces trailing characters of the prefix with repeated letters until the DAO finds no
	 * branch using it. Level i replaces the last i+1 characters. Trace for a taken "DOW" at i=0:
	 * it tries DOA, DOB, up to DOY. When c reaches 'Z' it recurses with i=1 on the current
	 * candidate and tries DAA, DBB, up to DYY, and a further level tries AAA, BBB. The letter Z is
	 * never used as a fill letter.
	 */
	protected String validateBranchPrefix(String prefix, int i) throws QException {
		char c = 'A';
		while (branchDao.findByBranchPrefix(prefix) != null) {
			if (c == 'Z') {
				// The recursive call returns only a prefix that is free. After c++ the outer loop
				// checks that free prefix again and exits.
				prefix = validateBranchPrefix(prefix, i + 1);
			} else {
				prefix = prefix.substring(0, 2 - i) + getNextPrefixString(i + 1, c);

			}
			c++;
		}
		return prefix;
	}

	/**
	 * Returns c repeated i times, for example (2, 'B') gives "BB". An i of zero or less gives an
	 * empty string.
	 */
	protected String getNextPrefixString(int i, char c) {
		StringBuilder sb = new StringBuilder();

		for (int j = 0; j < i; j++) {
			sb.append(c);
		}
		return sb.toString();
	}

	private void sendEventBranchDeleteIfNeeded(BranchDTO branchToSave, BranchJpa branch) throws QException {
		// The event is sent when the DTO disables the branch or names a different queue agent than
		// the one stored. The caller must run this before the stored agent is overwritten,
		// otherwise the comparison and the event's qAgentId would use the new agent.
		if (!branchToSave.isEnabled() || !branch.getQueueAgent().getId().equals(branchToSave.getQueueEngineId())) {
			sendEventBranchDelete(branch);
		}
	}

	protected void sendEventBranchDelete(BranchJpa branch) throws QException {
		// The event carries the branch id and the id of the queue agent the branch currently has.
		// It goes to the internal destination.
		QPEvent eventBranchDelete = new QPEvent("BRANCH_DELETE", EventType.CFM_CONFIG);
		eventBranchDelete.setParameter("branchId", branch.getId());
		eventBranchDelete.setParameter("qAgentId", branch.getQueueAgent().getId());
		messageSender.sendObjectMessage(MessageDestination.INTERNAL, eventBranchDelete);
	}

	private BranchJpa updateExistingBranch(BranchDTO branchToSave) throws QException {
		// The branch is loaded first so the delete event and the name check compare against the
		// stored values.
		BranchJpa branchJpa = branchDao.getBranch(branchToSave.getId());
		sendEventBranchDeleteIfNeeded(branchToSave, branchJpa);

		// The duplicate-name check runs only when the name changes, so a branch does not clash
		// with itself.
		if (!branchJpa.getName().equals(branchToSave.getName())
				&& branchDao.getBranchByName(branchToSave.getName()) != null) {
			String[] parameters = { "name" };
			throw new QException(QExceptionCode.E2008, parameters);
		}

		branchJpa.setName(branchToSave.getName());
		branchJpa.setDescription(branchToSave.getDescription());
		branchJpa.setEnabled(branchToSave.isEnabled());
		branchJpa.setTimeZone(branchToSave.getTimeZone());
		branchJpa.setMobileEnabled(branchToSave.isMobileEnabled());
		branchJpa.setOpeningHour(branchToSave.getOpeningHour());
		branchJpa.setClosingHour(branchToSave.getClosingHour());
		branchJpa.setSavedDate(Calendar.getInstance());
		branchJpa.setSaveUser(SecurityUtil.getCurrentUserName());
		// Parameters are merged by key. Parameters missing from the DTO keep their stored values
		// and are not removed.
		setBranchParameters(branchToSave, branchJpa);
		branchJpa.setBranchProfile((BranchProfileJpa) branchProfileDao.findById(branchToSave.getBranchProfileId()));
		branchJpa.setEquipmentProfile((EquipmentProfileJpa) equipmentProfileDao.findById(branchToSave
				.getEquipmentProfileId()));
		branchJpa.setQueueAgent((QueueAgentJpa) queueAgentDao.findById(branchToSave.getQueueEngineId()));
		// The branch has an id here, so units are merged by id: matching units are updated, units
		// without an id are added, and stored units left out of the DTO are removed.
		mergeBranchUnits(branchToSave.getBranchUnits(), branchJpa);

		// The prefix is checked after the other fields are copied. If another branch already uses
		// the prefix under a different name, E2008 is raised with "branchprefix". A match on the
		// branch's own new name passes.
		BranchJpa branchWithId = branchDao.findByBranchPrefix(branchToSave.getBranchPrefix());
		if (branchWithId != null && !branchWithId.getName().equals(branchToSave.getName())) {
			String[] parameters = { "branchprefix" };
			throw new QException(QExceptionCode.E2008, parameters);
		}
		branchJpa.setBranchPrefix(branchToSave.getBranchPrefix());

		// Both the update and create paths clear profileChanged on every save.
		branchJpa.setProfileChanged(false);
		BranchJpa updatedBranch = branchDao.update(branchJpa);

		return updatedBranch;

	}

	protected void setBranchParameters(BranchDTO branchToSave, BranchJpa branchJpa) throws QException {
		for (BranchParameterDTO parameterDto : branchToSave.getBranchParameters()) {
			setBranchParameter(branchJpa, parameterDto.getKey(), parameterDto.getValue());
		}
	}

	/**
	 * Finds the assigned value whose definition key matches and overwrites it. If there is none,
	 * it appends a new value linked to the definition that findBranchParameter returns for the
	 * key. Only the first match is updated.
	 */
	private void setBranchParameter(BranchJpa branchJpa, String key, String value) throws QException {
		Boolean found = false;
		for (BranchParameterValueJpa assignedParameter : branchJpa.getBranchParameters()) {
			if (assignedParameter.getBranchParameter().getParameterKey().equals(key)) {
				assignedParameter.setValue(value);
				found = true;
				break;
			}
		}
		if (!found) {
			BranchParameterValueJpa newAssignedParameter = new BranchParameterValueJpa();
			newAssignedParameter.setBranch(branchJpa);
			newAssignedParameter.setBranchParameter(branchDao.findBranchParameter(key));
			newAssignedParameter.setValue(value);
			branchJpa.getBranchParameters().add(newAssignedParameter);
		}
	}

	protected BranchJpa createPopulatedBranch(BranchDTO branch) throws QException {
		// Profiles and the queue agent are looked up by the DTO ids before the entity is built, so
		// createBranch receives entities instead of ids.
		BranchProfileJpa branchProfile = (BranchProfileJpa) branchProfileDao.findById(branch.getBranchProfileId());
		EquipmentProfileJpa equipmentProfile = (EquipmentProfileJpa) equipmentProfileDao.findById(branch
				.getEquipmentProfileId());
		QueueAgentJpa queueAgent = (QueueAgentJpa) queueAgentDao.findById(branch.getQueueEngineId());

		BranchJpa branchJpa = jpaUtil.createBranch(branch, branchProfile, equipmentProfile, queueAgent);
		// The new entity has no id yet, so every DTO unit becomes a new unit.
		mergeBranchUnits(branch.getBranchUnits(), branchJpa);

		// Unlike setBranchParameter there is no lookup for an existing value here, because a new
		// entity starts with no assigned parameters. Each DTO entry adds one value.
		for (BranchParameterDTO parameterDto : branch.getBranchParameters()) {
			BranchParameterValueJpa newAssignedParameter = new BranchParameterValueJpa();
			newAssignedParameter.setBranch(branchJpa);
			newAssignedParameter.setBranchParameter(branchDao.findBranchParameter(parameterDto.getKey()));
			newAssignedParameter.setValue(parameterDto.getValue());
			branchJpa.getBranchParameters().add(newAssignedParameter);
		}

		return branchJpa;
	}

	/**
	 * Reconciles the entity's unit collection with the DTO list, and the branch id decides which
	 * mode is used. A new branch gets a fresh list built from every DTO. For an existing branch,
	 * with stored units 5 and 7 and DTOs {5, no id}, unit 5 is updated, a new unit is appended and
	 * unit 7 is removed.
	 */
	private void mergeBranchUnits(List<BranchUnitDTO> branchUnits, BranchJpa branchJpa) throws QException {

		List<BranchUnitJpa> jpaList = new ArrayList<BranchUnitJpa>();
		if (branchJpa.getId() == null) {
			for (BranchUnitDTO dto : branchUnits) {
				BranchUnitJpa jpa = createBranchUnit(dto);
				jpaList.add(jpa);
			}
			branchJpa.setUnits(jpaList);
		} else {
			List<Integer> addedIds = new ArrayList<Integer>();
			for (BranchUnitDTO dto : branchUnits) {
				if (dto.getId() != null) {
					// A DTO id with no matching stored unit is skipped, so that DTO neither
					// updates nor creates anything.
					for (BranchUnitJpa branchUnitJpa : branchJpa.getUnits()) {
						if (branchUnitJpa.getId().equals(dto.getId())) {
							updateBranchUnit(dto, branchUnitJpa);
							addedIds.add(dto.getId());
							break;
						}
					}
				} else {
					BranchUnitJpa branchUnitJpa = createBranchUnit(dto);
					branchJpa.getUnits().add(branchUnitJpa);
					// The -1 entry only records the addition. New units have a null id, which the
					// removal loop below never removes.
					addedIds.add(-1);
				}
			}
			// Removal uses the iterator so the collection can be changed while it is being walked.
			// Only persisted units, meaning those with a non-null id, can be dropped.
			Iterator<BranchUnitJpa> i = branchJpa.getUnits().iterator();
			while (i.hasNext()) {
				BranchUnitJpa jpa = i.next();
				if (jpa.getId() != null && addedIds.contains(jpa.getId()) == false) {
					i.remove();
				}
			}
		}
	}

	private BranchUnitJpa createBranchUnit(BranchUnitDTO dto) throws QException {
		BranchUnitJpa branchUnitJpa = new BranchUnitJpa();
		// The unit is tied to its profile unit by the DTO's branch profile unit id.
		branchUnitJpa.setProfileUnit((ProfileUnitJpa) profileUnitDao.findById(dto.getBranchProfileUnitId()));
		branchUnitJpa.setDisabled(dto.getDisabled());
		branchUnitJpa.setNumberOfUnits(dto.getNumberOfUnits());
		branchUnitJpa.setParameters(jpaUtil.dtoParametersToJpa(dto.getParameters(), branchUnitJpa.getParameters()));
		// Identifiers are converted with the new unit passed in, so each identifier can refer to
		// its owning unit.
		branchUnitJpa.setIdentifiers(jpaUtil.dtoIdentifiersToJpa(dto.getUnitIdentifiers(), branchUnitJpa));

		return branchUnitJpa;
	}

	@Override
	public BranchUnitDTO updateBranchUnit(Integer branchId, BranchUnitDTO branchUnitDTO) throws QException {
		// getBranch raises E8001 for an unknown branch before the unit check runs.
		BranchDTO branch = getBranch(branchId);
		List<BranchUnitDTO> branchUnits = branch.getBranchUnits();

		boolean notFound = true;
		for (BranchUnitDTO branchUnit : branchUnits) {
			// The unit must belong to the branch. Otherwise a QValidationException E5033 is raised
			// with the unit id and the branch id.
			if (branchUnit.getId().equals(branchUnitDTO.getId())) {
				notFound = false;
				break;
			}
		}
		if (notFound) {
			throw new QValidationException().addError("branchUnit", QExceptionCode.E5033,
					new Object[] { branchUnitDTO.getId(), branchId });
		}
		// The entity is loaded separately by unit id and the DTO values are applied to it. The
		// caller's DTO is returned as given.
		updateBranchUnit(branchUnitDTO, (BranchUnitJpa) branchUnitDao.findById(branchUnitDTO.getId()));
		return branchUnitDTO;
	}

	private void updateBranchUnit(BranchUnitDTO dto, BranchUnitJpa branchUnitJpa) {
		branchUnitJpa.setDisabled(dto.getDisabled());
		branchUnitJpa.setNumberOfUnits(dto.getNumberOfUnits());
		// Parameters are merged into the unit's existing collection instead of replacing it.
		branchUnitJpa.setParameters(jpaUtil.dtoParametersToJpa(dto.getParameters(), branchUnitJpa.getParameters()));
		branchUnitJpa.setIdentifiers(jpaUtil.dtoIdentifiersToJpa(dto.getUnitIdentifiers(), branchUnitJpa));
		// This must follow the identifier merge: the merged collection and the DTO list are then
		// passed to removeDeleteItemsFromJpa.
		jpaUtil.removeDeleteItemsFromJpa(dto.getUnitIdentifiers(), branchUnitJpa.getIdentifiers());
	}

	/**
	 * The prefix check compares by name, so a branch keeping its own prefix passes. The id then
	 * decides between create and update.
	 */
	protected BranchJpa createOrUpdate(BranchJpa branch) throws QException {
		BranchJpa savedBranch = null;
		BranchJpa branchWithId = branchDao.findByBranchPrefix(branch.getBranchPrefix());

		if (branchWithId != null && !branchWithId.getName().equals(branch.getName())) {
			String[] parameters = { "branchprefix" };
			throw new QException(QExceptionCode.E2008, parameters);
		}
		if (branch.getId() == null) {
			savedBranch = branchDao.create(branch);
		} else {
			savedBranch = branchDao.update(branch);
		}
		return savedBranch;
	}

	@Override
	public BranchDTO getBranch(Integer branchId) throws QException {
		List<BranchParameterJpa> branchParameters = branchDao.getAllBranchParameters();
		// Makes sure the "label.reset.time" definition exists and is in the list, so the returned
		// DTO always offers it.
		createBranchResetParameter(branchParameters);

		BranchJpa branch = branchDao.getBranch(branchId);
		if (branch == null) {
			// An unknown id raises E8001 with the id as text.
			throw new QException(QExceptionCode.E8001, new String[] { branchId + "" });
		}
		return dtoUtil.createBranchDto(branch, branchParameters);
	}

	/**
	 * Builds a full BranchDTO from a SimpleBranch, filling defaults for any missing setting, and
	 * saves it through saveBranch. The result is reloaded from the DAO so it reflects the
	 * persisted state.
	 */
	@Override
	public SimpleBranch createBranch(SimpleBranch branch) throws QException {
		BranchDTO dto = new BranchDTO();
		dto.setEnabled(true);
		dto.setName(branch.getName());
		dto.setTimeZone(branch.getTimeZone());
		BranchProfileJpa branchProfileJpa = null;
		// The branch profile is chosen in this order: the explicit id, a profile found by
		// getBranchProfile using the SimpleBranch description, the profile with id 1, and finally
		// the first profile of all.
		if (branch.getBranchProfileId() != null) {
			branchProfileJpa = (BranchProfileJpa) branchProfileDao.findById(branch.getBranchProfileId());
		} else {
			branchProfileJpa = branchProfileDao.getBranchProfile(branch.getDescription());
			if (branchProfileJpa == null) {
				branchProfileJpa = (BranchProfileJpa) branchProfileDao.findById(1);
			}
			if (branchProfileJpa == null) {
				branchProfileJpa = branchProfileDao.getAll().get(0);
			}
		}
		dto.setBranchProfileId(branchProfileJpa.getId());
		EquipmentProfileJpa equipmentProfileJpa = null;
		if (branch.getEquipmentProfileId() != null) {
			equipmentProfileJpa = (EquipmentProfileJpa) equipmentProfileDao.findById(branch.getEquipmentProfileId());
		} else {
			// Without an explicit equipment profile, the first one of the chosen branch profile is
			// used.
			equipmentProfileJpa = branchProfileJpa.getEquipmentProfiles().get(0);
		}
		dto.setEquipmentProfileId(equipmentProfileJpa.getId());

		QueueAgentJpa agentJpa = null;
		if (branch.getAgentId() != null) {
			agentJpa = (QueueAgentJpa) queueAgentDao.findById(branch.getAgentId());
		} else {
			// Without an explicit agent, the queue agent with id "central" is used.
			agentJpa = (QueueAgentJpa) queueAgentDao.findById("central");
		}
		dto.setQueueEngineId(agentJpa.getId());
		if (branch.getBranchPrefix() != null && !branch.getBranchPrefix().equals("")) {
			dto.setBranchPrefix(branch.getBranchPrefix());
		} else {
			// The fallback prefix is not made unique here. saveBranch derives a prefix only when
			// it is null, so a taken prefix fails later in createOrUpdate with E2008.
			dto.setBranchPrefix(branch.getName().toUpperCase().substring(0, 3));
		}

		// The raw SimpleBranch ids are passed, possibly null, not the profiles resolved above.
		// getBranchUnits applies its own fallbacks.
		List<BranchUnitDTO> defaultUnits = getBranchUnits(null, branch.getBranchProfileId(),
				branch.getEquipmentProfileId());
		filterUnitParametersWritableOnBranchLevel(defaultUnits);
		dto.setBranchUnits(defaultUnits);

		// This sets identifier ids to -1, so saveBranch takes its negative-identifier path.
		addDefaultUnitIdentifiers(dto);

		dto = saveBranch(dto);
		return new SimpleBranch(branchDao.getBranch(dto.getId()));
	}

	/**
	 * Keeps only the unit parameters whose write level contains "branch". Parameters with a null
	 * write level are removed too. Units that are null or have no parameters are skipped.
	 */
	private void filterUnitParametersWritableOnBranchLevel(List<BranchUnitDTO> units) {
		for (BranchUnitDTO unit : units) {
			if (unit == null || unit.getParameters() == null || unit.getParameters().isEmpty()) {
				continue;
			}
			Iterator<UnitParamDTO> parameterIterator = unit.getParameters().iterator();
			while (parameterIterator.hasNext()) {
				UnitParamDTO parameter = parameterIterator.next();
				if (parameter.getWriteLevel() == null || !parameter.getWriteLevel().contains("branch")) {
					parameterIterator.remove();
				}
			}

		}
	}

	/**
	 * Gives every unit numberOfUnits identifiers, and at least one when the count is null or below
	 * two. Logic ids run per unit type across the whole branch. Example: a unit "Counter" with 3
	 * units, first of its type, gets logic ids 1, 2, 3 named "Counter", "Counter 1", "Counter 2".
	 * A later unit of the same type continues at 4.
	 */
	private void addDefaultUnitIdentifiers(BranchDTO branch) {

		Map<UnitType, Integer> typeLogicIdSequence = new HashMap<>();
		for (BranchUnitDTO unitDTO : branch.getBranchUnits()) {
			List<UnitIdentifierDTO> identifierList = new ArrayList<UnitIdentifierDTO>();
			Integer noOfUnits = unitDTO.getNumberOfUnits();
			UnitIdentifierDTO firstIdentifier = new UnitIdentifierDTO();
			// The -1 id marks the identifier as unsaved so saveBranch replaces it after
			// persisting.
			firstIdentifier.setId(-1);
			firstIdentifier.setLogicId(getNextLogicId(unitDTO.getType(), typeLogicIdSequence));
			firstIdentifier.setName(unitDTO.getName());
			identifierList.add(firstIdentifier);
			if (noOfUnits != null && noOfUnits > 1) {
				for (int i = 1; i < noOfUnits; i++) {
					UnitIdentifierDTO identifier = new UnitIdentifierDTO();
					identifier.setId(-1);
					identifier.setLogicId(getNextLogicId(unitDTO.getType(), typeLogicIdSequence));
					identifier.setName(unitDTO.getName() + " " + i);
					identifierList.add(identifier);
				}
			}
			unitDTO.setUnitIdentifiers(identifierList);
		}

	}

	/**
	 * The map holds the last logic id issued per type. The first request for a type returns 1, and
	 * each later one returns one more.
	 */
	private Integer getNextLogicId(UnitType type, Map<UnitType, Integer> typeLogicIdSequence) {
		int maxId = 0;
		if (typeLogicIdSequence.containsKey(type)) {
			maxId = typeLogicIdSequence.get(type);
		}
		typeLogicIdSequence.put(type, ++maxId);
		return maxId;
	}

	@Override
	public SimpleBranch getSimpleBranch(Integer branchId) throws QException {
		return new SimpleBranch(branchDao.getBranch(branchId));
	}

	@Override
	public SimpleBranch updateBranch(SimpleBranch branch) throws QException {
		BranchJpa branchJpa = branchDao.getBranch(branch.getId());
		// The equipment profile is fetched only when its id changes. BranchJpa.update then applies
		// the rest of the SimpleBranch. This path sends no stat message.
		if (!branchJpa.getEquipmentProfile().getId().equals(branch.getEquipmentProfileId())) {
			EquipmentProfileJpa equipmentProfileJpa = (EquipmentProfileJpa) equipmentProfileDao.findById(branch
					.getEquipmentProfileId());
			branchJpa.setEquipmentProfile(equipmentProfileJpa);
		}
		branchJpa.update(branch);
		String user = SecurityUtil.getCurrentUserName();
		branchJpa.setSaveUser(user);
		BranchJpa savedBranch = branchDao.update(branchJpa);
		return new SimpleBranch(savedBranch);
	}

	/**
	 * Creates and persists the "label.reset.time" definition if the list lacks it, then appends it
	 * to the caller's list. The pattern accepts times such as "7:30", "07:30" and "23:59" and
	 * rejects "24:00". The definition gets view index 9.
	 */
	private void createBranchResetParameter(List<BranchParameterJpa> branchParameters) throws QException {
		if (branchParameters != null) {
			for (BranchParameterJpa branchParameterJpa : branchParameters) {
				if (branchParameterJpa.getParameterKey().equals("label.reset.time")) {
					return;
				}
			}
		}
		BranchParameterJpa branchParameter = new BranchParameterJpa();
		branchParameter.setParameterKey("label.reset.time");
		branchParameter.setValidationPattern("^([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$");
		branchParameter.setViewIndex(9);
		branchParameter = branchParameterDao.update(branchParameter);
		branchParameters.add(branchParameter);
	}

	@Override
	public Boolean isMobileEnabled(Integer branchId) throws QException {
		return branchDao.isMobileEnabled(branchId);
	}

	@Override
	public List<BranchParameterDTO> getBranchParameters() throws QException {
		// Returns definitions only: key, view index and validation pattern, without any branch
		// values.
		List<BranchParameterDTO> branchParameterDtos = new ArrayList<BranchParameterDTO>();
		for (BranchParameterJpa branchParameter : branchDao.getAllBranchParameters()) {
			BranchParameterDTO branchParameterDto = new BranchParameterDTO();
			branchParameterDto.setKey(branchParameter.getParameterKey());
			branchParameterDto.setViewIndex(branchParameter.getViewIndex());
			branchParameterDto.setValidationPattern(branchParameter.getValidationPattern());

			branchParameterDtos.add(branchParameterDto);
		}
		return branchParameterDtos;
	}

	@Override
	public List<BranchDTO> searchBranches(String searchString) throws QException {
		return dtoUtil.createBranchDto(branchDao.findByFreeText(searchString));
	}

	@Override
	public void deleteBranch(Integer branchId) throws QException {
		if (branchId == null) {
			throw new IllegalArgumentException("No branch id provided, can not delete");
		}

		// The entity is loaded before the checks so branch groups and events can refer to it.
		BranchJpa branchToDelete = (BranchJpa) branchDao.findById(branchId);

		// A branch assigned to any user cannot be deleted and raises E5003 with "users".
		// deleteBranchAndRemoveFromAssignedUsers clears these assignments first.
		if (this.userManager.isAssignedToUser(branchId)) {
			String[] parameters = new String[] { "users" };
			throw new QException(QExceptionCode.E5003, parameters);
		}

		// The branch is detached from every group that contains it before the delete.
		for (BranchGroupJpa branchGroup : branchGroupDao.getAll()) {
			if (branchGroup.getBranches().contains(branchToDelete)) {
				branchGroup.getBranches().remove(branchToDelete);
			}
		}

		// Both messages are sent before the entity is deleted, so they can still read its name,
		// parameters and queue agent.
		sendBranchStatMessage(branchToDelete, true);
		sendEventBranchDelete(branchToDelete);
		branchDao.delete(branchToDelete);
		// The LDAP group mapping is removed last, using the id only.
		ldapManager.deleteBranchLdapGroupMapping(branchId);
	}

	@Override
	public void deleteAllBranches() throws QException {
		// Stops at the first branch that raises, for example one still assigned to a user.
		// Branches already handled are not restored by this method.
		List<BranchJpa> allBranches = branchDao.getAllBranches();
		for (BranchJpa branch : allBranches) {
			deleteBranch(branch.getId());
		}
	}

	@Override
	public List<BranchParameter> getBranchParameters(Integer branchId) throws QException {
		BranchJpa branch = branchDao.getBranch(branchId);
		return getBranchParameterList(branch.getBranchParameters());
	}

	@Override
	public void updateBranchParameter(Integer branchId, BranchParameter parameter) throws QException {
		// Sets or adds the value by key, then writes the branch.
		BranchJpa branch = branchDao.getBranch(branchId);
		setBranchParameter(branch, parameter.getKey(), parameter.getValue());
		branchDao.update(branch);
	}

	/**
	 * Turns assigned values into key/value pairs. A null or empty set gives an empty list.
	 */
	private List<BranchParameter> getBranchParameterList(Set<BranchParameterValueJpa> parameters) {
		List<BranchParameter> simpleParameterList = new ArrayList<BranchParameter>();
		if (parameters != null && !parameters.isEmpty()) {
			for (BranchParameterValueJpa parameter : parameters) {
				BranchParameter simpleParameter = new BranchParameter();
				simpleParameter.setValue(parameter.getValue());
				simpleParameter.setKey(parameter.getBranchParameter().getParameterKey());
				simpleParameterList.add(simpleParameter);
			}
		}
		return simpleParameterList;
	}

	@Override
	public void deleteBranchAndRemoveFromAssignedUsers(Integer branchId) throws QException {
		// Every user assignment is removed first so deleteBranch's assignment check passes.
		for (Integer userId : userManager.getAssignedUsers(branchId)) {
			userManager.removeBranchFromUser(userId, branchId);
		}
		deleteBranch(branchId);
	}

	@Override
	public List<BranchDTO> findBranchesByBranchProfile(Integer branchProfileId) throws QException {
		// Each entity is converted with the single-argument createBranchDto, which takes no
		// parameter definitions or work profiles.
		List<BranchJpa> jpas = branchDao.findBranchesBranchProfile(branchProfileId);
		List<BranchDTO> dtos = new ArrayList<BranchDTO>();
		for (BranchJpa jpa : jpas) {
			BranchDTO dto = dtoUtil.createBranchDto(jpa);
			dtos.add(dto);
		}
		return dtos;
	}

	@Override
	public List<BranchUnitDTO> getBranchUnits(Integer branchId, Integer branchProfileId, Integer equipmentProfileId)
			throws QException {
		// Resolves a template equipment profile. The explicit id is tried first. Without it, the
		// first equipment profile of the given branch profile is used, or of the first branch
		// profile if the id is null or unknown. If no branch profile exists at all, E1020 is
		// raised.
		EquipmentProfileJpa equipmentProfileJpa = null;
		if (equipmentProfileId != null) {
			equipmentProfileJpa = (EquipmentProfileJpa) equipmentProfileDao.findById(equipmentProfileId);
		}
		if (equipmentProfileJpa == null) {
			if (branchProfileId == null) {
				List<BranchProfileJpa> allBranchProfiles = branchProfileDao.getAll();
				if (allBranchProfiles.size() == 0) {
					log.error("No branch profiles defined");
					throw new QException(QExceptionCode.E1020, new String[] { "branchProfileList" });
				}
				equipmentProfileJpa = branchProfileDao.getAll().get(0).getEquipmentProfiles().get(0);
			} else {
				BranchProfileJpa branchProfileJpa = (BranchProfileJpa) branchProfileDao.findById(branchProfileId);
				if (branchProfileJpa == null) {
					equipmentProfileJpa = branchProfileDao.getAll().get(0).getEquipmentProfiles().get(0);
				} else {
					equipmentProfileJpa = branchProfileJpa.getEquipmentProfiles().get(0);
				}
			}
		}

		// An existing branch returns its own units when no equipment profile is requested or the
		// request matches its current one. Example: a branch on profile 4 asked for 4 returns its
		// stored units, while a request for 6 returns the template units of 6.
		if (branchId != null) {
			BranchDTO branch = getBranch(branchId);
			if (equipmentProfileId == null || branch.getEquipmentProfileId().equals(equipmentProfileId)) {
				return branch.getBranchUnits();
			}
		}

		return equipmentProfileUnitsToBranchUnitDtos(equipmentProfileJpa);
	}

	private List<BranchUnitDTO> equipmentProfileUnitsToBranchUnitDtos(EquipmentProfileJpa equipmentProfileJpa)
			throws QException {
		List<BranchUnitDTO> dtoList = new ArrayList<BranchUnitDTO>();
		// Each profile unit of the equipment profile becomes one branch unit DTO.
		for (ProfileUnitJpa profileUnit : equipmentProfileJpa.getUnits()) {
			dtoList.add(jpaUtil.createBranchUnitDtoFromProfileUnit(profileUnit));
		}
		return dtoList;
	}

	@Override
	public String getBranchName(Integer branchId) throws QException {
		return branchDao.getBranchName(branchId);
	}

	@Override
	public void sendBranchStatMessage(BranchJpa branch, Boolean delete) {
		// A single space is used as the placeholder for missing description and address values.
		String emptyStringValue = " ";
		try {
			BranchEvent branchEvent = new BranchEvent();

			if (delete) {
				branchEvent.setType(BranchEventType.DELETE);
			} else {
				branchEvent.setType(BranchEventType.UPDATE);
			}
			branchEvent.setId(branch.getId());
			branchEvent.setName(branch.getName());
			branchEvent.setDescription(branch.getDescription() != null ? branch.getDescription() : emptyStringValue);
			branchEvent.setTimeZone(branch.getTimeZone());
			Set<BranchParameterValueJpa> parameters = branch.getBranchParameters();

			// Missing coordinates become 0.0. A non-numeric value throws NumberFormatException,
			// which this catch block does not handle.
			String strLongitude = getBranchParameterValue(parameters, "label.longitude");
			if (strLongitude != null) {
				branchEvent.setLongitude(Double.parseDouble(strLongitude));
			} else {
				branchEvent.setLongitude(0.0);
			}

			String strLatitude = getBranchParameterValue(parameters, "label.latitude");
			if (strLatitude != null) {
				branchEvent.setLatitude(Double.parseDouble(strLatitude));
			} else {
				branchEvent.setLatitude(0.0);
			}

			branchEvent.setAddressLine1(getBranchParameterValueOrDefaultIfNull(
					emptyStringValue, parameters, "label.address1"));
			branchEvent.setAddressLine2(getBranchParameterValueOrDefaultIfNull(
					emptyStringValue, parameters, "label.address2"));
			branchEvent.setAddressLine3(getBranchParameterValueOrDefaultIfNull(
					emptyStringValue, parameters, "label.address3"));
			branchEvent.setAddressLine4(getBranchParameterValueOrDefaultIfNull(
					emptyStringValue, parameters, "label.city"));
			branchEvent.setAddressLine5(getBranchParameterValueOrDefaultIfNull(
					emptyStringValue, parameters, "label.country"));
			branchEvent.setAddressPostCode(getBranchParameterValueOrDefaultIfNull(
					emptyStringValue, parameters, "label.postcode"));

			QueueAgentJpa agent = branch.getQueueAgent();
			branchEvent.setAgentId(agent.getId());
			// The agent host is the remote IP address the WebSocket server holds for the agent id.
			branchEvent.setAgentHost(webSocketServer.getRemoteIPAddress(agent.getId()));
			branchEvent.setAgentName(agent.getName());
			branchEvent.setAgentJiqlVersion(agent.getJiqlVersion());
			branchEvent.setAgentDaemonVersion(agent.getDaemonVersion());
			// Profile name and origin id are set only when the agent has a current profile.
			if (agent.getCurrentProfile() != null) {
				branchEvent.setAgentProfileName(agent.getCurrentProfile().getName());
				branchEvent.setAgentProfileOriginId(agent.getCurrentProfile().getId());
			}
			centralAgentEventManagerBean.sendBranchEventIfStatIsEnabled(branchEvent);
		} catch (QException e) {
			log.error("Failed to send stat message for branch: " + branch.getName());
		}
	}

	/**
	 * A null value and a missing key both give the default.
	 */
	private String getBranchParameterValueOrDefaultIfNull(String defaultValue,
			Set<BranchParameterValueJpa> branchParameters, String key) {
		String value = getBranchParameterValue(branchParameters, key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Returns the first value whose definition key matches, or null when there is none.
	 */
	private static String getBranchParameterValue(Set<BranchParameterValueJpa> branchParameters, String key) {
		for (BranchParameterValueJpa branchParameter : branchParameters) {
			if (branchParameter.getBranchParameter().getParameterKey().equals(key)) {
				return branchParameter.getValue();
			}
		}
		return null;
	}

	/**
	 * An unknown user, or any QException while looking up the user, counts as not branch-agnostic.
	 */
	private Boolean isUserBranchAgnostic(String username)  {
		try {

			UserDTO systemUser = userManager.getUser(username);
			if (systemUser == null) {
				return false;
			}
			return userManager.isUserBranchAgnostic(username);
		} catch (QException e) {
			// Logged at debug level only, and then false is returned.
			log.debug("Could not determine if user : " + username + " is branch agnostic");
		}
		return false;
	}

	@Override
	public List<BranchListBranch> findBranchListBranchesByBranchProfile(Integer branchProfileId) throws QException {
		// The profile id is passed to the DAO as given.
		return branchDao.findBranchListBranches(branchProfileId);
	}

	@Override
	public List<BranchListBranch> findBranchListBranches() throws QException {
		// The same DAO query as the profile variant, called with a null profile id.
		return branchDao.findBranchListBranches(null);
	}

	/**
	 * Marks each branch with whether any work profile refers to its branch profile. All work
	 * profiles are loaded once.
	 */
	@Override
	public List<BranchPublishBranch> findBranchPublishBranches() throws QException {
		List<BranchPublishBranch> result = branchDao.findBranchPublishBranches();
		List<WorkProfileJpa> workProfiles = workProfileDao.getAll();
		Map<Integer, Boolean> branchProfileWorkProfileMap = new HashMap<Integer, Boolean>();
		for (BranchPublishBranch branch : result) {
			Integer branchProfileId = branch.getBranchProfileId();
			// Results are cached per branch profile id, so the work profile list is scanned once
			// per distinct profile, not once per branch.
			if (branchProfileWorkProfileMap.containsKey(branchProfileId)) {
				branch.setWorkProfile(branchProfileWorkProfileMap.get(branchProfileId));
			} else {
				Boolean found = false;
				for (WorkProfileJpa workProfileJpa : workProfiles) {
					if (workProfileJpa.getBranchProfile().getId().equals(branchProfileId)) {
						found = true;
						break;
					}
				}
				branch.setWorkProfile(found);
				branchProfileWorkProfileMap.put(branch.getBranchProfileId(), found);
			}

		}
		// Conversion runs as a second pass, after every work profile flag has been set.
		for (BranchPublishBranch branch : result) {
			dtoUtil.convertBranchPublishBranch(branch);
		}
		return result;
	}

	@Override
	public BranchDTO getBranchByName(String name) throws QException {
		List<BranchParameterJpa> branchParameters = branchDao.getAllBranchParameters();
		// Like getBranch, this makes sure the reset-time definition exists first. An unknown name
		// raises E8084, and the DTO is built in list form with the branch profile's work profiles.
		createBranchResetParameter(branchParameters);

		BranchJpa branch = branchDao.getBranchByName(name);
		if (branch == null) {
			throw new QException(QExceptionCode.E8084, new String[] { name + "" });
		}
		List<WorkProfileJpa> workProfiles = workProfileDao.getWorkProfilesForBranchProfile(branch.getBranchProfile()
				.getId());
		return dtoUtil.createBranchDtoForList(branch, branchParameters, workProfiles);
	}

	@EJB
	public void setMessageSender(MessageSender messageSender) {
		this.messageSender = messageSender;
	}

	@EJB
	public void setBranchDao(BranchDao branchDao) {
		this.branchDao = branchDao;
	}

	@EJB
	public void setBranchProfileDao(BranchProfileDao branchProfileDao) {
		this.branchProfileDao = branchProfileDao;
	}

	@EJB
	public void setEquipmentProfileDao(EquipmentProfileDao equipmentProfileDao) {
		this.equipmentProfileDao = equipmentProfileDao;
	}

	@EJB
	public void setQueueAgentDao(QueueAgentDao queueAgentDao) {
		this.queueAgentDao = queueAgentDao;
	}

	@EJB
	public void setProfileUnitDao(ProfileUnitDao profileUnitDao) {
		this.profileUnitDao = profileUnitDao;
	}

	@EJB
	public void setBranchGroupDao(BranchGroupDao branchGroupDao) {
		this.branchGroupDao = branchGroupDao;
	}

	@EJB
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	@EJB
	public void setWorkProfileDao(WorkProfileDao workProfileDao) {
		this.workProfileDao = workProfileDao;
	}

	@EJB
	public void setBranchParameterDao(BranchParameterDao branchParameterDao) {
		this.branchParameterDao = branchParameterDao;
	}

	@EJB
	public void setLdapManager(LdapGroupManager ldapManager) {
		this.ldapManager = ldapManager;
	}

	@EJB
	public void setBranchUnitIdentifierDao(BranchUnitIdentifierDao branchUnitIdentifierDao) {
		this.branchUnitIdentifierDao = branchUnitIdentifierDao;
	}

	@EJB
	public void setBranchUnitDao(BranchUnitDao branchUnitDao) {
		this.branchUnitDao = branchUnitDao;
	}

	@EJB
	public void setCentralStatEventManagerBean(CentralAgentEventManagerBean centralAgentEventManagerBean) {
		this.centralAgentEventManagerBean = centralAgentEventManagerBean;
	}

	@EJB
	public void setWebSocketServer(WebSocketServer webSocketServer) {
		this.webSocketServer = webSocketServer;
	}

	@Override
	public Set<Integer> getBranches(String username) {
		// Copies the assigned ids into a set, dropping any duplicates.
		HashSet<Integer> branchIds = new HashSet<Integer>();
		for (Integer id : userManager.getAssignedBranches(username)) {
			branchIds.add(id);
		}
		return branchIds;
	}

	@Override
	public List<UnitIdentifierDTO> getBranchUnitIdentifiers(Integer branchId, Integer equipmentProfileId,
			UnitType unitType) throws QException {
		// The DAO filters identifiers by branch, equipment profile and unit type, and the result
		// is converted to DTOs.
		List<BranchUnitIdentifierJpa> identifiers = branchUnitIdentifierDao.getIdentifiersByBranchEquipmentProfileAndType(
				branchId, equipmentProfileId, unitType);
		return dtoUtil.getUnitIdentifiers(identifiers);
	}
}
