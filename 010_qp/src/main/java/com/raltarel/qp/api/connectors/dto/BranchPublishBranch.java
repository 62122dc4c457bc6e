/*
 * Carries one branch's publish view: its id, name, enabled flag, agent name, branch and equipment
 * profile names, and flags for work profile, profile change, units and whether it may be
 * published. The constructor fills most fields and derives the description from the two profile
 * names; the remaining flags come through setters afterwards. Equality and hash rest on the id
 * alone, so instances with the same id collapse into one entry in sets and map keys.
 */
package com.raltarel.qp.api.connectors.dto;

public class BranchPublishBranch {
    private Integer id;
    private String name;
    private String description;
    private Boolean enabled;
    private String agentName;
    private Integer branchProfileId;
    private String branchProfileName;
    private String equipmentProfileName;
    private Boolean hasWorkProfile;
    private Boolean profileChanged;
    private Boolean hasUnits;
    /**
     * Public, unlike the other fields, and starts true for every new instance; only setCanPublish
     * or direct assignment turns it off.
     */
    public Boolean canPublish = true;

    public BranchPublishBranch(Integer id, String name, Boolean enabled, String agentName,
                               Integer branchProfileId, String branchProfileName,
                               String equipmentProfileName, Boolean profileChanged)
    {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
        this.agentName = agentName;
        this.branchProfileId = branchProfileId;
        this.branchProfileName = branchProfileName;
        this.equipmentProfileName = equipmentProfileName;
        // Built once from the two names: branch profile "Standard" with equipment profile "Lobby"
        // gives "Standard:Lobby". A null name is concatenated as the text null, and later calls to
        // the profile-name setters do not rebuild this value.
        this.description = branchProfileName + ":" + equipmentProfileName;
        this.profileChanged = profileChanged;
        // hasWorkProfile starts false, while hasUnits stays null until setHasUnits is called.
        this.hasWorkProfile = false;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getCanPublish() {
        return canPublish;
    }

    public void setCanPublish(Boolean canPublish) {
        this.canPublish = canPublish;
    }

    public Integer getBranchProfileId() {
        return branchProfileId;
    }

    public void setBranchProfileId(Integer branchProfileId) {
        this.branchProfileId = branchProfileId;
    }

    public String getBranchProfileName() {
        return branchProfileName;
    }

    public void setBranchProfileName(String branchProfileName) {
        this.branchProfileName = branchProfileName;
    }

    public String getEquipmentProfileName() {
        return equipmentProfileName;
    }

    public void setEquipmentProfileName(String equipmentProfileName) {
        this.equipmentProfileName = equipmentProfileName;
    }

    /**
     * Named without the get prefix, and its setter is setWorkProfile, so this pair does not follow
     * the getX/setX pattern of the other fields.
     */
    public Boolean hasWorkProfile() {
        return hasWorkProfile;
    }

    public void setWorkProfile(Boolean hasWorkProfile) {
        this.hasWorkProfile = hasWorkProfile;
    }

    public Boolean getProfileChanged() {
        return profileChanged;
    }

    public void setProfileChanged(Boolean profileChanged) {
        this.profileChanged = profileChanged;
    }

    public Boolean getHasUnits() { return hasUnits; }

    public void setHasUnits(Boolean hasUnits) { this.hasUnits = hasUnits; }

    @Override
    public boolean equals(Object obj) {
        // Compares by id only; when either side's id is null the result is false.
        BranchPublishBranch other = (BranchPublishBranch) obj;
        if (other != null && other.getId() != null && this.getId() != null) {
            return this.getId().equals(other.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, with 0 for a null id, so equal objects share a hash.
        return id != null ? id.hashCode() : 0;
    }
}
