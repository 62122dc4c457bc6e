/*
 * Creates a synthetic data set from a ValidationConfiguration tree and can remove it again. The
 * data covers branch profiles, queue engines, branches, users, service groups, services, delivered
 * services, outcomes, segmentation rules with queues, work profiles, units and customers. Every
 * write goes through the injected ValidatorEngine, and this class only decides what to create, in
 * what order and under which generated names. The public entry points bind a Shiro subject to the
 * current thread and clear it in finally. handleDataConfiguration walks the tree depth first, per
 * branch profile: queue engines with branches and users, then service groups, then equipment
 * units; customers and user counts follow once at the end. Instance counters carry over between
 * these calls and feed the generated names and host ids, so the call order decides the results.
 */
package com.raltarel.qp.validation;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.domain.CallingRuleDto;
import com.raltarel.qp.api.domain.DeliveredServiceDto;
import com.raltarel.qp.api.domain.OutcomeDto;
import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.api.domain.QueuingType;
import com.raltarel.qp.api.domain.RuleConditionDto;
import com.raltarel.qp.api.domain.SegmentationDto;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.api.domain.WorkProfileDto;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.validation.config.ValidationConfigBase;
import com.raltarel.qp.validation.config.ValidationConfigBranch;
import com.raltarel.qp.validation.config.ValidationConfigBranchProfile;
import com.raltarel.qp.validation.config.ValidationConfigCustomer;
import com.raltarel.qp.validation.config.ValidationConfigDeliveredService;
import com.raltarel.qp.validation.config.ValidationConfigEquipmentProfile;
import com.raltarel.qp.validation.config.ValidationConfigHelper;
import com.raltarel.qp.validation.config.ValidationConfigQAgent;
import com.raltarel.qp.validation.config.ValidationConfigSegmentationRule;
import com.raltarel.qp.validation.config.ValidationConfigService;
import com.raltarel.qp.validation.config.ValidationConfigServiceGroup;
import com.raltarel.qp.validation.config.ValidationConfigUnit;
import com.raltarel.qp.validation.config.ValidationConfigUser;
import com.raltarel.qp.validation.config.ValidationConfigWorkProfile;
import com.raltarel.qp.validation.config.ValidationConfigWorkProfileException;
import com.raltarel.qp.validation.config.ValidationConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.Factory;
import org.apache.shiro.util.ThreadState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The fields below are plain instance state of this session bean: useDefaults, branchProfileIndex
 * and jiqlCount are set again at the start of each handleDataConfiguration run, while
 * workProfileCounter is never reset in this class.
 */
@Stateless
public class ValidatorBean implements Validator {

  private static final Logger log = LoggerFactory.getLogger(ValidatorBean.class);

  // Configuration specifics
  public Integer NO_OF_JIQLS = 1;

  // Branch Profiles
  public Integer BRANCH_PROFILES = 1;

  // Branches
  public Integer BRANCHES_PER_JIQL = 100;

  // Users
  public Integer USERS_PER_BRANCH = 10;
  public String USER_ROLES = "Reception,Workstation,Calendar";
  /**
   * Split once when the instance is created, so this array holds the three role names taken from
   * USER_ROLES at that moment; assigning a new USER_ROLES string later does not change it.
   */
  public String[] USER_ROLES_LIST = USER_ROLES.split(",");

  // Queueing profiles
  public Integer QUEUEING_PROFILES = 1;

  // Service group specifics
  public Integer SERVICE_GROUPS = 3;
  public Integer SERVICES_PER_GROUP = 4;
  public Integer DELIVERED_SERVICES_PER_SERVICE = 5;
  public Integer OUTCOMES_PER_DELIVERED_SERVICE = 2;
  public Integer SEGMENTATION_RULES_PER_SERVICE_GROUP = 3;
  /**
   * Computed when the field is initialised as 3 + 1 = 4: one queue per segmentation rule plus the
   * service group's default queue, which is the count that handleServiceGroups and
   * addSegmenationRules produce. It does not follow later changes to
   * SEGMENTATION_RULES_PER_SERVICE_GROUP.
   */
  public Integer QUEUES_PER_SERVICE_GROUP = SEGMENTATION_RULES_PER_SERVICE_GROUP + 1;

  // Appointment resource specifics
  public Integer APPOINTMENT_RESOURCES_PER_QUEUE = 1;

  // Work profile specifics
  public Integer WORK_PROFILES_PER_GROUP = 1;
  public String WORK_PROFILE_DEFAULT_RULE = "order by $callOrder.maxWaitTime";

  // HW setup Specifics
  public Integer EQUIPMENT_PROFILES = 1;

  // Customers
  public Integer NO_OF_CUSTOMERS = 1000;

  // Names
  public String BRANCH_PROFILE_PREFIX = "BranchProfile";
  /**
   * Generated names join a prefix and hierarchical index parts with "-". For example, the third
   * branch of the first queue engine in branch profile 1 becomes "Branch-1-1-3", and that queue
   * engine itself is "JIQL-1-1".
   */
  public String JIQL_NAME_PREFIX = "JIQL";
  public String BRANCH_PREFIX = "Branch";
  public String SERVICE_GROUP_PREFIX = "ServiceGroup";
  public String SERVICE_PREFIX = "Service";
  public String QUEUE_PREFIX = "Queue";
  public String USER_PREFIX = "User";
  public String DELIVERED_SERVICE_PREFIX = "DeliveredService";
  /**
   * Unlike the other prefixes, this one is followed directly by the index with no "-" between them
   * (see addDeliveredServices), which gives names such as "Outcome1-2-3-1-1".
   */
  public String OUTCOME_PREFIX = "Outcome";
  public String SEGMENTATION_RULE_PREFIX = "SegmentationRule";
  public String WORK_PROFILE_PREFIX = "WorkProfile";
  public String CUSTOMER_FNAME_PREFIX = "Kim";
  public String CUSTOMER_LNAME_PREFIX = "Johansson";

  // Misc
  private boolean useDefaults = false;
  /**
   * One-based number of the branch profile currently being built. It is reset to 1 per run and
   * incremented after each profile. It also goes into the QAgent, service group, user and
   * branch-profile name indexes, so profiles created from different configuration entries are
   * numbered consecutively.
   */
  private int branchProfileIndex = 1;
  /**
   * Next generated host id for createQueueEngine. Each created queue engine takes the current
   * value and then increments it, so with defaults the first engine gets host id "1".
   */
  private int jiqlCount = 1;
  /**
   * Suffix for unnamed work profiles. It increments once per generated name and keeps counting
   * across service groups, branch profiles and runs on this instance.
   */
  private int workProfileCounter = 1;
  private String currentQAgentIp = "";

  // Whether unit templates are created before the units of an equipment profile.
  private static boolean enhanceUnitTemplates = true;

  /**
   * Builds the QueueDTO objects for default, segmentation and pool queues; those objects are then
   * passed to the engine or placed in service group DTOs.
   */
  private ValidationQueueUtil queueUtil;

  /**
   * Performs every persistence and lookup step for this bean: creating, removing and publishing
   * entities, and reading condition templates.
   */
  @EJB
  private ValidatorEngine engine;
  /**
   * Calls made through this injected reference pass through the container, which is what lets the
   * REQUIRES_NEW attribute on removeDataStep1, removeDataStep2 and removeDataStep3 take effect;
   * calling those methods on this directly would not start new transactions.
   */
  @EJB
  Validator validator;

  /**
   * The queue helper is created here rather than injected, so each bean instance owns its own
   * helper.
   */
  public ValidatorBean() {
    queueUtil = new ValidationQueueUtil();
  }

