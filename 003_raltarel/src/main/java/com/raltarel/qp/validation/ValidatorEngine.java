package com.raltarel.qp.validation;

import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.api.domain.WorkProfileDto;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.validation.config.ValidationConfigRole;

import java.util.List;
import java.util.Map;

/**
 * Validator engine to create test data.
 */
public interface ValidatorEngine {

    /**
     * Returns a list of all branches in the branch module. 
     * @return list of branch 
     */
    List<BranchDTO> getBranches() throws QException;
    
    /**
     * Create queue engine entry for a queue list and queue.
     * 
     * @param queueEngineName
     *            the new queue engine name
     * @param queueEngineUrl
     *            the new queue engine url
     * @return the string
     * @throws QException
     *             the QP exception
     */
    String createQueueEngine(String queueEngineName, String queueEngineUrl)
            throws QException;

    /**
     * Create branch profile.
     * 
     * @param branchProfileName
     *            the branch profile name
     * @return the branch profile Id
     * @throws QException
     *             the QP exception
     */
    Integer createBranchProfile(String branchProfileName) throws QException;

    /**
     * Takes a branch profile name of the same kind createBranchProfile accepts. It returns an
     * Integer id, the same type createBranchProfile returns.
     */
    Integer getBranchProfileId(String branchProfileName) throws QException;
    
    /**
     * Creates one or more branches.
     * 
     * @param branchName
     *            the branch name + add suffix with number
     * @param branchSuffix
     *            the branch suffix
     * @param branchRegion
     *            the branch region
     * @param numBranches
     *            the number of branches
     * @throws QException
     */
    List<Integer> createBranches(String branchName, String branchSuffix,
            String branchRegion, Integer numBranches) throws QException;

    /**
     * Create branch.
     * 
     * @param branchId
     * @param branchName
     * @param branchCity
     * @param organisationUnit
     * @param qpUrl
     * @param branchLanguage
     * @param qpDbUrl
     * @param branchOrgCode
     * @param custConditions
     * @throws QException 
     */
    public void createBranch(String branchId, String branchName, String branchCity,
            boolean organisationUnit, String qpUrl, String branchLanguage, String qpDbUrl, String branchOrgCode, Map<String, String> custConditions) throws QException;
    
    /**
     * Adds the specified users to the branch and assign users to the specified role.
     * 
     * @param branchName
     *            name of the branch that has been previously created.
     * @param prefix
     *            is the prefix (fn, ln, pwd) that will be used on all fields.
     * @param roles
     *            is the list of roles that the users will be assigned to.
     * @param resetDefault
     *            if true, only 'Q-Admin' should be used for default role and if false only 'Q-Agent'
     * @param numOfUsers
     *            is the number of users to add for each role.
     * @param numOfUsersDigits
     *            number of digits for user suffix string added to user prefix(default 3)
     * @throws QException
     */
    void createUsers(String branchName, String prefix, List<ValidationConfigRole> roles, String resetDefault,
            Integer numOfUsers, Integer numOfUsersDigits) throws QException;
    
    /**
     * Unlike createUsers, this takes no branch name and no digit count. Instead it takes a
     * List<Integer> named branchCount. resetDefault is a String here too, where createUsers
     * documents it as choosing between 'Q-Admin' and 'Q-Agent' for the default role.
     */
    void createUsersFastTrack(String prefix, List<Integer> branchCount, List<ValidationConfigRole> roles,
            String resetDefault, Integer numOfUsers) throws QException;
    
    /**
     * 
     * @param firstName
     * @param lastName
     * @param roles
     * @param resetDefault
     * @throws QException
     */
    void createUser(String firstName, String lastName, List<ValidationConfigRole> roles, String resetDefault)
            throws QException;

    /**
     * Updates the user count concurrently. Used by creation of users.
     * This is a non transactional method.
     */
    void updateUserCount()
            throws QException;

    /**
     * Creates customers
     * 
     * @param numOfCustomers
     *            number of customers to create
     * @param firstName
     * @param lastName
     * @throws QException
     */
    void createCustomers(Integer numOfCustomers, String firstName,
            String lastName) throws QException;

    /**
     * Creates a service group with the specified name.
     * 
     * @param serviceGroupDto
     *            the serviceGroupDto object
     * @param publicHolidayId
     *            the public holiday configuration to be used
     * @throws QException
     */
    void saveServiceGroup(ServiceGroupDto serviceGroupDto, String publicHolidayId)
            throws QException;

