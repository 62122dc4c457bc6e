/*
 * Mutable carrier for one branch change: type says which change it is, and the remaining fields
 * describe the branch and the agent tied to it. Every property has a plain getter and setter and
 * no field has a default, so anything the producer leaves out stays null. No method checks or
 * derives anything, so keeping type and the other fields consistent is up to whoever fills the
 * object.
 */
package com.raltarel.qp.stat.event;

import java.util.TimeZone;

/**
 * A branch created, updated or deleted in central, with the agent that serves it.
 */
public class BranchEvent {

    /**
     * Nothing in this class ties the other fields to this value, so for any type each of them may
     * be null.
     */
    private BranchEventType type;
    /**
     * Integer here, while the statistics json Branch uses a Long id, so copying one into the other
     * needs an Integer to Long conversion.
     */
    private Integer id;
    private String name;
    private String description;
    /**
     * Held as a java.util.TimeZone object, the same type the json Branch uses for time_zone, so it
     * can be handed over without parsing.
     */
    private TimeZone timeZone;
    /**
     * Boxed so a missing coordinate stays null instead of becoming 0.0, which would be a real
     * point on the map.
     */
    private Double longitude;
    private Double latitude;
    /**
     * Five address lines plus a post code, matching the json Branch address fields one to one.
     */
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressLine4;
    private String addressLine5;
    private String addressPostCode;
    /**
     * Agent fields: agentId is text, like the agent ids in EndOfDayEvent and PrinterEventMessage,
     * while agentProfileOriginId is an Integer.
     */
    private String agentId;
    private String agentHost;
    private String agentName;
    private String agentJiqlVersion;
    private String agentDaemonVersion;
    private String agentProfileName;
    private Integer agentProfileOriginId;
    /**
     * Boxed so it can stay null until a value is assigned.
     */
    private Long eventIdInStat;

    public BranchEventType getType() {
        return type;
    }

    public void setType(BranchEventType type) {
        this.type = type;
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

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public void setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    public String getAddressLine4() {
        return addressLine4;
    }

    public void setAddressLine4(String addressLine4) {
        this.addressLine4 = addressLine4;
    }

    public String getAddressLine5() {
        return addressLine5;
    }

    public void setAddressLine5(String addressLine5) {
        this.addressLine5 = addressLine5;
    }

    public String getAddressPostCode() {
        return addressPostCode;
    }

    public void setAddressPostCode(String addressPostCode) {
        this.addressPostCode = addressPostCode;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentHost() {
        return agentHost;
    }

    public void setAgentHost(String agentHost) {
        this.agentHost = agentHost;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentJiqlVersion() {
        return agentJiqlVersion;
    }

    public void setAgentJiqlVersion(String agentJiqlVersion) {
        this.agentJiqlVersion = agentJiqlVersion;
    }

    public String getAgentDaemonVersion() {
        return agentDaemonVersion;
    }

    public void setAgentDaemonVersion(String agentDaemonVersion) {
        this.agentDaemonVersion = agentDaemonVersion;
    }

    public String getAgentProfileName() {
        return agentProfileName;
    }

    public void setAgentProfileName(String agentProfileName) {
        this.agentProfileName = agentProfileName;
    }

    public Integer getAgentProfileOriginId() {
        return agentProfileOriginId;
    }

    public void setAgentProfileOriginId(Integer agentProfileOriginId) {
        this.agentProfileOriginId = agentProfileOriginId;
    }

    public Long getEventIdInStat() {
        return eventIdInStat;
    }

    public void setEventIdInStat(Long eventIdInStat) {
        this.eventIdInStat = eventIdInStat;
    }

    @Override
    public String toString() {
        // Prints only type, id, name and agentId; any other field must be added here to appear in
        // the string.
        return "BranchEvent{type=" + type + ", id=" + id + ", name='" + name + "', agentId='" + agentId + "'}";
    }
}