  /**
   * Checks if data has been created in the database.
   *
   * @throws QException
   */
  @Override
  public boolean alreadyInitialized() throws QException {
    // Starts as an empty list so that a failing engine call makes the method return false instead
    // of propagating the exception.
    List<BranchDTO> branches = new ArrayList<BranchDTO>();
    try {
      branches = engine.getBranches();
    } catch (Exception e) {
      log.error("Unable to fetch list of branches whcn checking if data exists.", QException.getQPStackTrace(e));
    }

    // True as soon as at least one branch exists; other entity types are not inspected.
    return branches.size() != 0;
  }

  /**
   * Removes all statistic data in the database. Not implemented.
   *
   * @throws QException
   */
  @Override
  public void removeStatData() throws QException {
    throw new QException(QExceptionCode.E1010, new String[]{"Not implemented."});
  }

  /**
   * Removes all data in the database.
   *
   * @throws QException
   */
  @Override
  public void removeData() throws QException {
    // The bound subject must be cleared on this thread afterwards, which the finally block does
    // even when a step throws.
    ThreadState threadState = createThreadState();

    try {
      // Each step runs in its own transaction.
      validator.removeDataStep1();
      // Because every step commits on its own, a failure in step 2 or 3 leaves the removals of the
      // earlier steps committed.
      validator.removeDataStep2();
      validator.removeDataStep3();
    } finally {
      threadState.clear();
    }
  }

  /**
   * Runs in a transaction of its own, so its removals are committed before removeDataStep2 deletes
   * users and branches.
   */
  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void removeDataStep1() throws QException {
    // order: workprofile-entities, servicegroup-entities, outcome-entities, detatch users.
    engine.removeWorkProfiles();
    engine.removeServicesAndServiceGroups();
    engine.removeOutcomes();
    engine.detatchUsers();
  }

  /**
   * Runs in a new transaction after step 1 has committed, so it no longer depends on the work
   * profiles, services, service groups and outcomes removed there.
   */
  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void removeDataStep2() throws QException {
    // order: users, branches, branch-profiles and customers.
    engine.removeUsers();
    engine.removeBranches();
    engine.removeBranchProfiles();
    engine.removeCustomers();
  }

  /**
   * Queue engines are removed last, in a separate transaction, after the branches that refer to
   * them were removed in step 2.
   */
  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void removeDataStep3() throws QException {
    // remove the remaining queue engines
    engine.removeQueueEngines();
  }
  /**
   * Creating test data from a configuration file is not implemented.
   *
   * @param filename
   * @throws QException
   */
  @Override
  public void createData(String filename) throws QException {
    throw new QException(QExceptionCode.E1010, new String[]{"Not implemented."});
  }

  /**
   * Creates test data using the default settings.
   *
   * @throws QException
   */
  @Override
  public void createDefaultData() throws QException {
    // With createDefaults set and no other settings, every level falls back to the public default
    // fields. Traced through the handlers, that gives one branch profile, one queue engine, 100
    // branches with 10 users each, and 3 service groups. Each service group gets 4 services with 5
    // delivered services of 2 outcomes each, 3 segmentation queues plus a default queue, and one
    // work profile. It also gives the default units and 1000 customers.
    ValidationConfiguration configuration = new ValidationConfiguration();
    configuration.setCreateDefaults(true);
    createData(configuration);
  }

  @Override
  public void createData(ValidationConfiguration configuration) throws QException {
    ThreadState threadState = createThreadState();

    // Read before any data is handled, so handleEquipmentProfile sees the flag that belongs to
    // this configuration.
    enhanceUnitTemplates = configuration.isEnhanceTemplates();

    try {
      // Any Throwable raised while building the data is logged and printed here and not rethrown,
      // and the list of profile ids that is returned is dropped, so callers of this method get
      // neither an exception nor the ids.
      handleDataConfiguration(configuration);
    } catch (Throwable t) {
      log(t.getMessage());
      t.printStackTrace();
    } finally {
      threadState.clear();
    }
  }

  /**
   * Creates data test data using the class-based structure.
   *
   * @param configuration
   * @throws QException
   */
  @Override
  public List<Integer> handleDataConfiguration(ValidationConfiguration configuration) throws QException {
    List<Integer> profileIds = new LinkedList<Integer>();
    // Checked before useDefaults is read, so a null configuration leaves all counters untouched.
    if (configuration == null) {
      throw new IllegalArgumentException("Cannot create testdata with null argument");
    }
    useDefaults = configuration.isCreateDefaults();
    log("Starting to generate testdata.");
    // A default branch profile is added only when the list is null or empty; a configured list is
    // used as given even when useDefaults is true.
    if (useDefaults && (configuration.getBranchProfiles() == null || configuration.getBranchProfiles().size() == 0)) {
      log("Using default branch profile.");
      List<ValidationConfigBranchProfile> profiles = new ArrayList<ValidationConfigBranchProfile>(1);
      ValidationConfigBranchProfile profile = new ValidationConfigBranchProfile();
      profile.setCount(BRANCH_PROFILES);
      profiles.add(profile);
      configuration.setBranchProfiles(profiles);
    }
    // Resetting both counters here makes generated names and host ids start from 1 again on each
    // run, for example "BranchProfile-1" and host id "1".
    branchProfileIndex = 1;
    jiqlCount = 1;

    if (configuration.getBranchProfiles() != null && configuration.getBranchProfiles().size() > 0) {
      for (ValidationConfigBranchProfile profile : configuration.getBranchProfiles()) {
        // Only name or count allowed, this sets the value to 1 for count if name was set
        if (resetCountIfNameParameterFound(profile)) {
          log("Branch profile name parameter found, will create one named branch profile: " + profile.getName());
        }
        // The index is incremented after each created profile and not after each configuration
        // entry. Entries with counts 2 and 1 therefore produce profiles 1, 2 and 3.
        for (int i = 0; i < profile.getCount(); i++) {
          Integer profileId = handleBranchProfile(profile);
          branchProfileIndex++;
          profileIds.add(profileId);
        }
      }
    } else {
      log("No branch profiles configured.");
    }

    // Customers do not belong to any branch profile and are created once after all profiles, even
    // when no profiles are configured.
    handleCustomers(configuration.getCustomers());
    // update branch usercounts
    engine.updateUserCount();
    
    log("Done generating testdata.");
    // Ids appear in creation order, one per created branch profile.
    return profileIds;
  }

  /**
   * Creating test data from a properties file is not implemented.
   *
   * @param properties
   * @throws QException
   */
  @Override
  public void createData(Properties properties) throws QException {
    throw new QException(QExceptionCode.E1010, new String[]{"Not implemented."});
  }

  /**
   * Creates data test data using a XML document.
   *
   * @param testStructure
   * @throws QException
   */
  @Override
  public void createData(Document testStructure) throws QException {
    try {
      // A JAXB conversion failure is rethrown as a QException with code E5052; errors raised later
      // while building data are only logged by createData(ValidationConfiguration).
      ValidationConfiguration configuration = ValidationConfigHelper.convertFromDOM(testStructure);
      createData(configuration);
    } catch (JAXBException jaxbe) {
      throw new QException("Unable to transform XML Document into class-based structure " + jaxbe.getMessage(), QExceptionCode.E5052);
    }

  }

  /**
   * Publishes the branch configurations for a branch profile id.
   *
   * @param profileId
   * @throws QException
   */
  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void publishBranchConfiguration(Integer profileId) throws QException {
    // Unlike publishBranchConfigurations, this method binds no Shiro subject to the thread itself
    // and runs in a new transaction of its own.
    log("Publishing branch configurations for profile " + profileId);
    engine.publishBranchConfig(profileId);
    log("Done publishing branch configuration.");
  }

  /**
   * Publishes the branch configurations for all branches in a range.
   *
   * @param startBranch
   *          the lower id for finding branches to publish.
   * @param endBranch
   *          the higher id for finding branches to publish.
   * @param sleepTimeSeconds
   * @throws QException
   */
  @Override
  public void publishBranchConfigurations(Integer startBranch, Integer endBranch, Integer sleepTimeSeconds) throws QException {
    // The subject stays bound for the whole range publication, including any sleeps the engine
    // performs between branches, and is cleared in finally.
    ThreadState threadState = createThreadState();
    try {
      log("Publishing branch configurations for branches with ID in range " + startBranch + " to " + endBranch);
      engine.publishBranchConfigs(startBranch, endBranch, sleepTimeSeconds);
      log("Done publishing branch configuration.");
    } finally {
      threadState.clear();
    }
  }

