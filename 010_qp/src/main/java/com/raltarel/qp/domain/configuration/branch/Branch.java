/*
 * Extends the basic branch fields with a description, time zone, agentId, mobile flag, parameter
 * set and unit list, each preset to a default. The copy constructor delegates to update, which
 * copies each non-null scalar field from the source; the parameter set and unit list are never
 * copied. Because most defaults are non-null, a source built with the no-arg constructor still
 * overwrites the target's description, time zone, agentId, profile ids and both flags.
 */
package com.raltarel.qp.domain.configuration.branch;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Class representing a branch.
 */
public class Branch extends SmallBranch {

    private String description = "";

    /**
     * Taken from the JVM default zone when the object is built.
     */
    private TimeZone timeZone = TimeZone.getDefault();

    /**
     * Defaults to the literal "central"; update copies any non-null source value, including this
     * same default.
     */
    private String agentId = "central";

    private Boolean mobileEnabled = false;

    private Set<BranchParameter> branchParameters = new HashSet<>();

    /**
     * Jackson skips this list in both serialization and deserialization, so units arrive only
     * through the setter.
     */
    @JsonIgnore
    private List<BranchUnit> branchUnits = new ArrayList<>();

    public Branch() {
    }

    /**
     * Create Branch.
     *
     * @param branch Branch
     */
    public Branch(Branch branch) {
        // A null source leaves every field at its default instead of throwing.
        if (branch != null) {
            update(branch);
        }
    }

    /**
     * Copies each scalar field whose source value is non-null and leaves the others; a null
     * argument throws NullPointerException at the first getter. Since only id, name and
     * branchPrefix default to null, a source from new Branch() with name "North" still resets
     * description to "", agentId to "central", both profile ids to 1, enabled to true and
     * mobileEnabled to false.
     */
    public void update(Branch branch) {
        if (branch.getId() != null) {
            this.id = branch.getId();
        }
        if (branch.getName() != null) {
            this.name = branch.getName();
        }
        if (branch.getDescription() != null) {
            this.description = branch.getDescription();
        }
        if (branch.getTimeZone() != null) {
            this.timeZone = branch.getTimeZone();
        }
        if (branch.getBranchPrefix() != null) {
            this.branchPrefix = branch.getBranchPrefix();
        }
        if (branch.getAgentId() != null) {
            this.agentId = branch.getAgentId();
        }
        if(branch.getEquipmentProfileId() != null) {
            this.equipmentProfileId = branch.getEquipmentProfileId();
        }
        if(branch.getOperationProfileId() != null) {
            this.operationProfileId = branch.getOperationProfileId();
        }
        if (branch.getEnabled() != null) {
            this.enabled = branch.getEnabled();
        }
        if (branch.getMobileEnabled() != null) {
            this.mobileEnabled = branch.getMobileEnabled();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public Boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    /**
     * Returns the field itself, so changes a caller makes to the set change this branch.
     */
    public Set<BranchParameter> getBranchParameters() {
        return branchParameters;
    }

    public void setBranchParameters(Set<BranchParameter> branchParameters) {
        this.branchParameters = branchParameters;
    }

    public List<BranchUnit> getBranchUnits() {
        return branchUnits;
    }

    public void setBranchUnits(List<BranchUnit> branchUnits) {
        this.branchUnits = branchUnits;
    }
}
