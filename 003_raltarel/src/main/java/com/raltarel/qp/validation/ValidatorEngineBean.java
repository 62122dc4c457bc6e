/*
 * Builds and tears down bulk test configuration in the central database: queue agents, branch
 * profiles, branches and branch groups, users, customers, service groups, work profiles, units,
 * roles and published branch configurations. Most creation methods find their inputs by name:
 * createBranchProfile also makes a branch group of the same name, and the branch and user methods
 * later look that group and profile up again. The branch methods need an equipment profile to
 * already exist for the branch profile, and the user methods need the branch. Raw user inserts
 * draw ids from the static currentUserId counter, which is first raised past MAX(id) of the users
 * table; updateUserCount then writes it into id_gen. Calls that need their own transaction go
 * through the injected engine reference rather than this. The remove methods delete the same kinds
 * of data, keeping default branch groups and the central queue agent.
 */
package com.raltarel.qp.validation;

import com.raltarel.q.administration.api.UnitTemplateManager;
import com.raltarel.q.administration.api.domain.UnitTemplateDTO;
import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.q.core.config.api.dto.MarkTypeDto;
import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.domain.DeliveredServiceDto;
import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.OperationProfileDto;
import com.raltarel.qp.api.domain.OutcomeDto;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.api.domain.SegmentationDto;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.api.domain.UnitParamOptionDTO;
import com.raltarel.qp.api.domain.UnitTypeManager;
import com.raltarel.qp.api.domain.WorkProfileDto;
import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.cfm.api.BranchGroupManager;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.cfm.api.dto.BranchGroupDTO;
import com.raltarel.qp.cfm.manager.BranchProfileManager;
import com.raltarel.qp.cfm.manager.EquipmentProfileManager;
import com.raltarel.qp.cfm.manager.MarkManager;
import com.raltarel.qp.cfm.manager.OutcomeManager;
import com.raltarel.qp.cfm.manager.QueuingProfileDto;
import com.raltarel.qp.cfm.manager.QueuingProfileManager;
import com.raltarel.qp.cfm.manager.ServiceManager;
import com.raltarel.qp.cfm.manager.publish.PublishConfigurationManager;
import com.raltarel.qp.cfm.manager.queuing.QueuingProfileDataToDeleteDto;
import com.raltarel.qp.cfm.manager.queuing.ServiceGroupManager;
import com.raltarel.qp.cfm.manager.queuing.WorkProfileManager;
import com.raltarel.qp.cfm.manager.transform.QueueTransformer;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.RoleManager;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.core.domain.param.SystemParameterCacheManagerBean;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.domain.se.Surface;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.TicketLength;
import com.raltarel.qp.core.domain.units.UnitTemplateDao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.manager.MarkTypeManager;
import com.raltarel.qp.usermgmt.api.ApplicationModuleDTO;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.SystemApplicationDTO;
import com.raltarel.qp.usermgmt.api.UserBranchDTO;
import com.raltarel.qp.usermgmt.api.UserBranchGroupDTO;
import com.raltarel.qp.usermgmt.api.UserDTO;
import com.raltarel.qp.usermgmt.api.UserLanguageDTO;
import com.raltarel.qp.validation.config.ValidationConfigModule;
import com.raltarel.qp.validation.config.ValidationConfigRole;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being stateless and pooled, each instance has its own usernamePatternUpdated and logicIdMap,
 * while currentUserId is static and shared by all of them in the JVM.
 */
@Stateless
@Local(ValidatorEngine.class)
public class ValidatorEngineBean implements ValidatorEngine {

	private static final Logger log = LoggerFactory.getLogger(ValidatorEngineBean.class);

	@EJB
	AgentManager queueEngineManager;

	@EJB
	BranchProfileManager branchProfileManager;

	@EJB
	CustomerServiceTransformer customerManager;

	@EJB
	BranchUnitIdentifierDao branchUnitIdentifierDaoDao;

	@EJB
	EquipmentProfileManager equipmentProfileManager;

	@EJB
	QueuingProfileManager queuingProfileManager;

	@EJB
	BranchManager branchManager;

	@EJB
	BranchGroupManager branchGroupManager;

	@EJB
	ServiceGroupManager serviceGroupManager;

	@EJB
	ServiceManager serviceManager;

	@EJB
	OutcomeManager outcomeManager;

	@EJB
	MarkManager markManager;

	@EJB
	WorkProfileManager workProfileManager;

	@EJB
	VerticalMessageDao verticalMessageDao;

	@EJB
	private SurfaceCentralDao surfaceCentralDao;

	@EJB
	UnitTypeManager unitTypeManager;

	@EJB
	UnitTemplateManager unitTemplateManager;

	@EJB
	UserManager userManager;

	@EJB
	RoleManager roleManager;

	@EJB
	PublishConfigurationManager publishConfigurationManager;

	@EJB
	MarkTypeManager markTypeManager;

	@EJB
	CentralSystemManager centralSystemManager;

	@EJB
	QueueAgentDao queueAgentDao;

	@EJB
	MarkTypeDao markTypeDao;

	@EJB
	RuleConditionTemplateDao ruleConditionTemplateDao;

	@EJB
	SystemParameterCacheManagerBean systemParameterCacheManagerBean;

	@EJB
	UnitTemplateDao unitTemplateDao;

	@EJB
	BranchDao branchDao;

	@EJB
	QueueDao queueDao;

	/**
	 * Created directly rather than injected; only saveQueue uses it, to turn a QueueDTO into a
	 * QueueJpa.
	 */
	private QueueTransformer queueTransformer = new QueueTransformer();

	/**
	 * Reference to this bean through the container. Calls made on engine, not on this, pass
	 * through the EJB proxy, so the REQUIRES_NEW attribute on getRolesListDTO and publishBranch
	 * takes effect; a plain this-call would run inside the current transaction.
	 */
	@EJB
	ValidatorEngine engine;

	/**
	 * Only used in the log line of createQueueEngine; it has no effect on the agent that gets
	 * created.
	 */
	private String defaultQueueEngineName = "DefaultQueueEngine";

	/**
	 * Becomes true once the username and password validation patterns have been set to ".*". It
	 * belongs to one pooled instance, so another instance may run the same update again, writing
	 * the same values.
	 */
	private Boolean usernamePatternUpdated = false;

	/**
	 * Shared by every pooled instance of this bean in the JVM. It starts at 10 on each start and
	 * is moved past the highest id in the users table before raw inserts.
	 */
	private static AtomicInteger currentUserId = new AtomicInteger(10);

	@PersistenceContext(unitName = "qp_central")
	EntityManager entityManager;
	/**
	 * Maps each unit type to the next logic id within one branch; updateBranchUnits replaces it at
	 * the start of every branch, so numbering starts again at 1 per branch.
	 */
	HashMap<UnitType, Integer> logicIdMap;

	/**
	 * Returns every branch the branch manager knows, with no filtering.
	 */
	@Override
	public List<BranchDTO> getBranches() throws QException {
		return branchManager.getAllBranches();
	}

	/**
	 * Returns the id of an existing agent if one matches, otherwise creates a new one. Both lookup
	 * arguments are hostId, so an agent matches when either its name or its id equals hostId; name
	 * is only used for the new agent. A new agent gets id hostId and state STARTED.
	 */
	@Override
	public String createQueueEngine(String hostId, String name) throws QException {
		QAgentDTO queueEngine = findQueueEngineByHostIdOrName(hostId, hostId);
		if (queueEngine != null) {
			return queueEngine.getId();
		}
		QueueAgentJpa agent = new QueueAgentJpa();
		agent.setId(hostId);
		agent.setName(name);
		agent.setAgentState(AgentState.STARTED);
		agent = queueAgentDao.create(agent);
		log.info("Created Queue Engine " + defaultQueueEngineName);
		return agent.getId();
	}

