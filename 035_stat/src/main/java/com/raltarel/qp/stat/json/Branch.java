/*
 * Statistics copy of a branch with its name, description, five address lines, post code,
 * coordinates and time zone, exchanged as JSON. Address and time-zone fields carry snake_case
 * names through field annotations, while id, name, description, longitude, latitude and delete
 * keep their Java names. The Long id differs from the Integer id of the event Branch and
 * BranchEvent, so copying from those needs an Integer to Long conversion.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.TimeZone;

/**
 * Full branch in statistics; delete is set when the branch was removed in central.
 */
public class Branch {

    private Long id;
    private String name;
    private String description;
    /**
     * A field-level name also renames the matching getter and setter, so JSON uses address_line1
     * even though the accessors are getAddressLine1 and setAddressLine1.
     */
    @JsonProperty("address_line1")
    private String addressLine1;
    @JsonProperty("address_line2")
    private String addressLine2;
    @JsonProperty("address_line3")
    private String addressLine3;
    @JsonProperty("address_line4")
    private String addressLine4;
    @JsonProperty("address_line5")
    private String addressLine5;
    @JsonProperty("address_post_code")
    private String addressPostCode;
    /**
     * Boxed so a missing coordinate stays null rather than 0.0.
     */
    private Double longitude;
    private Double latitude;
    /**
     * Jackson writes a TimeZone as its zone id text and reads it back from that text.
     */
    @JsonProperty("time_zone")
    private TimeZone timeZone;
    /**
     * Primitive, so it is false whenever the JSON omits it; there is no separate unknown state,
     * unlike the Boolean delete of BranchGroup.
     */
    private boolean delete;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