    /**
     * Mirrors saveServiceGroup: a DTO plus a String id of a related configuration, a workday here
     * and a public holiday there.
     */
    void saveWorkProfile(WorkProfileDto workProfile, String workdayId)
            throws QException;

    /**
     * No parameters, so this signature gives no way to limit which work profiles are removed.
     */
    void removeWorkProfiles() throws QException;

    /**
     * Removes all outcomes.
     *
     * @throws QException
     */
    void removeOutcomes() throws QException;

    /**
     * Removes all services and service groups.
     * 
     * @throws QException
     */
    void removeServicesAndServiceGroups() throws QException;

    /**
     * Removes all users from the QP.
     * 
     * @throws QException
     *             exception thrown when the removal fails
     */
    void removeUsers() throws QException;

    /**
     * Detatches the Q-Admin Pro and Q-Page users from all branches. 
     * 
     * @throws QException
     *             exception thrown when the removal fails
     */
    void detatchUsers() throws QException;

    /**
     * Removes all branches in the Branch module
     * 
     * @throws QException
     *             exception thrown when the removal fails
     */
    void removeBranches() throws QException;

    /**
     * Removes all equipment profiles from the QP.
     * 
     * @throws QException
     *             exception thrown when the removal fails
     */
    void removeEquipmentProfiles() throws QException;

    /**
     * Removes all queue engines in the QP.
     * 
     * @throws QException
     *             exception thrown when the removal fails
     */
    void removeQueueEngines() throws QException;

    /**
     * Removes all Branch profiles in the QP.
     * 
     * @throws QException
     *             exception thrown when the removal fails
     */
    void removeBranchProfiles() throws QException;

    /**
     * Counterpart of createCustomers. It takes no count or names, so callers cannot choose which
     * customers go.
     */
    void removeCustomers() throws QException;

    /**
     * No parameters and no result. createUnit separately takes the equipment profile id used for
     * the default template.
     */
    void createUnitTemplates() throws QException;

    /**
     * Creates a servicepoint with the specified name.
     * 
     * @param equipmentProfileId the equipment profile Id for the default template
     * @param servicepointName
     *            the servicepoint name and stationCounter for Raltarel Visit
     * @param unitType
     *            is the unit type for the servicepoint(display or not)
     * @throws QException
     */
    void createUnit(Integer equipmentProfileId, String servicepointName, String unitType) throws QException;

    /**
     * Update workstation and display objects with IP addresses and gateway
     * random generated within valid net mask.
     * @param netMask  network IP net mask 
     * @param gateway  agent gateway
     * @throws QException
     */
    void setIpAdressesForUnits(String netMask, String gateway) throws QException;

    /**
     * Set the agent branches as saved for the user(s) applied.
     * @param pagentSuffixes.
     * @throws QException
     */
    void setBranchesSaved(Map<String, Integer> pagentSuffixes) throws QException;

    /**
     * Publish configuration for specific branch name.
     * @param branchProfileId
     * @throws QException
     */    
    void publishBranchConfig(Integer branchProfileId) throws QException;

    /**
     * Publish configuration for all stored branches.
     * @throws QException
     */    
    void publishBranchConfigs(Integer numberOfUsers, Integer numberOfRuns, Integer numberOfDeviantData) throws QException;

    /**
     * Publish configuration for specific branch name.
     * @param branchId
     * @throws QException
     */
    void publishBranch(Integer branchId) throws QException;

    /**
     * Retrieve Q-Agent segmentation rule conditions.
     *
     * @return Q-Agent segmentation rule condition names
     */
    Map<String, Integer> getSegmentationRuleConditions();

    /**
     * Retrieve Q-Agent exception rule conditions.
     * @return Q-Agent exception rule condition names
     */
    Map<String, Integer> getExceptionRuleConditions();

    /**
     * Gets a List of RoleDTO and sorts them (ascending) to lessen the risk of
     * failure of adding a single user to multiple roles. Since that might merge
     * the two roles into a new single role with no name.
     * 
     * @param roles the roles to get from the Role module. RoleDTO.getName() is used.
     * @return the real list of roles that are fetched from the Role module.
     */
    List<RoleDTO> getRolesListDTO(List<ValidationConfigRole> roles)
            throws QException;

	/**
	 * Takes QueueDTOs such as those built by ValidationQueueUtil. Its pool queues arrive with a
	 * null letter, service level, start and end, so this call must accept those nulls.
	 */
	void saveQueue(QueueDTO queue) throws QException;

}
