/*
 * Mutable holder for one branch: identity, prefix, time zone, a postal address split over six
 * fields, coordinates and free-form custom parameters. Every field except custom starts null, and
 * nothing is validated, so consumers must handle any subset being absent.
 */
package com.raltarel.qp.json.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A branch with its address, position and custom parameters, as served by BranchServlet (POJO).
 */
public class Branch {

    private Integer id;
    private String name;
    private String branchPrefix;
    /**
     * Kept as plain text; nothing here checks it against a known zone id.
     */
    private String timeZone;
    private String addressLine1;
    private String addressLine2;
    private String addressState;
    private String addressZip;
    private String addressCity;
    private String addressCountry;
    /**
     * Boxed so a branch without a position keeps null instead of 0, which would read as a real
     * point on the equator.
     */
    private Float latitude;
    private Float longitude;
    /**
     * Starts empty so callers can put entries at once. getCustom returns the live map, so changes
     * through it alter this branch. setCustom replaces the map and may set it to null.
     */
    private Map<String, String> custom = new HashMap<String, String>();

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

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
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

    public String getAddressState() {
        return addressState;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }

    public String getAddressZip() {
        return addressZip;
    }

    public void setAddressZip(String addressZip) {
        this.addressZip = addressZip;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(String addressCountry) {
        this.addressCountry = addressCountry;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Map<String, String> getCustom() {
        return custom;
    }

    public void setCustom(Map<String, String> custom) {
        this.custom = custom;
    }
}
