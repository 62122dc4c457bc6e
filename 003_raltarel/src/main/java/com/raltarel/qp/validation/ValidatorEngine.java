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
     * @param hostId
     *            the host id, used as the id of the new queue engine
     * @param name
     *            the new queue engine name
     * @return the string
     * @throws QException
     *             the QP exception
     */
    String createQueueEngine(String hostId, String name)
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
     * @param branchProfileName
     *            the name of the branch profile to be used
     * @param queueEngineId
     *            the id of the queue engine of the branches
     * @param prefix
     *            the branch name prefix, followed by the branch number
     * @param branchCount
     *            the number of branches
     * @throws QException
     */
    List<Integer> createBranches(String branchProfileName, String queueEngineId,
            String prefix, Integer branchCount) throws QException;

    /**
     * Create branch.
     * 
     * @param branchProfileName
     * @param queueEngineId
     * @param name
     * @param mobile
     * @param timeZoneString
     * @param description
     * @param openingHours
     * @param closingHours
     * @param parameters
     * @throws QException 
     */
    public void createBranch(String branchProfileName, String queueEngineId, String name,
            boolean mobile, String timeZoneString, String description, String openingHours, String closingHours, Map<String, String> parameters) throws QException;
    
    /**
     * Adds the specified users to the branch and assign users to the specified role.
     * 
     * @param branchGroupName
     *            name of the branch group that has been previously created.
     * @param branchName
     *            name of the branch that has been previously created.
     * @param roles
     *            is the list of roles that the users will be assigned to.
     * @param prefix
     *            is the prefix that the user names start with.
     * @param count
     *            is the number of users to add for each role.
     * @param userIdOffset
     *            is added to the 1-based user number that follows the prefix.
     * @throws QException
     */
    void createUsers(String branchGroupName, String branchName, List<ValidationConfigRole> roles, String prefix,
            Integer count, Integer userIdOffset) throws QException;
    
    /**
     * Unlike createUsers, this takes no branch name and no user id offset. Instead it takes a
     * List<Integer> of branch ids and creates count users on each of them.
     */
    void createUsersFastTrack(String branchGroupName, List<Integer> branchIds, List<ValidationConfigRole> roles,
            String prefix, Integer count) throws QException;
    
    /**
     * 
     * @param branchGroupName
     * @param branchName
     * @param roles
     * @param name
     * @throws QException
     */
    void createUser(String branchGroupName, String branchName, List<ValidationConfigRole> roles, String name)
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
     * @param count
     *            number of customers to create
     * @param fnamePrefix
     * @param lnamePrefix
     * @throws QException
     */
    void createCustomers(Integer count, String fnamePrefix,
            String lnamePrefix) throws QException;

    /**
     * Creates a service group with the specified name.
     * 
     * @param serviceGroupDto
     *            the serviceGroupDto object
     * @param branchProfileName
     *            the name of the branch profile to be used
     * @throws QException
     */
    void saveServiceGroup(ServiceGroupDto serviceGroupDto, String branchProfileName)
            throws QException;

    /**
     * Mirrors saveServiceGroup: a DTO plus the name of the branch profile to be used.
     */
    void saveWorkProfile(WorkProfileDto workProfile, String branchProfileName)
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
     * @param branchProfileId the branch profile whose first equipment profile gets the unit
     * @param servicepointName
     *            the servicepoint name and stationCounter for Raltarel Visit
     * @param unitType
     *            is the unit type for the servicepoint(display or not)
     * @throws QException
     */
    void createUnit(Integer branchProfileId, String servicepointName, String unitType) throws QException;

    /**
     * Update workstation and display objects with the given IP address.
     * @param qagentHostId  host id of the queue agent
     * @param ip  the IP address
     * @throws QException
     */
    void setIpAdressesForUnits(String qagentHostId, String ip) throws QException;

    /**
     * Set the agent branches as saved for the user(s) applied.
     * @param unitCountMap.
     * @throws QException
     */
    void setBranchesSaved(Map<String, Integer> unitCountMap) throws QException;

    /**
     * Publish configuration for specific branch name.
     * @param branchProfileId
     * @throws QException
     */    
    void publishBranchConfig(Integer branchProfileId) throws QException;

    /**
     * Publish configuration for all stored branches with an id from startBranch to endBranch.
     * @throws QException
     */    
    void publishBranchConfigs(Integer startBranch, Integer endBranch, Integer sleepTimeSeconds) throws QException;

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
