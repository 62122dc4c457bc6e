/*
 * Carries a branch's configuration as a mutable serializable bean and implements the Branch
 * interface through its id, name, description and time zone getters. Nothing is computed or
 * validated: each value is stored and returned as given. The collection getters and setters hand
 * over the containers themselves, so changes through a returned set or list change this object.
 * Profiles are held as separate id and name fields, and nothing keeps each pair consistent.
 */
package com.raltarel.qp.cfm.api.dto;

import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.domain.BranchUnitDTO;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * A branch as the configuration and the REST interfaces show it: profiles, queue agent, hours, position, parameters, units and when it was saved by whom.
 */
public class BranchDTO implements Serializable, Branch {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String name;

    private String description;

    private String branchPrefix;

    /**
     * A TimeZone object rather than a zone id string; use getID when text is needed.
     */
    private TimeZone timeZone;

    /**
     * Boxed and returned as Boolean by isEnabled, so it can be null; using it directly in a
     * condition unboxes it and throws on null.
     */
    private Boolean enabled;

    /**
     * Has the same three states as enabled.
     */
    private Boolean mobileEnabled;

    /**
     * A java.sql.Time holding only a time of day; it carries no zone, so interpret it together
     * with timeZone.
     */
    private Time openingHour;

    private Time closingHour;

    /**
     * Boxed, so a branch may have no position; a missing coordinate stays null rather than zero.
     */
    private Double latitude;

    private Double longitude;

    private Integer branchProfileId;

    private String branchProfileName;

    private Integer equipmentProfileId;

    private String equipmentProfileName;

    /**
     * Kept as text; nothing here checks it against a known agent.
     */
    private String queueEngineId;

    /**
     * Starts empty, so the getter returns null only after a null is set; whether two parameters
     * count as duplicates depends on BranchParameterDTO's equals and hashCode.
     */
    private Set<BranchParameterDTO> branchParameters = new HashSet<>();

    /**
     * Starts empty; the list keeps insertion order and allows duplicates.
     */
    private List<BranchUnitDTO> branchUnits = new ArrayList<>();

    /**
     * A Calendar carries its own zone, independent of the branch's timeZone.
     */
    private Calendar savedDate;

    private String savedByUser;

    /**
     * Primitive, so false unless set.
     */
    private boolean canPublish;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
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

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean isMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    public Time getOpeningHour() {
        return openingHour;
    }

    public void setOpeningHour(Time openingHour) {
        this.openingHour = openingHour;
    }

    public Time getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(Time closingHour) {
        this.closingHour = closingHour;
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

    public Integer getEquipmentProfileId() {
        return equipmentProfileId;
    }

    public void setEquipmentProfileId(Integer equipmentProfileId) {
        this.equipmentProfileId = equipmentProfileId;
    }

    public String getEquipmentProfileName() {
        return equipmentProfileName;
    }

    public void setEquipmentProfileName(String equipmentProfileName) {
        this.equipmentProfileName = equipmentProfileName;
    }

    public String getQueueEngineId() {
        return queueEngineId;
    }

    public void setQueueEngineId(String queueEngineId) {
        this.queueEngineId = queueEngineId;
    }

    public Set<BranchParameterDTO> getBranchParameters() {
        return branchParameters;
    }

    public void setBranchParameters(Set<BranchParameterDTO> branchParameters) {
        this.branchParameters = branchParameters;
    }

    public List<BranchUnitDTO> getBranchUnits() {
        return branchUnits;
    }

    public void setBranchUnits(List<BranchUnitDTO> branchUnits) {
        this.branchUnits = branchUnits;
    }

    public Calendar getSavedDate() {
        return savedDate;
    }

    public void setSavedDate(Calendar savedDate) {
        this.savedDate = savedDate;
    }

    public String getSavedByUser() {
        return savedByUser;
    }

    public void setSavedByUser(String savedByUser) {
        this.savedByUser = savedByUser;
    }

    public boolean isCanPublish() {
        return canPublish;
    }

    public void setCanPublish(boolean canPublish) {
        this.canPublish = canPublish;
    }
}
