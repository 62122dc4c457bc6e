/*
 * A flat row describing one branch for a list view. Names and location are plain strings, and the
 * branch and equipment profiles are also held as strings rather than ids. Only the enabled flag
 * has a default; every other field is null until set.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One row of the branch list.
 */
public class BranchListRowUI implements IsSerializable {

    private Integer id;
    private String name;
    private String description;
    private String branchPrefix;
    /**
     * The field keeps this spelling, and so do getAdress and setAdress. Renaming any of them
     * changes the bean property name that other code reads.
     */
    private String adress;
    private String city;
    private String branchProfile;
    private String equipmentProfile;
    /**
     * This primitive defaults to true, so a row built without calling setEnabled reports an
     * enabled branch and is never null.
     */
    private boolean enabled = true;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBranchPrefix() {
        return branchPrefix;
    }

    public void setBranchPrefix(String branchPrefix) {
        this.branchPrefix = branchPrefix;
    }

    public String getAdress() {
        return adress;
    }

    public void setAdress(String adress) {
        this.adress = adress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getBranchProfile() {
        return branchProfile;
    }

    public void setBranchProfile(String branchProfile) {
        this.branchProfile = branchProfile;
    }

    public String getEquipmentProfile() {
        return equipmentProfile;
    }

    public void setEquipmentProfile(String equipmentProfile) {
        this.equipmentProfile = equipmentProfile;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