	/**
	 * Runs in its own transaction, so the profile, the group and the outcome mark type are
	 * committed when this returns, even if the caller later fails. createBranches and createBranch
	 * later find the group by this same name.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Integer createBranchProfile(String name) throws QException {
		OperationProfileDto dto = new OperationProfileDto();
		dto.setName(name);
		dto = branchProfileManager.saveBranchProfile(dto);

		// Create a branch group with same name
		BranchGroupDTO branchGroup = new BranchGroupDTO();
		branchGroup.setName(name);
		branchGroup.setDescription(name);
		branchGroupManager.saveBranchGroup(branchGroup);

		log.info("Created Branch Profile " + name);
		// createOutcomeMarkType only creates the outcome mark type when none exists, so creating
		// several profiles leaves just one.
		createOutcomeMarkType();
		return dto.getId();
	}

	/**
	 * Linear scan by exact name. When several profiles share the name the last one wins; when none
	 * matches the result is null, and callers such as getEquipmentProfileId then get a null
	 * profile id.
	 */
	@Override
	public Integer getBranchProfileId(String branchProfileName) throws QException {
		Integer id = null;
		List<OperationProfileDto> profiles = branchProfileManager.getBranchProfiles();
		for (OperationProfileDto profile : profiles) {
			if (profile.getName().equals(branchProfileName)) {
				id = profile.getId();
			}
		}
		return id;
	}

	/**
	 * Creates branchCount branches named prefix1 to prefixN, all on the JVM default time zone and
	 * the first equipment profile of the named branch profile. It then attaches them to the group
	 * named like the profile in one hierarchy save. branchCount must be non-null, since it is
	 * unboxed as the list capacity. A count of zero saves the group unchanged and returns an empty
	 * list.
	 */
	@Override
	public List<Integer> createBranches(String branchProfileName, String queueEngineId, String prefix,
			Integer branchCount) throws QException {
		List<Integer> branchIds = new ArrayList<Integer>(branchCount);
		Integer branchProfileId = getBranchProfileId(branchProfileName);
		List<BranchGroupDTO> branchGroups = branchGroupManager.getBranchGroupDtos();
		if (branchGroups == null) {
			branchGroups = new ArrayList<BranchGroupDTO>();
		}
		// If no group has this name, this yields a new, unsaved group that carries only the name;
		// saveBranchHierarchy at the end stores it together with the branches.
		BranchGroupDTO branchGroup = getBranchGroup(branchGroups, branchProfileName);
		List<Branch> branches = branchGroup.getBranches();
		if (branches == null) {
			branches = new LinkedList<Branch>();
		}
		// Throws QException when the profile has no equipment profile, before any branch is saved.
		Integer equipmentProfileId = getEquipmentProfileId(branchProfileId);

		int i = 1;
		TimeZone tz = TimeZone.getDefault();
		for (; i <= branchCount; i++) {
			String name = prefix + i;
			BranchDTO dto = new BranchDTO();
			dto.setName(name);
			dto.setEnabled(true);
			dto.setTimeZone(tz);
			dto.setBranchProfileId(branchProfileId);
			dto.setEquipmentProfileId(equipmentProfileId);
			dto.setQueueEngineId(queueEngineId);
			// Three-letter code from the running index, so branch 12 gets "ABC" (hundreds 0 is A,
			// tens 1 is B, units 2 is C).
			dto.setBranchPrefix(getBranchPrefix(i));
			dto = branchManager.saveBranch(dto);
			// The DTO returned by saveBranch carries the new id, and that DTO is what goes into
			// both the group and the returned list.
			branches.add(dto);
			branchIds.add(dto.getId());
			log.info("Created branch " + name);

			try {
				// Pauses 100 ms after each saved branch; an interrupt only cuts the pause short
				// and the loop carries on.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
		branchGroup.setBranches(branches);
		List<BranchGroupDTO> branchGroupList = new ArrayList<BranchGroupDTO>();
		branchGroupList.add(branchGroup);
		branchGroupManager.saveBranchHierarchy(branchGroupList);
		// After the loop i is one past the last index, so i - 1 equals branchCount.
		log.info("Updated branch group " + branchGroup.getName() + " with " + (i - 1) + " new branches.");
		return branchIds;
	}

	/**
	 * Spells the decimal digits of id as letters, with A for 0 through J for 9 in the tens and
	 * units places: 7 gives "AAH" and 123 gives "BCD". The hundreds letter is not capped at one
	 * digit, so 1000 gives "KAA" (10 becomes K), and from 2600 on it goes past Z to other
	 * characters.
	 */
	protected String getBranchPrefix(int id) {
		StringBuilder prefix = new StringBuilder("");
		int centi = id / 100;
		id = id % 100;
		int deci = id / 10;
		id = id % 10;
		prefix.append(Character.toChars(65 + centi));
		prefix.append(Character.toChars(65 + deci));
		prefix.append(Character.toChars(65 + id));
		return prefix.toString();
	}

	/**
	 * Single-branch version of createBranches with full settings. Like createBranches, it needs an
	 * equipment profile for the named branch profile, and it adds the branch to the group named
	 * like the profile (a new group if none exists) through saveBranchHierarchy.
	 */
	@Override
	public void createBranch(String branchProfileName, String queueEngineId, String name, boolean mobile,
			String timeZoneString, String description, String openingHours, String closingHours,
			Map<String, String> parameters) throws QException {
		Integer branchProfileId = getBranchProfileId(branchProfileName);
		Integer equipmentProfileId = getEquipmentProfileId(branchProfileId);
		BranchGroupDTO branchGroup = getBranchGroup(branchProfileName);
		List<Branch> branches = branchGroup.getBranches();
		if (branches == null) {
			branches = new LinkedList<Branch>();
		}

		// Every map entry becomes one branch parameter; a null map gives the branch an empty
		// parameter set.
		Set<BranchParameterDTO> branchParametersAsDto = getBranchParameters(parameters);

		BranchDTO dto = new BranchDTO();
		dto.setEnabled(true);
		dto.setName(name);
		dto.setBranchProfileId(branchProfileId);
		dto.setEquipmentProfileId(equipmentProfileId);
		dto.setQueueEngineId(queueEngineId);
		dto.setMobileEnabled(mobile);
		dto.setBranchParameters(branchParametersAsDto);

		// A null string uses the JVM default. TimeZone.getTimeZone returns GMT for an id it does
		// not recognise, so a mistyped zone does not fail here.
		TimeZone timeZone = (timeZoneString == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneString);
		dto.setTimeZone(timeZone);

		dto.setDescription(description);
		// Hours arrive as "HH:mm" and get ":00" seconds added, so "08:30" becomes 08:30:00. Any
		// other format makes Time.valueOf throw IllegalArgumentException. A null value leaves that
		// hour unset.
		Time timeOpeningHours = (openingHours == null) ? null : Time.valueOf(openingHours + ":00");
		Time timeClosingHour = (closingHours == null) ? null : Time.valueOf(closingHours + ":00");
		dto.setOpeningHour(timeOpeningHours);
		dto.setClosingHour(timeClosingHour);

		log.info("Created branch " + name);
		// The returned DTO, with its id, is the one added to the group.
		dto = branchManager.saveBranch(dto);
		branches.add(dto);
		branchGroup.setBranches(branches);
		List<BranchGroupDTO> branchGroupList = new ArrayList<BranchGroupDTO>();
		branchGroupList.add(branchGroup);
		branchGroupManager.saveBranchHierarchy(branchGroupList);
		log.info("Updated branch group " + branchGroup.getName() + " with new branch.");

	}

	/**
	 * Builds one BranchParameterDTO per key. A null map gives an empty set rather than null, so
	 * callers can always pass the result on.
	 */
	private Set<BranchParameterDTO> getBranchParameters(Map<String, String> parameters) {
		if (parameters == null) {
			return new HashSet<BranchParameterDTO>();
		}
		Set<BranchParameterDTO> result = new HashSet<BranchParameterDTO>();
		for (String parameterKeyItem : parameters.keySet()) {
			BranchParameterDTO branchParameterItem = getBranchParameterItem(parameterKeyItem,
					parameters.get(parameterKeyItem));
			result.add(branchParameterItem);
		}
		return result;

	}

	/**
	 * Only key and value come from the caller; every parameter gets view index 100 and an empty
	 * validation pattern.
	 */
	private BranchParameterDTO getBranchParameterItem(String key, String value) {
		BranchParameterDTO result = new BranchParameterDTO();
		result.setKey(key);
		result.setValue(value);
		result.setViewIndex(100);
		result.setValidationPattern("");
		return result;
	}

	/**
	 * Bypasses userManager and writes each user as four native INSERTs: users, users_roles,
	 * users_language and user_selected_branch. All users go on one branch found by name. Ids come
	 * from the shared counter after it is synced with MAX(id). count and userIdOffset must be
	 * non-null, since both are unboxed in the loop.
	 */
	@Override
	public void createUsers(String branchGroupName, String branchName, List<ValidationConfigRole> roles, String prefix,
			Integer count, Integer userIdOffset) throws QException {
		// Sets the username and password validation patterns to ".*" once per bean instance, so
		// any name and password pass. A failure is only logged and leaves the flag false, so the
		// next call tries again.
		if (!usernamePatternUpdated) {
			try {
				String newPattern = ".*";
				SystemParameterJpa userNamePattern = systemParameterCacheManagerBean
						.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
								"aaa.user.usernameValidationPattern");
				userNamePattern.setValue(newPattern);
				systemParameterCacheManagerBean.update(userNamePattern);
				SystemParameterJpa passwordPattern = systemParameterCacheManagerBean
						.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
								"aaa.user.passwordValidationPattern");
				passwordPattern.setValue(".*");
				systemParameterCacheManagerBean.update(passwordPattern);
				usernamePatternUpdated = true;
			} catch (Exception e) {
				log.error("Unable to update general parameter for username pattern");
			}
		}
		// At least one user language must exist. getLanguageDTO returns null otherwise, and
		// defaultLanguage.getId() below would then throw a NullPointerException.
		UserLanguageDTO defaultLanguage = getLanguageDTO();
		// Called through engine so that role lookup and creation commit in their own transaction
		// before the inserts below reference the role ids.
		List<RoleDTO> rolesList = engine.getRolesListDTO(roles);
		// Raises the shared counter to at least MAX(id) + 1, so the ids handed out below come
		// after every existing user.
		syncUserIdCounter();
		BranchDTO branch = getBranch(branchName);
		int branchId = branch.getId();
		int languageId = defaultLanguage.getId();
		// Only the group's grouping unit id is used. An unknown name yields a new, unsaved DTO
		// from getBranchGroup.
		BranchGroupDTO branchGroupDTO = getBranchGroup(branchGroupName);
		for (int i = 0; i < count; i++) {
			// The static atomic counter gives each user a distinct id within this JVM, even when
			// pooled instances insert at the same time.
			int uid = currentUserId.getAndIncrement();
			Query userQuery;
			Query roleQuery;
			Query languageQuery;
			Query branchQuery;
			// For example, prefix "user", userIdOffset 10 and i 0 give "user11", so the offset
			// lets a second batch continue the numbering.
			String userName = prefix + (i + 1 + userIdOffset);

			userQuery = entityManager.createNativeQuery(
					"INSERT INTO users (id, first_name, last_name, password, privilege_level, status, username, saved_date, grouping_unit_id) VALUES (:id,:firstName,:lastName,:password,20,'ACTIVE',:userName,:savedDate,:groupingUnitId)");
			// Builds one multi-row INSERT with a comma only between rows: uid 42 with roles 3 and
			// 5 gives "(42,3),(42,5)". The role ids are concatenated into the SQL text rather than
			// bound.
			String rolesQueryString = "INSERT INTO users_roles (user_id, role_id) VALUES ";
			for (int roleIndex = 0; roleIndex < rolesList.size(); roleIndex++) {
				rolesQueryString += "(" + uid + "," + rolesList.get(roleIndex).getId() + ")";
				if (roleIndex < (rolesList.size() - 1)) {
					rolesQueryString += ",";
				}
			}
			roleQuery = entityManager.createNativeQuery(rolesQueryString);
			languageQuery = entityManager.createNativeQuery(
					"INSERT INTO users_language (user_id, language_id) VALUES (:id,:languageId)");
			branchQuery = entityManager.createNativeQuery(
					"INSERT INTO user_selected_branch (user_id, branch_id) VALUES (:id,:branchId)");

			// The first name equals the username, and the fixed last name "TestDataUser" is what
			// removeUsers uses to find these users later.
			userQuery.setParameter("id", uid);
			userQuery.setParameter("lastName", "TestDataUser");
			userQuery.setParameter("userName", userName);
			userQuery.setParameter("firstName", userName);
			userQuery.setParameter("password", "<PASSWORD_HASH>");
			userQuery.setParameter("savedDate", Calendar.getInstance());
			userQuery.setParameter("groupingUnitId", branchGroupDTO.getGroupingUnitId());

			languageQuery.setParameter("id", uid);
			languageQuery.setParameter("languageId", languageId);

			branchQuery.setParameter("id", uid);
			branchQuery.setParameter("branchId", branchId);

			// The users row is written before the three rows that carry its id, all in the current
			// container transaction.
			userQuery.executeUpdate();
			roleQuery.executeUpdate();
			languageQuery.executeUpdate();
			branchQuery.executeUpdate();
		}
		log.info("Created " + count + " users on branch " + branchName);
	}