  private Integer handleBranchProfile(ValidationConfigBranchProfile profile) throws QException {
    // An unnamed profile is named from the running index, for example "BranchProfile-2" for the
    // second profile of a run.
    String profileName = (profile.getName() != null? profile.getName(): BRANCH_PROFILE_PREFIX + "-" + branchProfileIndex);

    // The profile must exist first, because queue engines, branches, users, service groups and
    // units below are attached to it by name or by id.
    Integer profileId = engine.createBranchProfile(profileName);

    // The index is passed as a string because it becomes the first part of the generated QAgent
    // and branch names, for example "JIQL-1-1".
    handleQAgents(profile.getQagents(), "" + branchProfileIndex, profileName);
    handleServiceGroups(profile.getServiceGroups(), "" + branchProfileIndex, profileName);
    // The returned map can be null when there are no equipment settings; it is handed to
    // setBranchesSaved unchanged.
    Map<String, Integer> unitCountMap = handleEquipmentProfile(profile.getEquipmentProfile(), profileId, profile.getQagents());
    engine.setBranchesSaved(unitCountMap);
    return profileId;
  }

  private Map<String, Integer> handleEquipmentProfile(ValidationConfigEquipmentProfile equipmentProfile, Integer branchProfileId, List<ValidationConfigQAgent> qagents) throws QException {

    // When useDefaults is set, the default layout is built here: vision, reception, cinematic and
    // nine workstations. The loop below skips vision and cinematic with a warning, so only a
    // reception unit (count 1) and a workstation unit (count 9) are created and counted.
    if (equipmentProfile == null) {
      if (useDefaults) {
        log("Using default Equipment profile settings.");
        // Create a default setup
        equipmentProfile = new ValidationConfigEquipmentProfile();
        List<ValidationConfigUnit> units = new LinkedList<ValidationConfigUnit>();
        ValidationConfigUnit vision = new ValidationConfigUnit();
        vision.setType("vision");
        units.add(vision);

        ValidationConfigUnit reception = new ValidationConfigUnit();
        reception.setType("reception");
        units.add(reception);

        ValidationConfigUnit cinematic = new ValidationConfigUnit();
        cinematic.setType("cinematic");
        units.add(cinematic);

        ValidationConfigUnit workstation = new ValidationConfigUnit();
        workstation.setType("workstation");
        workstation.setCount(9);
        units.add(workstation);

        equipmentProfile.setUnits(units);
      } else {
        log("No Equipment profile settings.");
        return null;
      }
    }

    // When the flag is set, unit templates are created once per equipment profile, before any unit
    // that might refer to them.
    if (enhanceUnitTemplates) {
      engine.createUnitTemplates();
    }

    // Without defaults, an equipment profile that lists no units creates nothing and returns null,
    // so setBranchesSaved receives no counts.
    if (equipmentProfile.getUnits() == null || equipmentProfile.getUnits().size() == 0) {
      if (!useDefaults) {
        return null;
      }
      log("Setting up default units.");
    }

    // A unit named "GW1745" is created for every profile that reaches this point, before and
    // regardless of the configured units.
    engine.createUnit(branchProfileId, "GW1745", ValidatorStrings.GW1745);

    // Number of units per "unit type:name" key
    Map<String, Integer> noOfUnits = new HashMap<>();
    // Every branch that leads to unit creation assigns this variable, so no unit type carries over
    // from one loop pass to the next.
    UnitType currentUnitType = null;
    for (ValidationConfigUnit unit : equipmentProfile.getUnits()) {
      if (unit != null) {
        // A null type cannot be matched, so the entry is logged and skipped, and the remaining
        // entries are still processed.
        if (unit.getType() == null) {
          log.error("Cannot create unit with null type [{}]. Tries to continue with next.", unit);
          continue;
        }

        String internalType = null;
        // A non-empty template overrides the type mapping below; the type then only decides which
        // category the unit is counted under, through getUnitType.
        if (unit.getTemplate() != null && !unit.getTemplate().equals("")) {
          internalType = unit.getTemplate();
          currentUnitType = getUnitType(unit.getType());
        } else if (unit.getType().equalsIgnoreCase("workstation")) {
          internalType = ValidatorStrings.WEB_SERVICEPOINT;
          currentUnitType = UnitType.SERVICE_POINT;
        } else if (unit.getType().equalsIgnoreCase("workstation-display")) {
          internalType = ValidatorStrings.WEB_SERVICEPOINT_DISPLAY;
          currentUnitType = UnitType.SERVICE_POINT;
        } else if (unit.getType().equalsIgnoreCase("reception")) {
          internalType = ValidatorStrings.WEB_ENTRYPOINT;
          currentUnitType = UnitType.ENTRY_POINT;
        } else if (unit.getType().equalsIgnoreCase("3110")) {
          internalType = ValidatorStrings.TP3110;
          currentUnitType = UnitType.ENTRY_POINT;
        } else if (unit.getType().equalsIgnoreCase("D948")) {
          internalType = ValidatorStrings.PresentationPoint_D948;
          currentUnitType = UnitType.DISPLAY_POINT;
        } else if (unit.getType().equalsIgnoreCase("visit-app")) {
          internalType = ValidatorStrings.VISIT_APP;
          currentUnitType = UnitType.ENTRY_POINT;
        } else if (unit.getType().equalsIgnoreCase("vision")) {
          log.warn("Type Vision not implemented yet.");
          continue;
        } else if (unit.getType().equalsIgnoreCase("cinematic")) {
          log.warn("Type Cinematic not implemented yet.");
          continue;
        } else {
          log.warn("Unable to create unit, unknown type: " + unit.getType());
          continue;
        }

        if (internalType != null) {
          // The unit name falls back from the configured name to the prefix and then to the type
          // itself, for example "workstation".
          String name = unit.getName();
          if (name == null) {
            name = unit.getPrefix();
          }
          if (name == null) {
            name = unit.getType();
          }
          // createUnit is called once per configuration entry; the count is not passed to it and
          // is only recorded in the map returned to setBranchesSaved.
          engine.createUnit(branchProfileId, name, internalType);
          Integer unitCount = unit.getCount();
          if (unitCount == null) {
            unitCount = 1;
          }
          if (currentUnitType != null) {
            // For example, the default workstation entry yields the key
            // "SERVICE_POINT:workstation" with value 9. If two entries share a type and a name,
            // the later entry's count replaces the earlier one.
            String key = currentUnitType.name() + ':' + name;
            noOfUnits.put(key, unitCount);
          } else {
            log.warn("Unknown unit type for templated unit, not counted: " + unit.getType());
          }
        }
      }
    }

    if (qagents != null && qagents.size() > 0) {
      // Resets the host-id counter once more after the units; jiqlCount is set to 1 again at the
      // start of the next run.
      jiqlCount = 1;
      for (ValidationConfigQAgent qagent : qagents) {
        // Only an agent with an IP address, a count of exactly one and an explicit host id has
        // that IP applied to the units of its host.
        if (qagent.getIp() != null && qagent.getCount() == 1 && qagent.getHostId() != null) {
          // assume that it is for this jiql
          engine.setIpAdressesForUnits(qagent.getHostId(), qagent.getIp());
        }
      }
    }
    return noOfUnits;
  }

