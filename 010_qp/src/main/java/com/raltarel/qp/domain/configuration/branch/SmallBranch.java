/*
 * Holds the minimal branch identity and settings as protected fields so Branch.update can assign
 * them directly. Both profile ids default to 1 and enabled to true, while id, name and
 * branchPrefix start as null.
 */
package com.raltarel.qp.domain.configuration.branch;

public class SmallBranch {
    /**
     * Stays null until set; Branch.update copies only a non-null id, so it cannot clear one.
     */
    protected Integer id;

    protected String name;

    protected String branchPrefix;

    protected Integer operationProfileId = 1;

    protected Integer equipmentProfileId = 1;

    protected Boolean enabled = true;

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

    public String getBranchPrefix() {
        return branchPrefix;
    }

    public void setBranchPrefix(String branchPrefix) {
        this.branchPrefix = branchPrefix;
    }

    public Integer getOperationProfileId() {
        return operationProfileId;
    }

    public void setOperationProfileId(Integer operationProfileId) {
        this.operationProfileId = operationProfileId;
    }

    public Integer getEquipmentProfileId() {
        return equipmentProfileId;
    }

    public void setEquipmentProfileId(Integer equipmentProfileId) {
        this.equipmentProfileId = equipmentProfileId;
    }

    /**
     * May return null after setEnabled(null); unboxing that result in a condition would throw.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

}