	/**
	 * Same raw inserts as createUsers, but creates count users on each branch id in the list. The
	 * ids are used as given, without a lookup. The counter is synced once and keeps running across
	 * branches, so user ids follow on from one branch to the next.
	 */
	@Override
	public void createUsersFastTrack(String branchGroupName, List<Integer> branchIds, List<ValidationConfigRole> roles,
			String prefix, Integer count) throws QException {
		if (!usernamePatternUpdated) {
			try {
				String newPattern = ".*";
				SystemParameterJpa userNamePattern = systemParameterCacheManagerBean
						.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
								"aaa.user.usernameValidationPattern");
				userNamePattern.setValue(newPattern);
				systemParameterCacheManagerBean.update(userNamePattern);
				SystemParameterJpa passwordPattern = systemParameterCacheManagerBean
						.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
								"aaa.user.passwordValidationPattern");
				passwordPattern.setValue(".*");
				systemParameterCacheManagerBean.update(passwordPattern);
				usernamePatternUpdated = true;
			} catch (Exception e) {
				log.error("Unable to update general parameter for username pattern");
			}
		}
		UserLanguageDTO defaultLanguage = getLanguageDTO();
		List<RoleDTO> rolesList = engine.getRolesListDTO(roles);
		BranchGroupDTO branchGroupDTO = getBranchGroup(branchGroupName);
		syncUserIdCounter();
		int branchIter = 0;
		// branchIter numbers the branches from 1 in list order, independent of their ids.
		for (Integer branchId : branchIds) {
			branchIter++;
			int languageId = defaultLanguage.getId();
			for (int i = 0; i < count; i++) {
				int uid = currentUserId.getAndIncrement();
				Query userQuery;
				Query roleQuery;
				Query languageQuery;
				Query branchQuery;
				// For example, prefix "u" gives the third user of the second branch the name
				// "u2-3".
				String userName = prefix + branchIter + "-" + (i + 1);

				userQuery = entityManager.createNativeQuery(
						"INSERT INTO users (id, first_name, last_name, password, privilege_level, status, username, saved_date, grouping_unit_id) VALUES (:id,:firstName,:lastName,:password,20,'ACTIVE',:userName,:savedDate,:groupingUnitId)");
				String rolesQueryString = "INSERT INTO users_roles (user_id, role_id) VALUES ";
				for (int roleIndex = 0; roleIndex < rolesList.size(); roleIndex++) {
					rolesQueryString += "(" + uid + "," + rolesList.get(roleIndex).getId() + ")";
					if (roleIndex < (rolesList.size() - 1)) {
						rolesQueryString += ",";
					}
				}
				roleQuery = entityManager.createNativeQuery(rolesQueryString);
				languageQuery = entityManager.createNativeQuery(
						"INSERT INTO users_language (user_id, language_id) VALUES (:id,:languageId)");
				branchQuery = entityManager.createNativeQuery(
						"INSERT INTO user_selected_branch (user_id, branch_id) VALUES (:id,:branchId)");

				userQuery.setParameter("id", uid);
				userQuery.setParameter("lastName", "TestDataUser");
				userQuery.setParameter("userName", userName);
				userQuery.setParameter("firstName", userName);
				userQuery.setParameter("password", "<PASSWORD_HASH>");
				userQuery.setParameter("savedDate", Calendar.getInstance());
				userQuery.setParameter("groupingUnitId", branchGroupDTO.getGroupingUnitId());

				languageQuery.setParameter("id", uid);
				languageQuery.setParameter("languageId", languageId);

				branchQuery.setParameter("id", uid);
				branchQuery.setParameter("branchId", branchId);

				userQuery.executeUpdate();
				roleQuery.executeUpdate();
				languageQuery.executeUpdate();
				branchQuery.executeUpdate();
			}
			log.info("Created " + count + " users on branch " + branchId);
		}

	}

	/**
	 * Creates one user through userManager.updateUser instead of raw SQL. getRolesListDTO is
	 * called on this, not on engine, so it runs in the caller's transaction rather than a new one.
	 */
	@Override
	public void createUser(String branchGroupName, String branchName, List<ValidationConfigRole> roles, String name)
			throws QException {
		if (!usernamePatternUpdated) {
			try {
				String newPattern = ".*";
				SystemParameterJpa userNamePattern = systemParameterCacheManagerBean
						.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
								"aaa.user.usernameValidationPattern");
				userNamePattern.setValue(newPattern);
				systemParameterCacheManagerBean.update(userNamePattern);
				SystemParameterJpa passwordPattern = systemParameterCacheManagerBean
						.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
								"aaa.user.passwordValidationPattern");
				passwordPattern.setValue(".*");
				systemParameterCacheManagerBean.update(passwordPattern);
				usernamePatternUpdated = true;
			} catch (Exception e) {
				log.error("Unable to update general parameter for username pattern");
			}
		}
		UserLanguageDTO defaultLanguage = getLanguageDTO();
		// The user has this single branch selected but not the whole group; the branch must exist,
		// because its id is read directly.
		UserBranchGroupDTO branchGroup = makeUserBranchGroupDTO(branchGroupName, branchName);
		List<RoleDTO> rolesList = getRolesListDTO(roles);

		UserDTO user = new UserDTO();
		user.setUsername(name);
		user.setPassword("<PASSWORD>");
		user.setRoles(rolesList);
		user.setFirstName(name);
		user.setLastName("TestDataUser");
		user.setLanguage(defaultLanguage);
		user.setStatus(UserUtil.UserStatus.ACTIVE);
		user.setBranches(branchGroup);
		user.setUserData(new ArrayList<>(0));
		userManager.updateUser(user);
		log.info("Created user " + name + " on branch " + branchName);
		// Moves the shared counter on by one; the raw-insert methods resync it from MAX(id) before
		// use in any case.
		currentUserId.incrementAndGet();
	}

	/**
	 * Writes the counter plus two into the id_gen row named "users": a counter of 57 stores 59.
	 * After raw inserts the counter holds the next unused id, so the stored value is above every
	 * id written so far.
	 */
	@Override
	public void updateUserCount() throws QException {
		int maxUserId = currentUserId.get() + 2;
		Query idQuery = entityManager.createNativeQuery("UPDATE id_gen set id_val = (:maxUserId) where id_name = (:id_name)");
		idQuery.setParameter("maxUserId", maxUserId);
		idQuery.setParameter("id_name", "users");
		idQuery.executeUpdate();
	}

	@Override
	public void createCustomers(Integer count, String fnamePrefix, String lnamePrefix) throws QException {
		log.info("Creating {} customers.", count);
		String firstName;
		String lastName;
		String email;
		String phoneNumber;
		String customerNo;
		for (int i = 1; i <= count; i++) {
			customerNo = String.format("%07d", i);
			firstName = fnamePrefix + "-" + customerNo;
			lastName = lnamePrefix + "-" + customerNo;
			email = fnamePrefix + lnamePrefix + "@" + customerNo + ".se";
			phoneNumber = "+46" + customerNo;

			GenericCustomer customer = new GenericCustomer();
			Long id = (long) i;
			customer.setId(id);
			customer.setCardNumber(customerNo);
			customer.setFirstName(firstName);
			customer.setLastName(lastName);
			customer.setProperty("email", email);
			customer.setProperty("phoneNumber", phoneNumber);

			customerManager.createCustomer(customer);
		}
		log.info("Created " + count + " customers.");
	}

	/**
	 * Every service in the group gets the dummy ticket surface as its ticket template. Each
	 * outcome is created before its service is saved, and the group is saved last, against the
	 * branch profile found by name. The counters only feed the log line.
	 */
	@Override
	public void saveServiceGroup(ServiceGroupDto serviceGroup, String branchProfileName) throws QException {
		Integer branchProfileId = getBranchProfileId(branchProfileName);
		int serviceCount = 0;
		int outcomeCount = 0;
		int deliveredServiceCount = 0;
		// May create the dummy ticket surface; it throws QException when no ticket surface group
		// or surface type exists.
		Integer surfaceId = getDummySurfaceApplication().getId();
		for (ServiceDTO service : serviceGroup.getServices()) {
			service.setTicketTemplateId(surfaceId);
			for (DeliveredServiceDto deliveredService : service.getDeliveredServices()) {
				for (OutcomeDto outcome : deliveredService.getOutcomes()) {
					outcomeManager.createOutcome(outcome);
					outcomeCount++;
				}
			}
			serviceManager.saveService(service);
			serviceCount++;
			deliveredServiceCount += service.getDeliveredServices().size();
		}
		List<ServiceGroupDto> groups = new ArrayList<ServiceGroupDto>(1);
		groups.add(serviceGroup);
		serviceGroupManager.saveServiceGroups(groups, branchProfileId);
		log.info("Created Service Group with " + serviceCount + " services, " + deliveredServiceCount
				+ " delivered services and " + outcomeCount + " outcomes.");

	}

	/**
	 * Wraps the single profile in a list for saveWorkProfiles and binds it to the branch profile
	 * found by name.
	 */
	@Override
	public void saveWorkProfile(WorkProfileDto workProfile, String branchProfileName) throws QException {
		Integer branchProfileId = getBranchProfileId(branchProfileName);
		List<WorkProfileDto> profiles = new ArrayList<WorkProfileDto>(1);
		profiles.add(workProfile);
		workProfileManager.saveWorkProfiles(profiles, branchProfileId);
	}

	/**
	 * Patches the stored data of two unit templates by plain string replacement. A template that
	 * cannot be found is logged by findUnitTemplateId and skipped. Running this twice applies the
	 * replacements again to text that has already been patched.
	 */
	@Override
	public void createUnitTemplates() throws QException {
		Integer templateId = findUnitTemplateId(ValidatorStrings.WEB_SERVICEPOINT);
		if (templateId != null) {
			UnitTemplateJpa workstationTemplate = (UnitTemplateJpa) unitTemplateDao.findById(templateId);
			if (workstationTemplate != null) {
				String templateImplementation = workstationTemplate.getData();
				// Each key is replaced in turn in the accumulated text, so a later key can also
				// match text that an earlier value inserted.
				for (String key : ValidatorStrings.workstationReplaceStrings.keySet()) {
					String value = ValidatorStrings.workstationReplaceStrings.get(key);
					templateImplementation = templateImplementation.replace(key, value);
				}
				workstationTemplate.setData(templateImplementation);
				unitTemplateDao.update(workstationTemplate);
				log.info("Enhanced unit template " + ValidatorStrings.WEB_SERVICEPOINT);
			}
		}

		templateId = findUnitTemplateId(ValidatorStrings.WEB_SERVICEPOINT_DISPLAY);
		if (templateId != null) {
			UnitTemplateJpa workstationWithDisplayTemplate = (UnitTemplateJpa) unitTemplateDao.findById(templateId);
			if (workstationWithDisplayTemplate != null) {
				String templateImplementation = workstationWithDisplayTemplate.getData();
				for (String key : ValidatorStrings.workstationReplaceStrings.keySet()) {
					String value = ValidatorStrings.workstationReplaceStrings.get(key);
					templateImplementation = templateImplementation.replace(key, value);
				}
				workstationWithDisplayTemplate.setData(templateImplementation);
				unitTemplateDao.update(workstationWithDisplayTemplate);
				log.info("Enhanced unit template " + ValidatorStrings.WEB_SERVICEPOINT_DISPLAY);
			}
		}

	}

	/**
	 * Adds a unit named name to the first equipment profile of the branch profile. It creates the
	 * global unit type from the same-named template when needed, saves, reloads, fills in the
	 * profile-level parameters of the new unit and saves again.
	 */
	@Override
	public void createUnit(Integer branchProfileId, String name, String type) throws QException {
		List<EquipmentProfileDto> equipmentProfiles = equipmentProfileManager.getEquipmentProfiles(branchProfileId);
		// Throws when there is no equipment profile; only the first one is used.
		if ((equipmentProfiles == null) || (equipmentProfiles.size() == 0)) {
			throw new QException("Unable to find equipment profile", QExceptionCode.E2001);
		}
		EquipmentProfileDto equipmentProfile = equipmentProfiles.get(0);
		List<GlobalUnitDTO> globalUnits = unitTypeManager.getUnitTypes();
		boolean globalUnitFound = false;
		if (globalUnits != null) {
			for (GlobalUnitDTO globalUnit : globalUnits) {
				if (globalUnit.getName().equals(type)) {
					globalUnitFound = true;
				}
			}
		}

		// Without an existing unit type of that name and without a matching template, the method
		// logs and returns, and the unit is not added.
		if (!globalUnitFound) {
			Integer unitTemplateId = findUnitTemplateId(type);
			if (unitTemplateId == null) {
				log.error("Cannot create unit '{}' of type '{}', no matching UnitTemplate found", name, type);
				return;
			}
			GlobalUnitDTO unitDto = unitTypeManager.createUnitType(unitTemplateId);
			List<GlobalUnitDTO> unitDtos = new ArrayList<GlobalUnitDTO>();
			unitDtos.add(unitDto);
			unitTypeManager.saveUnitTypes(unitDtos, new HashSet<>());
		}

		ProfileUnitDTO profileUnit = new ProfileUnitDTO();
		profileUnit.setName(name);
		profileUnit.setUnitTypeName(type);
		List<ProfileUnitDTO> profileUnits = equipmentProfile.getUnits();
		if (profileUnits == null) {
			profileUnits = new ArrayList<ProfileUnitDTO>(1);
		}
		profileUnits.add(profileUnit);
		equipmentProfile.setUnits(profileUnits);
		equipmentProfile = equipmentProfileManager.saveEquipmentProfile(equipmentProfile, branchProfileId,
				new ArrayList<>());
		// The reloaded profile is what the parameter pass below walks, so the unit ids and
		// parameters it reads come back from the manager.
		equipmentProfile = equipmentProfileManager.getEquipmentProfile(equipmentProfile.getId());

		// Add default parameters
		String deviceController = null;
		// deviceController holds the first DEVICE_CONTROLLER unit id; workstations is a comma list
		// of every SERVICE_POINT id, so ids 4 and 7 give "4,7". Each stays null when the profile
		// has no unit of that type.
		String workstations = null;
		for (ProfileUnitDTO unit : equipmentProfile.getUnits()) {
			if ((unit.getType().equals(UnitType.DEVICE_CONTROLLER.toString())) && (deviceController == null)) {
				deviceController = unit.getId().toString();
			}
			if (unit.getType().equals(UnitType.SERVICE_POINT.toString())) {
				if (workstations != null) {
					workstations += ",";
				} else {
					workstations = "";
				}
				workstations += unit.getId().toString();
			}
		}
		// Lists each service group's default queue followed by its segmentation queues: a group
		// with default 1 and segments 2 and 3, then a group with default 5, gives "1,2,3,5". It
		// stays null without a queuing profile.
		String queueIds = null;
		QueuingProfileDto qProfile = queuingProfileManager.getQueuingProfile(branchProfileId);
		if (qProfile != null) {
			for (ServiceGroupDto serviceGroup : qProfile.getServiceGroups()) {
				if (queueIds != null) {
					queueIds += ",";
				} else {
					queueIds = "";
				}
				queueIds += serviceGroup.getDefaultQueue().getId();
				for (SegmentationDto segmentation : serviceGroup.getSegmentations()) {
					queueIds += "," + segmentation.getQueue().getId();
				}
			}
		}

		// Only units with the new name and at least one parameter are filled; if several units
		// share the name, all of them are.
		for (ProfileUnitDTO unit : equipmentProfile.getUnits()) {
			if ((unit == null) || (!unit.getName().equals(name)) || (unit.getParameters() == null)
					|| (!(unit.getParameters().size() > 0))) {
				continue;
			}
			// Only parameters with write level "profile" are set, and the first matching case
			// wins: device controller, unit id (the unit name), service point, multi-select queue,
			// and otherwise the first option's value. A parameter that matches none of these keeps
			// its value.
			for (UnitParamDTO parameter : unit.getParameters()) {
				if ((parameter == null) || (parameter.getWriteLevel() == null)
						|| (!parameter.getWriteLevel().equals("profile"))) {
					continue;
				}
				if (parameter.getParameterType().equals(ParameterType.DeviceController)) {
					parameter.setValue(deviceController);
				} else if (parameter.getParameterType().equals(ParameterType.UnitId)) {
					parameter.setValue(name);
				} else if (parameter.getParameterType().equals(ParameterType.ServicePoint)) {
					parameter.setValue(workstations);
				} else if ((parameter.isMultiSelect())
						&& (parameter.getParameterType().equals(ParameterType.Queue))) {
					parameter.setValue(queueIds);
				} else if ((parameter.getOptions() != null) && (parameter.getOptions().size() > 0)) {
					parameter.setValue(parameter.getOptions().get(0).getValue());
				}
			}
		}
		// The second save stores the parameter values set above.
		equipmentProfileManager.saveEquipmentProfile(equipmentProfile, branchProfileId, new ArrayList<>());
		log.info("Created unit " + name + " in branch profile " + branchProfileId);
	}

	/**
	 * The update has no host filter, so every unit_parameter row with identifier "ipAddress" gets
	 * ip. Any failure, including unchecked errors, is logged and not thrown.
	 */
	@Override
	public void setIpAdressesForUnits(String qagentHostId, String ip) throws QException {
		try {
			Query query = entityManager
					.createNativeQuery("update unit_parameter set value = :ip where identifier = :identifier");
			query.setParameter("ip", ip);
			query.setParameter("identifier", "ipAddress");
			query.executeUpdate();
			log.info("Set IP adress on units to " + ip);
		} catch (Throwable t) {
			log.error("Unable to set IP adress on units to " + ip + ", exception: " + t.getMessage());
		}
	}

	/**
	 * Clears the profile-changed flag on every branch, then builds unit identifiers from
	 * unitCountMap. Any Throwable along the way is logged and swallowed, so the caller sees
	 * success.
	 */
	@Override
	public void setBranchesSaved(Map<String, Integer> unitCountMap) throws QException {
		try {
			int count = 0;
			List<BranchJpa> branches = branchDao.getAllBranches();
			for (BranchJpa branch : branches) {
				branch.setProfileChanged(false);
				branchDao.update(branch);
				count++;
			}
			log.info("Set " + count + " branches as saved.");
			log.info("Creating dynamic unit identifiers");
			// unitCountMap keys are the unit type name, a colon and the unit name, such as
			// "SERVICE_POINT:WS", and each value is the number of units.
			updateBranchUnits(branches, unitCountMap);
		} catch (Throwable t) {
			log.error("Unable to set branches as saved, exception: " + t.getMessage());
		}
	}

	/**
	 * Publishes each branch of the profile through the manager, in the caller's transaction; the
	 * first exception stops the loop and propagates.
	 */
	@Override
	public void publishBranchConfig(Integer branchProfileId) throws QException {
		List<BranchDTO> branches = branchManager.findBranchesByBranchProfile(branchProfileId);
		if ((branches != null) && (branches.size() > 0)) {
			for (BranchDTO branch : branches) {
				publishConfigurationManager.publishBranch(branch.getId());
			}
		}
	}

	/**
	 * Publishes every branch whose id is in the inclusive range from startBranch to endBranch;
	 * both must be non-null for the comparison. Each publish goes through engine, so it commits in
	 * its own transaction and earlier branches stay published if a later one fails. A sleep of 5
	 * seconds waits 5000 ms between branches; null or zero skips the wait.
	 */
	@Override
	public void publishBranchConfigs(Integer startBranch, Integer endBranch, Integer sleepTimeSeconds)
			throws QException {
		List<BranchDTO> branches = branchManager.getAllBranches();
		if ((branches != null) && (branches.size() > 0)) {
			for (BranchDTO branch : branches) {
				Integer branchId = branch.getId();
				if ((branchId != null) && (branchId >= startBranch) && (branchId <= endBranch)) {
					engine.publishBranch(branchId);
					if ((sleepTimeSeconds != null) && (sleepTimeSeconds > 0)) {
						try {
							Thread.sleep(sleepTimeSeconds * 1000);
						} catch (InterruptedException e) {
							// Do nothing
						}
					}
				}
			}
		}
	}

	/**
	 * REQUIRES_NEW takes effect only when this is called through the container proxy, as
	 * publishBranchConfigs does through engine.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void publishBranch(Integer branchId) throws QException {
		publishConfigurationManager.publishBranch(branchId);
	}

	/**
	 * Collects the work profile ids of every branch profile into a set and deletes them in one
	 * call. count counts list entries, so it can exceed the number of distinct ids if a profile
	 * appears twice. With no branch profiles nothing is deleted and 0 is logged.
	 */
	@Override
	public void removeWorkProfiles() throws QException {
		int count = 0;
		List<OperationProfileDto> branchProfiles = branchProfileManager.getBranchProfiles();
		if ((branchProfiles != null) && (branchProfiles.size() > 0)) {
			Set<Integer> workProfileIds = new HashSet<Integer>();
			for (OperationProfileDto branchProfile : branchProfiles) {
				List<WorkProfileJpa> workProfiles = workProfileManager
						.getWorkProfilesForBranchProfile(branchProfile.getId());
				for (WorkProfileJpa workProfile : workProfiles) {
					count++;
					workProfileIds.add(workProfile.getId());
				}
			}
			workProfileManager.deleteWorkProfiles(workProfileIds);
		}
		log.info("Deleted " + count + " work profiles.");
	}

	/**
	 * Clears the marks list of the outcome mark type and saves it; with no mark type or no marks,
	 * nothing is saved.
	 */
	@Override
	public void removeOutcomes() throws QException {
		int outcomeCount = 0;
		MarkTypeDto markType = markManager.getOutcome();
		if ((markType != null) && (markType.getMarks() != null) && (markType.getMarks().size() > 0)) {
			outcomeCount = markType.getMarks().size();
			markType.getMarks().clear();
			markManager.saveMark(markType);
		}
		log.info("Deleted " + outcomeCount + " outcomes.");
	}

	/**
	 * Works in three passes over the branch profiles read once at the start: unlink services from
	 * groups, delete the services, then delete the groups.
	 */
	@Override
	public void removeServicesAndServiceGroups() throws QException {
		// First remember what profiles exists
		List<OperationProfileDto> profiles = branchProfileManager.getBranchProfiles();

		// First delete all services
		for (OperationProfileDto profile : profiles) {
			// Empties every group's service list and saves with an empty delete set, so the
			// services are unlinked from groups before they are deleted below.
			QueuingProfileDto queueingProfile = queuingProfileManager.getQueuingProfile(profile.getId());
			List<ServiceGroupDto> serviceGroups = queueingProfile.getServiceGroups();
			for (ServiceGroupDto serviceGroup : serviceGroups) {
				serviceGroup.setServices(new ArrayList<ServiceDTO>(0));
			}
			queuingProfileManager.saveQueuingProfile(queueingProfile, new QueuingProfileDataToDeleteDto());
		}
		int serviceCount = 0;
		int deliveredServicesCount = 0;
		List<ServiceDTO> services = serviceManager.getServices();
		for (ServiceDTO service : services) {
			// Delivered services are cleared and the service saved before deleteService, so each
			// delete runs on a service that has no delivered services left.
			if ((service.getDeliveredServices() != null) && (service.getDeliveredServices().size() > 0)) {
				deliveredServicesCount += service.getDeliveredServices().size();
				service.getDeliveredServices().clear();
			}
			serviceManager.saveService(service);
			serviceManager.deleteService(service.getId());
			serviceCount++;
		}

		// Then delete service groups
		int serviceGroupCount = 0;
		for (OperationProfileDto profile : profiles) {
			QueuingProfileDto queueingProfile = queuingProfileManager.getQueuingProfile(profile.getId());
			List<ServiceGroupDto> serviceGroups = queueingProfile.getServiceGroups();
			// serviceIds holds the ids of the groups themselves; they are passed as the groups to
			// delete while the profile is saved with no groups.
			queueingProfile.setServiceGroups(new ArrayList<ServiceGroupDto>(0));
			Set<Integer> serviceIds = new HashSet<Integer>();
			for (ServiceGroupDto serviceGroup : serviceGroups) {
				serviceIds.add(serviceGroup.getId());
				serviceGroupCount++;
			}
			QueuingProfileDataToDeleteDto dataToDelete = new QueuingProfileDataToDeleteDto();
			dataToDelete.setServiceGroupsToDelete(serviceIds);
			queuingProfileManager.saveQueuingProfile(queueingProfile, dataToDelete);
		}
		log.info("Deleted " + serviceGroupCount + " service groups, " + serviceCount + " services and "
				+ deliveredServicesCount + " delivered services.");
	}

	/**
	 * Removes every row of user_selected_branch, so no user keeps a selected branch.
	 */
	@Override
	public void detatchUsers() throws QException {
		Query query = entityManager.createNativeQuery("DELETE FROM user_selected_branch");
		query.executeUpdate();
	}

	/**
	 * Deletes, by username, every user whose last name is "TestDataUser" and whose first name is
	 * non-null, which matches the users created by this bean.
	 */
	@Override
	public void removeUsers() throws QException {
		List<UserDTO> users = userManager.getUsers();
		int count = 0;
		for (UserDTO user : users) {
			if ((user.getFirstName() != null) && ("TestDataUser".equals(user.getLastName()))) {
				userManager.deleteUser(user.getUsername());
				count++;
			}
		}
		log.info("Deleted " + count + " users.");
	}

	/**
	 * Deletes every branch group except those with a null name or a description containing
	 * "Default". It then deletes all branches and all published branch configurations.
	 */
	@Override
	public void removeBranches() throws QException {
		List<BranchGroupDTO> branchGroups = branchGroupManager.getBranchGroupDtos();
		if (branchGroups != null) {
			for (BranchGroupDTO branchGroup : branchGroups) {
				if ((branchGroup.getName() == null) || ((branchGroup.getDescription() != null)
						&& (branchGroup.getDescription().contains("Default")))) {
					continue; // Preserve default group
				}
				branchGroupManager.deleteBranchGroup(branchGroup.getId());
			}
		}
		branchManager.deleteAllBranches();
		publishConfigurationManager.removeAllPublishedBranchConfigurations();
		log.info("Deleted branches and branch groups.");
	}

	@Override
	public void removeEquipmentProfiles() throws QException {
	}

	/**
	 * Deletes every queue agent except those with a null name or a name containing "Central Queue
	 * Agent".
	 */
	@Override
	public void removeQueueEngines() throws QException {
		List<QueueAgentJpa> agents = queueAgentDao.getAll();
		int count = 0;
		for (QueueAgentJpa agent : agents) {
			if ((agent.getName() == null) || (agent.getName().contains("Central Queue Agent"))) {
				continue; // Preserve central queue agent
			}
			queueAgentDao.delete(agent);
			count++;
		}
		log.info("Deleted " + count + " queue agents.");
	}

	/**
	 * Deletes every branch profile the manager returns, without exceptions.
	 */
	@Override
	public void removeBranchProfiles() throws QException {
		List<OperationProfileDto> profiles = branchProfileManager.getBranchProfiles();
		int count = 0;
		for (OperationProfileDto profile : profiles) {
			branchProfileManager.deleteBranchProfile(profile.getId());
			count++;
		}
		log.info("Deleted " + count + " branch profiles.");
	}

	/**
	 * The row count returned by executeUpdate is the number logged.
	 */
	@Override
	public void removeCustomers() throws QException {
		Query query = entityManager.createNativeQuery("DELETE FROM customer");
		int count = query.executeUpdate();
		log.info("Deleted " + count + " customers.");
	}

	/**
	 * Maps each segmentation condition's description to its id; with duplicate descriptions the
	 * last one wins.
	 */
	@Override
	public Map<String, Integer> getSegmentationRuleConditions() {
		List<RuleConditionTemplateJpa> conditionTemplates = ruleConditionTemplateDao
				.getConditionTemplates(RuleType.SEGMENTATION_RULE);
		return transformConditionsToMap(conditionTemplates);
	}

	/**
	 * Maps each calling rule condition's class name to its id; with duplicate class names the last
	 * one wins.
	 */
	@Override
	public Map<String, Integer> getExceptionRuleConditions() {
		List<RuleConditionTemplateJpa> conditionTemplates = ruleConditionTemplateDao
				.getConditionTemplates(RuleType.CALLING_RULE);
		return transformExceptionsToMap(conditionTemplates);
	}

	/**
	 * A null or empty list gives an empty map rather than null.
	 */
	private Map<String, Integer> transformConditionsToMap(List<RuleConditionTemplateJpa> conditionTemplates) {
		Map<String, Integer> returnValues = new HashMap<>();
		if (conditionTemplates != null && conditionTemplates.size() > 0) {
			for (RuleConditionTemplateJpa template : conditionTemplates) {
				returnValues.put(template.getDescription(), template.getId());
			}
		}

		return returnValues;
	}

	/**
	 * Same as transformConditionsToMap but keyed by condition class instead of description.
	 */
	private Map<String, Integer> transformExceptionsToMap(List<RuleConditionTemplateJpa> conditionTemplates) {
		Map<String, Integer> returnValues = new HashMap<>();
		if (conditionTemplates != null && conditionTemplates.size() > 0) {
			for (RuleConditionTemplateJpa template : conditionTemplates) {
				returnValues.put(template.getConditionClass(), template.getId());
			}
		}

		return returnValues;
	}

	private SurfaceTicket getDummySurfaceApplication() throws QException {
		List<Surface> apps = verticalMessageDao.getAllTouchScreenApplications();
		if ((apps != null) && (apps.size() > 0)) {
			for (Surface surface : apps) {
				// Returns the first ticket surface. A new dummy ticket surface is created when
				// there are no surfaces, or the first surface is not a ticket surface.
				if (surface.getSurfaceType().equals(SurfaceGroup.TICKET)) {
					return (SurfaceTicket) surface;
				}
			}
		}
		// Reached only when no surface is a TICKET surface. It creates a surface when the list is
		// empty or the first entry is not a SurfaceTicket, and otherwise returns that first entry.
		if ((apps == null) || (apps.size() == 0) || !(apps.get(0) instanceof SurfaceTicket)) {

			SurfaceTicket app = new SurfaceTicket();
			app.setName("DummySurfaceApplication");
			SurfaceGroup surfaceGroup = null;
			Set<SurfaceGroup> surfaceGroups = verticalMessageDao.getAllSurfaceGroups();
			// Looks for the TICKET group among all surface groups; without one, no dummy can be
			// created and QException is thrown.
			for (SurfaceGroup type : surfaceGroups) {
				if (type.equals(SurfaceGroup.TICKET)) {
					surfaceGroup = type;
				}
			}
			if (surfaceGroup == null) {
				throw new QException("Unable to find surface type for ticket layout.", QExceptionCode.E2001);
			}
			SurfaceType surfaceType = null;
			List<SurfaceType> surfaceTypes = verticalMessageDao.findSurfaceTypesBySurfaceGroup(surfaceGroup);
			if ((surfaceTypes == null) || (surfaceTypes.size() == 0)) {
				throw new QException("Unable to find device types for ticket layout.", QExceptionCode.E2001);
			}
			// The first surface type of the ticket group is used, with the fixed ticket HTML and
			// single ticket length.
			surfaceType = surfaceTypes.get(0);
			app.setHtml(ValidatorStrings.ticketHtmlString);
			app.setSurfaceType(surfaceType);
			app.setTicketLength(TicketLength.SINGLE);
			app = surfaceCentralDao.create(app);
			log.info("Created dummy surface application.");
			return app;
		}

		return (SurfaceTicket) apps.get(0);
	}

	/**
	 * Returns the first agent whose name equals name or whose id equals hostid, and null when
	 * there is none or the list is empty.
	 */
	private QAgentDTO findQueueEngineByHostIdOrName(String hostid, String name) throws QException {
		List<QAgentDTO> engines = queueEngineManager.getAgents();
		if ((engines != null) && (engines.size() > 0)) {
			for (QAgentDTO engine : engines) {
				if (((engine.getName() != null) && (engine.getName().equals(name)))
						|| ((engine.getId() != null) && (engine.getId().equals(hostid)))) {
					return engine;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the id of the first equipment profile; no profile, or a null branch profile id that
	 * finds none, throws QException.
	 */
	private Integer getEquipmentProfileId(Integer branchProfileId) throws QException {
		List<EquipmentProfileDto> equipmentProfiles = equipmentProfileManager.getEquipmentProfiles(branchProfileId);
		if ((equipmentProfiles == null) || (equipmentProfiles.size() == 0)) {
			throw new QException("Unable to locate equipment profile for newly created branch profile.",
					QExceptionCode.E2001);
		}
		return equipmentProfiles.get(0).getId();
	}

	/**
	 * Reads all groups and delegates, so each call sees the groups as stored at that moment.
	 */
	private BranchGroupDTO getBranchGroup(String name) throws QException {
		List<BranchGroupDTO> branchGroups = branchGroupManager.getBranchGroupDtos();

		return getBranchGroup(branchGroups, name);

	}

	/**
	 * The last group whose name matches wins. Otherwise a new, unsaved DTO carrying only the name
	 * is returned, so the result is never null. Every listed group must have a non-null name.
	 */
	private BranchGroupDTO getBranchGroup(List<BranchGroupDTO> branchGroups, String name) throws QException {
		BranchGroupDTO branchGroup = null;
		if (branchGroups != null) {
			for (BranchGroupDTO group : branchGroups) {
				if (group.getName().equals(name)) {
					branchGroup = group;
				}
			}
		}
		if (branchGroup == null) {
			branchGroup = new BranchGroupDTO();
			branchGroup.setName(name);
		}

		return branchGroup;
	}

	/**
	 * Returns the first template with this exact name, or null after logging an error.
	 */
	private Integer findUnitTemplateId(String name) throws QException {
		List<UnitTemplateDTO> templates = unitTemplateManager.getTemplates();
		for (UnitTemplateDTO template : templates) {
			if (template.getName().equals(name)) {
				return template.getId();
			}
		}
		log.error("Could not find a unitTemplateId for name {}", name);
		return null;
	}

	/**
	 * Builds the branch selection for createUser: the named branch is selected and the group is
	 * listed but not selected. The branch must exist, because its id is read without a null check.
	 */
	private UserBranchGroupDTO makeUserBranchGroupDTO(String branchGroupName, String branchName) throws QException {
		BranchDTO branch = getBranch(branchName);
		List<UserBranchDTO> branches = new ArrayList<UserBranchDTO>(1);
		UserBranchDTO userBranch = new UserBranchDTO();
		userBranch.setId(branch.getId());
		userBranch.setSelected(true);
		branches.add(userBranch);

		BranchGroupDTO branchGroupDto = getBranchGroup(branchGroupName);
		UserBranchGroupDTO branchGroup = new UserBranchGroupDTO();
		branchGroup.setId(branchGroupDto.getId());
		branchGroup.setSelected(false);
		branchGroup.setBranches(branches);
		return branchGroup;
	}

	/**
	 * Callers read the id straight from the result, so the name must match an existing branch.
	 */
	private BranchDTO getBranch(String name) throws QException {
		return branchManager.getBranchByName(name);
	}

	/**
	 * Raises the shared counter to MAX(id) + 1 of the users table; an empty table gives null and
	 * leaves the counter alone.
	 */
	private void syncUserIdCounter() {
		Object max = entityManager.createNativeQuery("SELECT MAX(id) FROM users").getSingleResult();
		if (max != null) {
			int next = ((Number) max).intValue() + 1;
			int current;
			// The compare-and-set loop only ever raises the counter and retries when another
			// thread changed it in between. With MAX 120 and counter 10 it becomes 121; a counter
			// already at 130 stays 130.
			while (((current = currentUserId.get()) < next) && !currentUserId.compareAndSet(current, next)) {
				// retry
			}
		}
	}

	/**
	 * Prefers the language with locale "en" in any case, else the first language, and returns null
	 * when there are none.
	 */
	private UserLanguageDTO getLanguageDTO() throws QException {
		List<UserLanguageDTO> languages = userManager.getLanguages();
		if ((languages != null) && (languages.size() > 0)) {
			for (UserLanguageDTO language : languages) {
				if (language.getLocaleCode().equalsIgnoreCase("en")) {
					return language;
				}
			}
			return languages.get(0);
		}
		return null;
	}

	/**
	 * Create roles from the list of {@link ValidationConfigRole}. If a Role
	 * exists, then it will be returned, otherwise a new Role will be created.
	 * If no role could be found or created, then a testdata role will be
	 * returned, created first if it does not exist.
	 * Runs in a separate transaction.
	 *
	 * @param configurationRoles
	 *            roles defined in the config
	 * @return a list of RoleDTO objects
	 * @throws QException
	 *             on error
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<RoleDTO> getRolesListDTO(List<ValidationConfigRole> configurationRoles) throws QException {
		// Works on a copy, so removing matched roles does not change the caller's list.
		List<ValidationConfigRole> rolesToCreate = new ArrayList<>();
		rolesToCreate.addAll(configurationRoles);
		List<RoleDTO> rolesForUser = new ArrayList<>();
		List<RoleDTO> existingRoles = roleManager.getRoles();
		RoleDTO testDataRole = null;
		for (RoleDTO existingRole : existingRoles) {
			for (ValidationConfigRole configurationRole : configurationRoles) {
				// A configured role matches an existing one by exact name; remove drops only one
				// entry if the same name is configured twice.
				if (existingRole.getName().equals(configurationRole.getName())) {
					rolesForUser.add(existingRole);
					rolesToCreate.remove(configurationRole);
				}
				// The TestDataRole check sits in the inner loop, so it is seen only when
				// configurationRoles is non-empty.
				if (existingRole.getName().equals("TestDataRole")) {
					testDataRole = existingRole;
				}
			}
		}
		// createRolesFromConfig returns one role per entry it is given, so after this rolesForUser
		// is empty only when configurationRoles was empty.
		if (rolesToCreate.size() > 0) {
			rolesForUser.addAll(createRolesFromConfig(configurationRoles, rolesToCreate));
		}

		if (rolesForUser.size() == 0) {
			// With an empty configuration the inner loop never ran, so testDataRole is still null
			// here and createTestdataRole is called.
			if (testDataRole == null) {
				testDataRole = createTestdataRole(configurationRoles);
			}
			rolesForUser.add(testDataRole);
		}
		return rolesForUser;
	}

	/**
	 * Create a Role with its configured application modules for each
	 * {@link ValidationConfigRole} that does not exist yet.
	 *
	 * @param configurationRoles
	 *            list of the configuration roles
	 * @param rolesToCreate
	 *            non-existing configuration roles
	 * @return a list of newly added RoleDTO objects
	 * @throws QException
	 *             on error
	 */
	private List<RoleDTO> createRolesFromConfig(List<ValidationConfigRole> configurationRoles,
			List<ValidationConfigRole> rolesToCreate) throws QException {
		List<RoleDTO> createdRoles = new ArrayList<>();

		for (ValidationConfigRole roleToCreate : rolesToCreate) { // Create new Role
			RoleDTO newRole = new RoleDTO();
			newRole.setName(roleToCreate.getName());
			newRole.setDescription(roleToCreate.getDescription());

			// The list size comes from the number of configuration roles, not modules; it is only
			// a starting capacity.
			List<ApplicationModuleDTO> modulesForNewRole = new ArrayList<>(configurationRoles.size());
			// Modules are read again for each new role. Each configured module id is matched to
			// the first existing module with that id; ids with no match are skipped.
			List<ApplicationModuleDTO> existingModules = roleManager.getModules();
			for (ValidationConfigModule configModules : roleToCreate.getModules()) {
				for (ApplicationModuleDTO existingModule : existingModules) {
					if (configModules.getId().equals(existingModule.getId())) {
						// The checked flag is set on the DTO returned by getModules, and the role
						// is saved with those modules.
						existingModule.setChecked(true);
						modulesForNewRole.add(existingModule);
						break;
					}
				}
			}
			newRole.setApplicationModules(modulesForNewRole);
			newRole = roleManager.saveRole(newRole);
			// flush writes the pending changes now, so a database error appears here rather than
			// at commit.
			entityManager.flush();
			createdRoles.add(newRole);
		}
		return createdRoles;
	}

	/**
	 * Create the testdata role, used when none of the configuration roles
	 * could be found or created.
	 *
	 * @param configurationRoles
	 *            a list of configuration roles defined
	 * @return the Role
	 * @throws QException
	 *             on error
	 */
	private RoleDTO createTestdataRole(List<ValidationConfigRole> configurationRoles) throws QException {
		RoleDTO newRole = new RoleDTO();
		newRole.setName("TestDataRole");
		newRole.setDescription("Role for testdata, users will have this role if none of the defined roles are found.");
		List<SystemApplicationDTO> myApps = new ArrayList<>(configurationRoles.size());

		List<SystemApplicationDTO> systemApps = roleManager.getSystemApplications();
		for (SystemApplicationDTO app : systemApps) { // Create testdata role
			for (ValidationConfigRole configurationRole : configurationRoles) {
				// An application counts when its id equals a configured role's name, and then all
				// of its modules are checked.
				if (app.getId().equals(configurationRole.getName())) {
					for (ApplicationModuleDTO module : app.getModules()) {
						module.setChecked(true);
					}
					myApps.add(app);
				}
			}
		}
		if (myApps.size() == 0) { // At least one module must be checked
			// systemApps must be non-empty and its first application must have a module, otherwise
			// get(0) throws IndexOutOfBoundsException.
			SystemApplicationDTO app = systemApps.get(0);
			app.getModules().get(0).setChecked(true);
			myApps.add(app);
		}
		newRole.setApplications(myApps);

		RoleDTO testDataRole = roleManager.saveRole(newRole);
		// Flushed at once, like the roles created from configuration.
		entityManager.flush();
		return testDataRole;
	}

	/**
	 * Creates the outcome mark type only when none exists, so it can be called repeatedly.
	 */
	private void createOutcomeMarkType() throws QException {
		MarkTypeJpa markType = markTypeDao.getOutcome();
		if (markType == null) {
			markType = MarkTypeJpa.createOutcomeMarkType();
			markTypeManager.createMarkType(markType);
		}
	}

	/**
	 * For each branch, gives every unit listed in unitCountMap that many identifiers, with logic
	 * ids running per unit type. Two SERVICE_POINT units with counts 3 and 2 get logic ids 1, 2, 3
	 * and then 4, 5. Units not in the map get no identifiers and do not move the count on.
	 */
	private void updateBranchUnits(List<BranchJpa> branches, Map<String, Integer> unitCountMap) throws QException {
		for (BranchJpa branch : branches) {
			logicIdMap = new HashMap<>();
			for (BranchUnitJpa branchUnit : branch.getUnits()) {
				String name = branchUnit.getName();
				// Follows profile unit to global unit to template to read the unit type; each link
				// must be non-null.
				UnitType unitType = branchUnit.getProfileUnit().getGlobalUnit().getUnitTemplate().getUnitType();
				Integer unitTypeCount = logicIdMap.get(unitType);
				if (unitTypeCount == null) {
					unitTypeCount = 1;
				}
				// The key is the type name, a colon and the unit name, such as "SERVICE_POINT:WS".
				Integer noOfUnits = unitCountMap.get(unitType.name() + ':' + name);
				if (noOfUnits != null) {
					branchUnit.setNumberOfUnits(noOfUnits);
					for (int i = 0; i < noOfUnits; i++) {
						BranchUnitIdentifierJpa identifier = getBranchUnitIdentifier(branchUnit, unitTypeCount + i,
								i + 1);
						identifier = branchUnitIdentifierDaoDao.update(identifier);
						branchUnit.getIdentifiers().add(identifier);
					}
					// Stores the next free logic id for this type, so the next unit of the same
					// type in this branch continues from it.
					unitTypeCount += noOfUnits;
					logicIdMap.put(unitType, unitTypeCount);
				}
			}
			// Saves the branch with the updated unit counts and identifiers.
			branchDao.update(branch);
		}
	}

	/**
	 * Offset 1 reuses the unit's first existing identifier, so the list must be non-empty or
	 * get(0) throws; higher offsets get new ones. Names are the unit name for offset 1 and the
	 * name plus the offset after that, so "WS", "WS2", "WS3".
	 */
	private BranchUnitIdentifierJpa getBranchUnitIdentifier(BranchUnitJpa unit, int logicId, int unitOffSet) {
		BranchUnitIdentifierJpa identifier = null;
		if (unitOffSet == 1) {
			identifier = unit.getIdentifiers().get(0);
			if (identifier == null) {
				identifier = new BranchUnitIdentifierJpa();
			}
		} else {
			identifier = new BranchUnitIdentifierJpa();
		}
		String name = unit.getName();
		if (unitOffSet > 1) {
			name += unitOffSet;
		}
		identifier.setName(name);
		identifier.setLogicId(logicId);
		identifier.setBranchUnit(unit);
		return identifier;
	}

	/**
	 * Converts the DTO with queueTransformer and stores it through branchDao's update.
	 */
	@Override
	public void saveQueue(QueueDTO dtoQueue) throws QException {
		QueueJpa entity = queueTransformer.dtoToJpa(dtoQueue);
		branchDao.update(entity);
	}
}