  /**
   * Maps the configured type names case-insensitively to unit categories, for example "3110" to
   * ENTRY_POINT. Any other name, such as "vision", returns null, and the caller then logs the unit
   * as not counted.
   */
  private UnitType getUnitType(String type) {
    if (type.equalsIgnoreCase("workstation") || type.equalsIgnoreCase("workstation-display")) {
      return UnitType.SERVICE_POINT;
    } else if (type.equalsIgnoreCase("reception") || type.equalsIgnoreCase("3110") || type.equalsIgnoreCase("visit-app")) {
      return UnitType.ENTRY_POINT;
    } else if (type.equalsIgnoreCase("D948")) {
      return UnitType.DISPLAY_POINT;
    }
    return null;
  }

  private void handleQAgents(List<ValidationConfigQAgent> agents, String parentIndex, String branchProfileName) throws QException {

    // With defaults, a missing or empty list is replaced by one agent entry of count NO_OF_JIQLS.
    // Without defaults, no queue engines are created, and so no branches or users hang below them.
    if (agents == null || agents.size() == 0) {
      if (useDefaults) {
        log("Using default QAgent settings.");
        agents = new ArrayList<ValidationConfigQAgent>(1);
        ValidationConfigQAgent agent = new ValidationConfigQAgent();
        agent.setCount(NO_OF_JIQLS);
        agents.add(agent);
      } else {
        log("No QAgent settings, QAgents, Branches and Users will not be created.");
      }
    }

    if (agents != null && agents.size() > 0) {
      for (ValidationConfigQAgent agent : agents) {
        handleQAgent(agent, parentIndex, branchProfileName);
      }
    }
  }

  private void handleQAgent(ValidationConfigQAgent agent, String parentIndex, String branchProfileName) throws QException {

    // Normalisation can turn the count into 1 here, which the loop bound and the host-id check
    // below depend on.
    if (resetCountIfNameParameterFound(agent)) {
      log("QAgent name parameter found, will create one named QAgent: " + agent.getName());
    }

    for (int i = 1; i <= agent.getCount(); i++) {
      // Generated names combine the prefix, the branch profile index and the 1-based agent number,
      // for example "JIQL-1-2" for the second engine of profile 1; a configured name replaces this
      // for the single allowed instance.
      String name = ((agent.getPrefix() != null? agent.getPrefix(): JIQL_NAME_PREFIX) + "-" + parentIndex + "-" + i);
      name = (agent.getName() != null? agent.getName(): name);

      // By default the host id is the running counter, so the second engine created in a run gets
      // "2"; an explicit host id is used only when exactly one engine is created from this entry.
      String hostId = "" + jiqlCount;
      if (i == 1 && agent.getCount() == 1 && agent.getHostId() != null) {
        hostId = agent.getHostId();
      }

      // The returned engine id ties every branch created below to this queue engine.
      String queueEngineId = engine.createQueueEngine(hostId, name);
      jiqlCount++;

      // Create this JIQLs Branches
      handleBranches(agent.getBranches(), parentIndex + "-" + i, branchProfileName, queueEngineId);
    }
  }

  private void handleBranches(List<ValidationConfigBranch> branches, String parentIndex, String branchProfileName, String queueEngineId) throws QException {

    // With defaults, a missing or empty list becomes one entry of count BRANCHES_PER_JIQL, 100.
    // Without defaults, this queue engine gets no branches.
    if (branches == null || branches.size() == 0) {
      if (useDefaults) {
        log("Using default Branch settings.");
        branches = new ArrayList<ValidationConfigBranch>(1);
        ValidationConfigBranch branch = new ValidationConfigBranch();
        branch.setCount(BRANCHES_PER_JIQL);
        branches.add(branch);
      } else {
        log("No Branch settings, Branches and Users will not be created.");
      }
    }

    if (branches != null && branches.size() > 0) {
      for (ValidationConfigBranch branch : branches) {
        handleBranch(branch, parentIndex, branchProfileName, queueEngineId);
      }
    }
  }

  private void handleBranch(ValidationConfigBranch branch, String parentIndex, String branchProfileName, String queueEngineId) throws QException {

    // After normalisation, a named branch always has a count of 1 and so takes the single-branch
    // path below.
    if (resetCountIfNameParameterFound(branch)) {
      log("Branch name parameter found, will create one named Branch: " + branch.getName());
    }

    boolean createUsers = true;
    // A single branch is created with all of its configured attributes and a name such as
    // "Branch-1-1-1", unless a name is configured.
    if (branch.getCount() == 1) {
      String name = (branch.getPrefix() != null? branch.getPrefix(): BRANCH_PREFIX) + "-" + parentIndex + "-" + 1;
      name = branch.getName() != null? branch.getName(): name;
      engine.createBranch(
          branchProfileName,
          queueEngineId,
          name,
          branch.isMobile(),
          branch.getTimeZoneId(),
          branch.getDescription(),
          branch.getOpeningHour(),
          branch.getClosingHour(),
          branch.getParameters());
    } else {
      // Fast-track creation of several branches
      String prefix = (branch.getPrefix() != null? branch.getPrefix(): BRANCH_PREFIX) + "-" + parentIndex + "-";

      List<Integer> branchIds = engine.createBranches(branchProfileName, queueEngineId, prefix, branch.getCount());

      // A single user setting lets the users for all branches be created in one fast-track call
      if (branch.getUsers() != null && branch.getUsers().size() == 1) {

        ValidationConfigUser user = branch.getUsers().get(0);
        // This prefix uses only the branch profile index, for example "User-1-".
        String userPrefix = ((user.getPrefix() != null? user.getPrefix(): USER_PREFIX) + "-" + branchProfileIndex + "-");

        // Create the users for the branches.
        engine.createUsersFastTrack(branchProfileName, branchIds, user.getRoles(), userPrefix, user.getCount());

        // The users are already created, so they are not created again below.
        createUsers = false;
      }
    }

    // Create this Branches Users
    if (createUsers) {
      // The branch names are rebuilt with the same formula used at creation time, so that each
      // user set is attached to an existing branch.
      for (int i = 1; i <= branch.getCount(); i++) {
        String branchName = ((branch.getPrefix() != null? branch.getPrefix(): BRANCH_PREFIX) + "-" + parentIndex + "-" + i);
        branchName = branch.getName() != null? branch.getName(): branchName;
        // The last argument, for example "1-3" for branch 3 of profile 1, gives per-branch user
        // names such as "User-1-3-…".
        handleUsers(branch.getUsers(), branchProfileName, branchName, branchProfileIndex + "-" + i);
      }
    }
  }

  private void handleUsers(List<ValidationConfigUser> users, String branchGroupName, String branchName, String branchProfilePrefix) throws QException {

    // With defaults, a missing or empty list becomes one entry of USERS_PER_BRANCH (10) users.
    // Without defaults, the branch gets no users.
    if (users == null || users.size() == 0) {
      if (useDefaults) {
        log("Using default User settings.");
        users = new ArrayList<ValidationConfigUser>(1);
        ValidationConfigUser user = new ValidationConfigUser();
        user.setCount(USERS_PER_BRANCH);
        users.add(user);
      } else {
        log("No User settings, Users will not be created.");
      }
    }

    if (users != null && users.size() > 0) {
      for (ValidationConfigUser user : users) {
        handleUser(user, branchGroupName, branchName, branchProfilePrefix);
      }
    }
  }

  private void handleUser(ValidationConfigUser user, String branchGroupName, String branchName, String branchProfilePrefix) throws QException {

    if (resetCountIfNameParameterFound(user)) {
      log("User name parameter found, will create one named User: " + user.getName());
    }

    // Only a named user with a count of 1 is created under its exact name; every other case goes
    // through the bulk call with a generated prefix.
    if (user.getCount() == 1 && user.getName() != null) {
      engine.createUser(branchGroupName, branchName, user.getRoles(), user.getName());
    } else {
      // A missing offset becomes 0 and is passed to the engine together with the prefix and count
      // for the generated users.
      Integer userIdOffset = user.getUserIdOffset() != null ? user.getUserIdOffset().intValue() : 0;
      String prefix = (user.getPrefix() != null ? user.getPrefix() : USER_PREFIX) + "-" + branchProfilePrefix + "-";
      engine.createUsers(branchGroupName, branchName, user.getRoles(), prefix, user.getCount(), userIdOffset);
    }
  }

