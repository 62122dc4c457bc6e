/*
 * Carries one branch's editable settings, its parameters and its units between the branch screen
 * and the server over GWT RPC. Profiles are referenced here by Integer id, unlike the string
 * fields of BranchListRowUI. The queue engine and prefix are plain strings with no checks. Values
 * are only stored and returned; any validation beyond the name constraints happens outside this
 * class.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * A branch as edited on the branch screen. Lists start empty, and the getters return the live lists.
 */
public class BranchUI implements IsSerializable {

    private Integer id;
    /**
     * Bean Validation rules that apply only when a validator runs. A null name fails NotNull, and
     * an empty name or one over 100 characters fails Size, each with the given message.
     */
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String name;
    private String description;
    /**
     * enabled and mobileEnabled are Boolean wrappers defaulting to true and false, but a setter
     * can store null. Auto-unboxing a null, for example in an if condition, throws
     * NullPointerException, so readers must check before using them as booleans.
     */
    private Boolean enabled = true;
    private String timeZone;
    /**
     * Latitude and longitude are nullable Doubles set independently. Nothing here checks their
     * range or requires both to be present.
     */
    private Double latitude;
    private Double longitude;
    private Boolean mobileEnabled = false;
    /**
     * The opening and closing hours are free strings. Nothing here parses them or checks that
     * opening comes before closing.
     */
    private String openingHour;
    private String closingHour;
    private Integer branchProfileId;
    private Integer equipmentProfileId;
    private String queueEngineId;
    private String branchPrefix;
    /**
     * Both lists start empty, so the getters never return null on a new object. The setters store
     * the caller's list itself, so later changes to that list show through this object.
     */
    private List<BranchParameterUI> branchParameters = new ArrayList<BranchParameterUI>();
    private List<BranchUnitUI> units = new ArrayList<BranchUnitUI>();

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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    public String getOpeningHour() {
        return openingHour;
    }

    public void setOpeningHour(String openingHour) {
        this.openingHour = openingHour;
    }

    public String getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(String closingHour) {
        this.closingHour = closingHour;
    }

    public Integer getBranchProfileId() {
        return branchProfileId;
    }

    public void setBranchProfileId(Integer branchProfileId) {
        this.branchProfileId = branchProfileId;
    }

    public Integer getEquipmentProfileId() {
        return equipmentProfileId;
    }

    public void setEquipmentProfileId(Integer equipmentProfileId) {
        this.equipmentProfileId = equipmentProfileId;
    }

    public String getQueueEngineId() {
        return queueEngineId;
    }

    public void setQueueEngineId(String queueEngineId) {
        this.queueEngineId = queueEngineId;
    }

    public String getBranchPrefix() {
        return branchPrefix;
    }

    public void setBranchPrefix(String branchPrefix) {
        this.branchPrefix = branchPrefix;
    }

    public List<BranchParameterUI> getBranchParameters() {
        return branchParameters;
    }

    public void setBranchParameters(List<BranchParameterUI> branchParameters) {
        this.branchParameters = branchParameters;
    }

    public List<BranchUnitUI> getUnits() {
        return units;
    }

    public void setUnits(List<BranchUnitUI> units) {
        this.units = units;
    }
}
