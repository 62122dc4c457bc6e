/*
 * Carries one branch to the visit app as plain serializable fields: identity and client id, name,
 * a five-line address with postal code, time zone, opening and closing times, map position and an
 * estimated wait. It stores values only; nothing here formats, parses or computes them, so times
 * and time zone stay as the strings given.
 */
package com.raltarel.qp.visitapp;

import java.io.Serializable;

/**
 * A mobile-enabled branch as the visit app sees it: address, opening hours and position.
 */
public class Branch implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an unset id reads 0, unlike the boxed ids in Visit.
     */
    private long id;

    /**
     * A clientId field also appears on Service, Visit and License; nothing here checks that they
     * agree.
     */
    private String clientId;

    private String name;

    /**
     * Five free address lines; any of them may be null and none is required.
     */
    private String addressLine1;

    private String addressLine2;

    private String addressLine3;

    private String addressLine4;

    private String addressLine5;

    private String addressPostalCode;

    private String timeZone;

    /**
     * Opening and closing times are plain strings, so no format is enforced and the two are never
     * compared.
     */
    private String openingTime;

    private String closingTime;

    /**
     * Boxed Double, so a branch with no known position can have null latitude and longitude
     * instead of 0.0.
     */
    private Double latitude;

    private Double longitude;

    /**
     * Boxed, so it is null when no estimate is set; this class fixes no unit for it.
     */
    private Integer estimatedWaitTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public void setAddressPostalCode(String addressPostalCode) {
        this.addressPostalCode = addressPostalCode;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getOpeningTime() {
        return openingTime;
    }

    public void setOpeningTime(String openingTime) {
        this.openingTime = openingTime;
    }

    public String getClosingTime() {
        return closingTime;
    }

    public void setClosingTime(String closingTime) {
        this.closingTime = closingTime;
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

    public Integer getEstimatedWaitTime() {
        return estimatedWaitTime;
    }

    public void setEstimatedWaitTime(Integer estimatedWaitTime) {
        this.estimatedWaitTime = estimatedWaitTime;
    }
}