  private void handleServiceGroups(List<ValidationConfigServiceGroup> serviceGroups, String parentIndex /* branch profile */, String branchProfileName) throws QException {

    // With defaults, a missing or empty list becomes one entry of SERVICE_GROUPS, 3.
    if (serviceGroups == null || serviceGroups.size() == 0) {
      if (useDefaults) {
        log("Using default Service group settings.");
        serviceGroups = new ArrayList<ValidationConfigServiceGroup>(1);
        ValidationConfigServiceGroup serviceGroup = new ValidationConfigServiceGroup();
        serviceGroup.setCount(SERVICE_GROUPS);
        serviceGroups.add(serviceGroup);
      } else {
        log("No Service group settings, Service Groups, Services, Queues, Delivered services and Outcomes will not be created.");
      }
    }

    // add pools
    createPools();

    if (serviceGroups != null && serviceGroups.size() > 0) {
      // The counter runs across all configuration entries, so the groups of one profile get
      // indexes 1, 2, 3 and so on regardless of which entry produced them.
      int counter = 1;
      for (ValidationConfigServiceGroup serviceGroup : serviceGroups) {
        if (resetCountIfNameParameterFound(serviceGroup)) {
          log("Service group name parameter found, will create one named Service Group: " + serviceGroup.getName());
        }

        for (int i = 1; i <= serviceGroup.getCount(); i++) {
          // For example, the second group of profile 1 gets the default queue name "Queue-1-2-0"
          // and the child index "1-2".
          String queueName = getDefaultQueueName(serviceGroup, parentIndex, counter);
          String subParentIndex = parentIndex + "-" + counter;

          ServiceGroupDto serviceGroupDto = new ServiceGroupDto();
          // Every generated service group uses the VIRTUAL queuing type; this is not configurable.
          serviceGroupDto.setQueuingType(QueuingType.VIRTUAL);
          // Create the default queue
          QueueDTO queue = queueUtil.getQueue(queueName, 0, 999);

          serviceGroupDto.setDefaultQueue(queue);

          // Create Services
          addServices(serviceGroup.getServices(), serviceGroupDto, subParentIndex);

          // Create the segmentation rules
          addSegmenationRules(serviceGroup.getSegmentationRules(), subParentIndex, serviceGroupDto);

          // Save the service group
          engine.saveServiceGroup(serviceGroupDto, branchProfileName);

          // Create work profile(s)
          if (serviceGroup.getWorkProfiles() != null && serviceGroup.getWorkProfiles().size() > 0) {
            for (ValidationConfigWorkProfile validationConfigWorkProfile : serviceGroup.getWorkProfiles()) {
              addWorkProfiles(validationConfigWorkProfile, subParentIndex, serviceGroupDto, branchProfileName);
            }
          } else {
            addWorkProfiles(serviceGroup.getWorkProfile(), subParentIndex, serviceGroupDto, branchProfileName);
          }

          counter++;
        }
      }
    }
  }

  /**
   * A configured default queue name wins. Otherwise the suffix 0 keeps the default queue apart
   * from the segmentation queues, which are numbered from 1, for example "Queue-1-2-0" versus
   * "Queue-1-2-1".
   */
  protected String getDefaultQueueName(ValidationConfigServiceGroup serviceGroup, String parentIndex, int counter) {
    if (serviceGroup.getDefaultQueueName() != null) {
      return serviceGroup.getDefaultQueueName();
    } else {
      return QUEUE_PREFIX + "-" + parentIndex + "-" + counter + "-" + 0;
    }
  }

  /**
   * Saves the user pool queue and then the service pool queue produced by queueUtil; the work
   * profiles can later add these same pools through addQueuePools.
   */
  private void createPools() throws QException {
    engine.saveQueue(queueUtil.getUserPoolQueue());
    engine.saveQueue(queueUtil.getServicePoolQueue());
  }

  private void addServices(List<ValidationConfigService> services, ServiceGroupDto serviceGroup, String parentIndex) throws QException {

    // With defaults, a missing or empty list becomes one entry of SERVICES_PER_GROUP, 4.
    if (services == null || services.size() == 0) {
      if (useDefaults) {
        log("Using default Service settings.");
        services = new ArrayList<ValidationConfigService>(1);
        ValidationConfigService service = new ValidationConfigService();
        service.setCount(SERVICES_PER_GROUP);
        services.add(service);
      } else {
        log("No Service settings, Services, Delivered services and Outcomes will not be created.");
      }
    }

    List<ServiceDTO> serviceDtos = new ArrayList<>();
    if (services != null && services.size() > 0) {
      // The counter is shared by named and generated services, so service numbers and
      // delivered-service indexes run on across all entries of the group.
      int counter = 1;
      for (ValidationConfigService service : services) {
        if (resetCountIfNameParameterFound(service)) {
          log("Service name parameter found, will create one named Service : " + service.getName());
        }

        // A named service yields one DTO that takes its descriptions from the configuration. An
        // unnamed entry yields count DTOs named like "Service-1-2-3", whose descriptions default
        // to that name.
        if (service.getName() != null) {
          ServiceDTO serviceDto = createServiceDTO(service.getName(), service);
          // create the delivered service for this service
          addDeliveredServices(service.getDeliveredServices(), parentIndex + "-" + counter, serviceDto);
          if (service.isBookable()) {
            serviceDto.setBookingEnabled(true);
          }
          if (service.isMobile()) {
            serviceDto.setMobileEnabled(true);
          }
          serviceDtos.add(serviceDto);
          counter++;
        } else {
          String prefix = (service.getPrefix() != null? service.getPrefix(): SERVICE_PREFIX) + "-" + parentIndex;
          for (int i = 1; i <= service.getCount(); i++) {
            String name = prefix + "-" + counter;
            ServiceDTO serviceDto = createServiceDTO(name, null);
            // create the delivered service for this service
            addDeliveredServices(service.getDeliveredServices(), parentIndex + "-" + counter, serviceDto);
            if (service.isBookable()) {
              serviceDto.setBookingEnabled(true);
            }
            if (service.isMobile()) {
              serviceDto.setMobileEnabled(true);
            }
            serviceDtos.add(serviceDto);
            counter++;
          }
        }

      }
    }
    // The group's service list is replaced even when it is empty, so the DTO never keeps services
    // from earlier code paths.
    serviceGroup.setServices(serviceDtos);
  }

  /**
   * Internal and external names are both set to the given name, and each description falls back to
   * that name when the configuration is null or gives none. The service's outcome list starts
   * empty and its target serving time is fixed at 300.
   */
  private ServiceDTO createServiceDTO(String name, ValidationConfigService service) {
    ServiceDTO serviceDto = new ServiceDTO();
    serviceDto.setExternalName(name);
    serviceDto.setInternalName(name);
    if (service != null && service.getInternalDescription() != null) {
      serviceDto.setInternalDescription(service.getInternalDescription());
    } else {
      serviceDto.setInternalDescription(name);
    }
    if (service != null && service.getExternalDescription() != null) {
      serviceDto.setExternalDescription(service.getExternalDescription());
    } else {
      serviceDto.setExternalDescription(name);
    }
    serviceDto.setOutcomes(new ArrayList<OutcomeDto>());
    serviceDto.setTargetServingTime(300);
    return serviceDto;
  }

