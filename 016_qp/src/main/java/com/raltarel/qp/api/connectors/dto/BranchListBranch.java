/*
 * Represents one row of a branch list as a JAXB root element and Serializable bean. It holds an
 * id, name, prefix, address, city, enabled flag and the names of the branch and equipment
 * profiles, with no collections or parameters. Every field is copied in and out unchanged.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BranchListBranch implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String branchPrefix;
    private String address;
    private String city;
    /**
     * A boxed Boolean, so null means the flag was never set rather than false.
     */
    private Boolean enabled;
    /**
     * Profiles are referenced by name only, and nothing here ties the string to a profile object.
     */
    private String branchProfileName;
    private String equipmentProfileName;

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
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
}
