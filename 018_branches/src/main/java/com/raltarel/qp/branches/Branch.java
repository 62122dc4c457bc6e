/*
 * Holds one branch as plain properties: id, name, ticket prefix, time zone, an active flag, a
 * three-line address and the Services it offers. It has no logic, and every field is read and
 * written only through its get/set pair. services starts as an empty list, so a new Branch reports
 * no services rather than null. BranchGroup lists Branches and Branch lists Services, which forms
 * the tree the servlets serve.
 */
package com.raltarel.qp.branches;

import java.util.ArrayList;
import java.util.List;

/**
 * A branch with its address and services, as served by the branch servlets (POJO).
 */
public class Branch {

    private Integer id;
    private String name;
    /**
     * Held as text with no length or format check.
     */
    private String branchPrefix;
    /**
     * Time zone as text; nothing here parses it, so an unknown zone id is stored exactly as given.
     */
    private String timeZone;
    /**
     * A String rather than a boolean, so its allowed values are whatever the producer writes;
     * nothing here converts it.
     */
    private String branchActive;
    /**
     * Three free address lines plus zip, city and country; any of them may be null.
     */
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressZip;
    private String addressCity;
    private String addressCountry;
    private List<Service> services = new ArrayList<>();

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

    public String getBranchActive() {
        return branchActive;
    }

    public void setBranchActive(String branchActive) {
        this.branchActive = branchActive;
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

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        // Keeps the caller's list itself; passing null makes getServices return null.
        this.services = services;
    }
}