  private void addDeliveredServices(List<ValidationConfigDeliveredService> deliveredServices, String parentIndex, ServiceDTO service) throws QException {

    // With defaults, a missing or empty list becomes one entry of five delivered services with two
    // outcomes each.
    if (deliveredServices == null || deliveredServices.size() == 0) {
      if (useDefaults) {
        log("Using default Delivered service settings.");
        deliveredServices = new ArrayList<ValidationConfigDeliveredService>(1);
        ValidationConfigDeliveredService deliveredService = new ValidationConfigDeliveredService();
        deliveredService.setCount(DELIVERED_SERVICES_PER_SERVICE);
        deliveredService.setOutcomeCount(OUTCOMES_PER_DELIVERED_SERVICE);
        deliveredServices.add(deliveredService);
      } else {
        log("No Delivered service settings, Delivered services and Outcomes will not be created.");
      }
    }

    List<DeliveredServiceDto> deliveredServiceDtos = new ArrayList<>();
    if (deliveredServices != null && deliveredServices.size() > 0) {
      int counter = 1;
      for (ValidationConfigDeliveredService deliveredService : deliveredServices) {
        if (resetCountIfNameParameterFound(deliveredService)) {
          log("Delivered service name parameter found, will create one named Delivered Service: " + deliveredService.getName());
        }

        for (int i = 1; i <= deliveredService.getCount(); i++) {
          // For example, the first delivered service of service "1-2-3" is named
          // "DeliveredService-1-2-3-1"; a configured name replaces this.
          String deliveredServiceName = DELIVERED_SERVICE_PREFIX + "-" + parentIndex + "-" + counter;
          deliveredServiceName = deliveredService.getName() != null ? deliveredService.getName() : deliveredServiceName;

          DeliveredServiceDto deliveredServiceDto = new DeliveredServiceDto();
          deliveredServiceDto.setName(deliveredServiceName);

          // A null or negative outcome count is written back into the configuration object as 2
          // with defaults and 0 without. Because the object is changed in place, later services
          // that share this configuration see the corrected value.
          if (deliveredService.getOutcomeCount() == null || deliveredService.getOutcomeCount() < 0) {
            if (useDefaults) {
              log("Using default outcome settings.");
              deliveredService.setOutcomeCount(OUTCOMES_PER_DELIVERED_SERVICE);
            } else {
              deliveredService.setOutcomeCount(0);
            }
          }

          // Create outcomes
          List<OutcomeDto> outcomes = new ArrayList<>(deliveredService.getOutcomeCount());
          for (int j = 1; j <= deliveredService.getOutcomeCount(); j++) {
            // Outcome j of delivered service 1 under "1-2-3" is named "Outcome1-2-3-1-j".
            String outcomeName = OUTCOME_PREFIX + parentIndex + "-" + counter + "-" + j;
            OutcomeDto outcome = new OutcomeDto();
            outcome.setName(outcomeName);
            outcomes.add(outcome);
          }
          deliveredServiceDto.setOutcomes(outcomes);
          deliveredServiceDtos.add(deliveredServiceDto);
          counter++;
        }
      }
    }
    service.setDeliveredServices(deliveredServiceDtos);
  }

  private void addSegmenationRules(List<ValidationConfigSegmentationRule> segmentationRules, String parentIndex, ServiceGroupDto serviceGroup) throws QException {

    // With defaults, a missing or empty list becomes one entry of
    // SEGMENTATION_RULES_PER_SERVICE_GROUP, 3.
    if (segmentationRules == null || segmentationRules.size() == 0) {
      if (useDefaults) {
        log("Using default Segmentation rule settings.");
        segmentationRules = new ArrayList<ValidationConfigSegmentationRule>(1);
        ValidationConfigSegmentationRule segmentationRule = new ValidationConfigSegmentationRule();
        segmentationRule.setCount(SEGMENTATION_RULES_PER_SERVICE_GROUP);
        segmentationRules.add(segmentationRule);
      } else {
        log("No Segmentation rule settings, Segmenation rules and Queues will not be created.");
      }
    }

    // get the possible condition templates
    Map<String, Integer> segmenationRuleTemplates = engine.getSegmentationRuleConditions();

    List<SegmentationDto> segmentations = new ArrayList<>();
    if (segmentationRules != null && segmentationRules.size() > 0) {
      int counter = 1;
      for (ValidationConfigSegmentationRule segmentationRule : segmentationRules) {
        if (resetCountIfNameParameterFound(segmentationRule)) {
          log("Segmentation rule name parameter found, will create one named Segmentation rule: " + segmentationRule.getName());
        }

        for (int i = 1; i <= segmentationRule.getCount(); i++) {
          boolean appointment = false;
          String prefix = (segmentationRule.getPrefix() != null ? segmentationRule.getPrefix() : SEGMENTATION_RULE_PREFIX);
          String segmentationRuleName = getSegmentationRuleName(segmentationRule, parentIndex, counter, prefix);
          segmentationRuleName = segmentationRule.getName() != null? segmentationRule.getName(): segmentationRuleName;

          // For example, rule 1 of group "1-2" gets the queue "Queue-1-2-1", unless a queue name
          // is configured.
          String queueName = getQueueName(segmentationRule, parentIndex, counter);

          SegmentationDto segmentationDto = new SegmentationDto();

          List<RuleConditionDto> rules = new ArrayList<>();

          HashMap<String, String> parameters = new HashMap<String, String>();
          Integer serviceLevel = segmentationRule.getServiceLevel();
          // Only the first attribute set, checked in the order language, gender, VIP and
          // appointment, produces a condition. A rule with none of them gets an empty condition
          // list and an ordinary queue.
          if (segmentationRule.getLang() != null && !segmentationRule.getLang().equals("")) {
            parameters.put("lang", segmentationRule.getLang());
            RuleConditionDto rule = getConditionTemplate(segmenationRuleTemplates, "lang", parameters);
            rules.add(rule);
          } else if (segmentationRule.getGender() != null && !segmentationRule.getGender().equals("")) {
            parameters.put("gender", segmentationRule.getGender());
            RuleConditionDto rule = getConditionTemplate(segmenationRuleTemplates, "gender", parameters);
            rules.add(rule);
          } else if (segmentationRule.getVip() != null && !segmentationRule.getVip().equals("")) {
            // The VIP value is stored under the key "level" and matched against templates whose
            // description contains "VIP".
            parameters.put("level", segmentationRule.getVip());
            RuleConditionDto rule = getConditionTemplate(segmenationRuleTemplates, "VIP", parameters);
            rules.add(rule);
          } else if (segmentationRule.getAppointment() != null) {
            Integer minutes = null;
            RuleConditionDto rule = null;
            try {
              // A positive number means early arrival and anything else means late arrival, with
              // the absolute value as minutes. For example, "15" gives Early/15, "-10" gives
              // Late/10 and "0" gives Late/0.
              minutes = Integer.parseInt(segmentationRule.getAppointment());
              if (minutes > 0) {
                parameters.put("arrive", "Early");
              } else {
                parameters.put("arrive", "Late");
                minutes = Math.abs(minutes);
              }
              parameters.put("min", minutes.toString());
              rule = getConditionTemplate(segmenationRuleTemplates, "appointment is", parameters);
            } catch (Exception nfe) {
              // Ignore
            }
            // A value that cannot be parsed leaves minutes null, so the plain appointment template
            // is used instead, with whatever parameters were collected.
            if (minutes == null || rule == null) {
              // not parse-able, fall back to a plain appointment condition
              rule = getConditionTemplate(segmenationRuleTemplates, "is an appointment", parameters);
            }
            rules.add(rule);
            // Marks the rule so that its queue, created below, becomes an appointment queue.
            appointment = true;
          }
          segmentationDto.setConditions(rules);
          segmentationDto.setName(segmentationRuleName);
          // Create the queue
          QueueDTO queue = queueUtil.getQueue(queueName, 0, 999);
          // if appointment set the queue to be a appointement queue
          if (appointment) {
            queue.setType(QueueType.APPOINTMENT_QUEUE);
          }
          // The service level is applied only when configured; otherwise the queue keeps what
          // queueUtil produced.
          if (serviceLevel != null) {
            queue.setServiceLevel(serviceLevel);
          }

          segmentationDto.setQueue(queue);
          segmentations.add(segmentationDto);
          counter++;
        }
      }
    }
    serviceGroup.setSegmentations(segmentations);
  }

  private String getSegmentationRuleName(ValidationConfigSegmentationRule segmentationRule, String parentIndex, int counter, String prefix) {
    if (segmentationRule.getName() != null) {
      return segmentationRule.getName();
    } else {
      return prefix + "-" + parentIndex + "-" + counter;
    }
  }

  /**
   * A configured queue name wins over the generated "Queue-<group index>-<rule number>" form.
   */
  protected String getQueueName(ValidationConfigSegmentationRule segmentationRule, String parentIndex, int counter) {
    if (segmentationRule.getQueueName() != null) {
      return segmentationRule.getQueueName();
    } else {
      return QUEUE_PREFIX + "-" + parentIndex + "-" + counter;
    }
  }

  // Finds the condition template whose description contains the search key (the last match wins).
  private RuleConditionDto getConditionTemplate(Map<String, Integer> map, String searchKey, Map<String, String> valuesMap) {
    String desc = null;
    Integer id = null;
    for (String description : map.keySet()) {
      if (description.contains(searchKey)) {
        desc = description;
        id = map.get(description);
      }
    }

    RuleConditionDto rule = null;
    // Returns null, and logs an error, when no template description contains the key or when the
    // matched entry maps to a null id.
    if (desc != null && id != null) {
      rule = new RuleConditionDto();
      rule.setConditionTemplateId(id);
      rule.setValues(valuesMap);
    }

    if (rule == null) {
      log.error("Unable to find a matching segmentation rule template for " + searchKey + " with values " + valuesMap.toString());
    }

    return rule;
  }

  private void addWorkProfiles(ValidationConfigWorkProfile workProfile, String parentIndex, ServiceGroupDto serviceGroup, String branchProfileName) throws QException {

    // With defaults, a missing setting becomes one entry of WORK_PROFILES_PER_GROUP. Without
    // defaults, the group gets no work profile.
    if (workProfile == null) {
      if (useDefaults) {
        log("Using default Work profile settings.");
        workProfile = new ValidationConfigWorkProfile();
        workProfile.setCount(WORK_PROFILES_PER_GROUP);
      } else {
        log("No work profile settings, work profiles will not be created.");
      }
    }

    // A configured entry that has no count also gets the default count, even when useDefaults is
    // false.
    if (workProfile != null && workProfile.getCount() == null) {
      workProfile.setCount(WORK_PROFILES_PER_GROUP);
    }

    if (workProfile != null && workProfile.getCount() > 0) {
      int workProfileCount = 1;

      // Add all the queues for the service group to the queue list
      List<QueueDTO> queues = new ArrayList<>(serviceGroup.getSegmentations().size() + 1);
      for (SegmentationDto segmentation : serviceGroup.getSegmentations()) {
        queues.add(segmentation.getQueue());
      }
      queues.add(serviceGroup.getDefaultQueue());

      // TODO: Check if the values can be used to create a better rule...
      // TODO: Shall we use a callingrule at all? can't we just put the different exceptions in the other rules and leave call order in?
      for (int i = 1; i <= workProfileCount; i++) {
        String prefix = workProfile.getPrefix() != null ? workProfile.getPrefix() : WORK_PROFILE_PREFIX;
        // Generated names use the running counter, which is never reset here, for example
        // "WorkProfile-7" for the seventh unnamed profile built by this instance.
        String name = workProfile.getName() != null ? workProfile.getName() : (prefix + "-" + workProfileCounter++);

        WorkProfileDto workProfileDto = new WorkProfileDto();
        workProfileDto.setName(name);
        List<CallingRuleDto> rules = new ArrayList<>(1);
        CallingRuleDto rule = new CallingRuleDto();
        // TODO make a map out of this
        String ruleName = workProfile.getRuleName();
        // Substring checks run in this order: null or "ordered" gives action 1, "waittime" gives 2
        // and "servicelevel" gives 3. Any other name leaves the action id unset.
        if (ruleName == null || ruleName.contains("ordered")) {
          rule.setActionId(1);
        } else if (ruleName.contains("waittime")) {
          rule.setActionId(2);
        } else if (ruleName.contains("servicelevel")) {
          rule.setActionId(3);
        }
        rule.setQueues(queues);
        // Pool queues are appended after the group's queues, and sortQueues may then replace the
        // whole order.
        addQueuePools(workProfile, rule);
        sortQueues(workProfile, queues, rule);
        rules.add(rule);

        // Handle different work profile settings
        List<ValidationConfigWorkProfileException> exceptions = workProfile.getExceptions();

        if (exceptions != null && exceptions.size() > 0) {
          for (ValidationConfigWorkProfileException exception : exceptions) {
            // The exception condition templates are fetched again for every exception entry.
            Map<String, Integer> conditions = engine.getExceptionRuleConditions();

            if (exception.getRuleName() != null && !"".equals(exception.getRuleName())) {
              if (exception.getRuleName().equalsIgnoreCase("waitabove")) {
                // Wait time above x minutes, not yet implemented
                log.warn("Exception for wait time above certain minutes not implemented!");
              } else if (exception.getRuleName().equalsIgnoreCase("timeofday")) {
                // Time of day, not yet implemented
                log.warn("Exception for time of day not implemented!");
              } else if (exception.getRuleName().equalsIgnoreCase("minutesabovesrvlvl")) {
                Integer queuePos = exception.getQueuePos();
                Integer minutes = exception.getMinutesAboveLevel();
                if (queuePos == null || minutes == null) {
                  log.warn("Unable to generate exception for wait time above service level, queue position or minutes is null!");
                } else {
                  // queuePos is a zero-based index into the group's queue list. With four queues,
                  // position 4 is rejected with a warning and no rule is added.
                  if (queuePos >= queues.size()) {
                    log.warn("Unable to generate exception for wait time above service level, queue position is beyond known queue size!");
                  } else {
                    // Get the queue for this position
                    String queueName = queues.get(queuePos).getName();

                    // Each exception becomes an extra calling rule with action 1. Its single
                    // condition has the ServiceLevelEvaluator template id (null when no template
                    // matches) and the values q and min.
                    rule = new CallingRuleDto();
                    rule.setActionId(1);
                    RuleConditionDto condition = new RuleConditionDto();
                    condition.setConditionTemplateId(getExceptionRuleId(conditions, "ServiceLevelEvaluator"));

                    Map<String, String> values = new HashMap<>();
                    values.put("q", queueName);
                    values.put("min", minutes.toString());
                    condition.setValues(values);

                    List<RuleConditionDto> conditionDtos = new LinkedList<RuleConditionDto>();
                    conditionDtos.add(condition);

                    rule.setConditions(conditionDtos);

                    // The exception rule lists the same queues with the chosen one moved to the
                    // front.
                    rule.setQueues(reorderQueues(queues, queuePos));
                    rules.add(rule);

                  }
                }

              } else if (exception.getRuleName().equalsIgnoreCase("noofvisits")) {
                // queuePos and number of visits
                Integer queuePos = exception.getQueuePos();
                Integer queueSize = exception.getQueueSize();
                // Both the position and the queue size are required; if either is missing, only a
                // warning is logged.
                if (queuePos == null || queueSize == null) {
                  log.warn("Unable to generate exception for no of visits in queue, queue name or queue size is null!");
                } else {
                  if (queuePos >= queues.size()) {
                    log.warn("Unable to generate exception for no of visits in queue, queue position is beyond known queue size!");
                  } else {
                    // Get the queue for this position
                    String queueName = queues.get(queuePos).getName();
                    // TODO: fetch this number from queue and change calling call based on that.

                    rule = new CallingRuleDto();
                    rule.setActionId(1);
                    RuleConditionDto condition = new RuleConditionDto();
                    condition.setConditionTemplateId(getExceptionRuleId(conditions, "NoOfVisitsEvaluator"));

                    Map<String, String> values = new HashMap<>();
                    // The resulting condition reads as the number of visits in queue qs greater
                    // than quantity.
                    values.put("qs", queueName);
                    values.put("operator", ">");
                    values.put("quantity", queueSize.toString());
                    condition.setValues(values);

                    List<RuleConditionDto> conditionDtos = new LinkedList<RuleConditionDto>();
                    conditionDtos.add(condition);

                    rule.setConditions(conditionDtos);

                    rule.setQueues(reorderQueues(queues, queuePos));
                    rules.add(rule);
                  }
                }
              }
            } else {
              log.warn("Work profile exception does not contain a rule name!");
            }
          }
        }

        // The base calling rule comes first, followed by one rule per valid exception in
        // configuration order.
        workProfileDto.setRules(rules);
        engine.saveWorkProfile(workProfileDto, branchProfileName);
      }
    }
  }

  private void sortQueues(ValidationConfigWorkProfile workProfile, List<QueueDTO> queues, CallingRuleDto rule) {
    // A null or empty order leaves the rule's queues unchanged. Otherwise the rule's list is
    // replaced by the queues named in the comma-separated order, for example
    // "Queue-1-2-0,Queue-1-2-1" keeps just those two in that order.
    if (!StringUtils.isEmpty(workProfile.getQueueOrder())) {
      String[] poolNames = workProfile.getQueueOrder().split(",");
      List<QueueDTO> sortedQueues = getSortedQueues(queues, poolNames);
      rule.getQueues().clear();
      rule.getQueues().addAll(sortedQueues);
    }
  }

  private List<QueueDTO> getSortedQueues(List<QueueDTO> queues, String[] poolNames) {
    List<QueueDTO> sortedQueues = new ArrayList<>();
    // Queues are looked up in the list passed in; names that match no queue are logged and
    // dropped, and queues not named are left out.
    for (String poolNameItem : poolNames) {
      QueueDTO queueItem = getQueueByName(poolNameItem, queues);
      if (queueItem != null) {
        sortedQueues.add(queueItem);
      }
    }

    return sortedQueues;
  }

  private QueueDTO getQueueByName(String name, List<QueueDTO> queues) {
    // A linear search that returns the first queue whose name matches exactly.
    for (QueueDTO queueItem : queues) {
      if (name.equals(queueItem.getName())) {
        return queueItem;
      }
    }

    log.error("Unable to find queue by name : " + name);

    return null;
  }

  private void addQueuePools(ValidationConfigWorkProfile workProfile, CallingRuleDto rule) {
    // When both flags are set, the service pool is added before the user pool.
    if (workProfile.isServicepool()) {
      QueueDTO servicePointPoll = queueUtil.getServicePoolQueue();
      rule.getQueues().add(servicePointPoll);
    }

    if (workProfile.isUserpool()) {
      QueueDTO userPool = queueUtil.getUserPoolQueue();
      rule.getQueues().add(userPool);
    }
  }

  private Integer getExceptionRuleId(Map<String, Integer> conditions, String type) {
    if (conditions != null && conditions.size() > 0 && type != null) {
      // Returns the id of the first key, in the map's iteration order, that contains the type;
      // null when nothing matches or the map is null or empty.
      for (String key : conditions.keySet()) {
        if (key.contains(type)) {
          return conditions.get(key);
        }
      }
    }
    return null;
  }

  private List<QueueDTO> reorderQueues(List<QueueDTO> queues, int objectToPutFirst) {
    // Works on a copy, so the caller's list keeps its order. For example, [A, B, C, D] with index
    // 2 becomes [C, A, B, D]; an index past the end returns an unchanged copy.
    LinkedList<QueueDTO> newQueues = new LinkedList<>(queues);
    if (objectToPutFirst < queues.size()) {
      QueueDTO queue = newQueues.remove(objectToPutFirst);
      newQueues.addFirst(queue);
    }

    return newQueues;
  }

  private void handleCustomers(List<ValidationConfigCustomer> customers) throws QException {

    // With defaults, a missing or empty list creates NO_OF_CUSTOMERS (1000) customers using the
    // default name prefixes.
    if (customers == null || customers.size() == 0) {
      if (useDefaults) {
        log("No Customer information defined, using defaults.");
        // Use the default number of customers.
        ValidationConfigCustomer customer = new ValidationConfigCustomer();
        customer.setCount(NO_OF_CUSTOMERS);
        handleCustomer(customer);
      } else {
        log("No Customer information defined, customers will not be created.");
      }
    } else {
      for (ValidationConfigCustomer customer : customers) {
        handleCustomer(customer);
      }
    }
  }

  private void handleCustomer(ValidationConfigCustomer customer) throws QException {
    if (resetCountIfNameParameterFound(customer)) {
      log("Customer name parameter found, will create one named Customer: " + customer.getName());
    }

    // TODO handle customer parameters
    String firstNamePrefix = customer.getFirstNamePrefix() != null ? customer.getFirstNamePrefix() : CUSTOMER_FNAME_PREFIX;
    String lastNamePrefix = customer.getLastNamePrefix() != null ? customer.getLastNamePrefix() : CUSTOMER_LNAME_PREFIX;
    engine.createCustomers(customer.getCount(), firstNamePrefix, lastNamePrefix);
  }

  /**
   * Checks name and count in ConfigBase for null; if name is "" it is set to null. If name != null the count will be set to 1,
   * if both name and count are null the count will be set to 1.
   *
   * @param base
   * @return true if a name was set
   * @throws QException
   */
  private boolean resetCountIfNameParameterFound(ValidationConfigBase base) throws QException {
    if (base.getName() != null && base.getName().equals("")) {
      base.setName(null);
    }

    if (base.getName() != null) {
      base.setCount(1);
      return true;
    } else {
      // A count given without a name is kept as it is, including 0, in which case the callers'
      // loops create nothing for that entry.
      if (base.getName() == null && base.getCount() == null) {
        base.setCount(1);
      }
      return false;
    }
  }

  private void log(String message) {
    log.info(message);
  }

  // Boilerplate for superadmin access
  private ThreadState createThreadState() {

    org.apache.shiro.mgt.SecurityManager manager = null;
    try {
      // Shiro's SecurityUtils throws when no security manager is set, so the failure is caught and
      // leaves manager null.
      manager = SecurityUtils.getSecurityManager();
    } catch (Throwable t) {
      ;
    }

    if (manager == null) {
      // Loads a security manager from shiro.ini on the classpath and installs it globally, so
      // later calls find it and skip this branch.
      Factory factory = new IniSecurityManagerFactory("classpath:shiro.ini");
      org.apache.shiro.mgt.SecurityManager securityManager = (org.apache.shiro.mgt.SecurityManager) factory.getInstance();
      SecurityUtils.setSecurityManager(securityManager);
    }
    // The subject is built directly from principals in the "centralRealm" realm, without a login
    // call.
    Collection<Object> principals = new ArrayList<>(2);
    principals.add("superadmin");
    principals.add(new Integer(1));
    String realmName = "centralRealm";
    SimplePrincipalCollection principalsCollection = new SimplePrincipalCollection(principals, realmName);
    principalsCollection.add(new Integer(1), realmName);
    principalsCollection.add("superadmin", realmName);

    SimplePrincipalCollection principalsCollection2 = new SimplePrincipalCollection();
    principalsCollection2.add(principalsCollection, realmName);

    Subject subject = new Subject.Builder().principals(principalsCollection2).buildSubject();
    log.debug("ValidationBean binding superadmin subject to thread : \"\")", Thread.currentThread().getName());
    // The subject is bound to the current thread, and the caller owns the returned state and must
    // clear it, as the public entry points do in finally.
    ThreadState threadState = new SubjectThreadState(subject);
    threadState.bind();
    return threadState;
  }

}
