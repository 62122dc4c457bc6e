/*
 * A mutable Application that holds its values in fields and returns them from the interface
 * getters. It has four ways to be built. The no-argument constructor leaves enabled true and
 * distributed and branchApplication false, with the rest null. The copy constructor reads each
 * getter of another Application. The two full constructors store the given values as passed. No
 * field is validated, so any may be null, and the setters overwrite fields one at a time.
 */
package com.raltarel.qp.core.domain.aaa;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * System application POJO used to transport a system application
 *
 *
 */
public class SimpleSystemApplication implements Application {

    private String id;
    private Boolean enabled;
    private String url;
    private Boolean distributed;
    private Boolean branchApplication;
    private Integer viewIndex;
    private String iconUrl;
    private Integer version;
    /**
     * Held by reference: the getter hands out this same set, so changes made through it show here.
     */
    private Set<ApplicationModule> modules;

    /**
     * Default constructor
     */
    public SimpleSystemApplication() {
        // The only defaults this class sets; the other constructors take these three flags from
        // their input, even when null.
        enabled = true;
        distributed = false;
        branchApplication = false;
    }

    /**
     * Creates a copy of given application
     *
     * @param systemApplication
     */
    public SimpleSystemApplication(Application systemApplication) {
        // A null source throws NullPointerException on this first getter call.
        this.id = systemApplication.getId();
        this.enabled = systemApplication.isEnabled();
        this.url = systemApplication.getUrl();
        this.distributed = systemApplication.isDistributed();
        this.branchApplication = systemApplication.isBranchApplication();
        this.version = systemApplication.getVersion();
        this.iconUrl = systemApplication.getIconUrl();
        this.viewIndex = systemApplication.getViewIndex();
        // Takes whatever set the source returns, without making a new set here.
        this.modules = systemApplication.getApplicationModules();
    }

    /**
     * Stores every argument as given, nulls included.
     */
    public SimpleSystemApplication(String id, Boolean enabled, String url,
            Boolean distributed, Boolean branchApplication,
            Integer viewIndex, String iconUrl, Integer version,
            Set<ApplicationModule> modules) {
        this.id = id;
        this.enabled = enabled;
        this.url = url;
        this.distributed = distributed;
        this.branchApplication = branchApplication;
        this.version = version;
        this.iconUrl = iconUrl;
        this.viewIndex = viewIndex;
        this.modules = modules;
    }

    public SimpleSystemApplication(String id, Boolean enabled, String url,
            Boolean distributed, Boolean branchApplication,
            Integer viewIndex, String iconUrl, Integer version,
            ApplicationModule... applicationModules) {
        // A null varargs array becomes an empty set, and equal modules collapse to one, so passing
        // the same module twice leaves a set of size one.
        this(id, enabled, url, distributed, branchApplication, viewIndex, iconUrl, version,
                new HashSet<ApplicationModule>(applicationModules != null
                        ? Arrays.asList(applicationModules) : Collections.<ApplicationModule>emptyList()));
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed;
    }

    @Override
    public Boolean isBranchApplication() {
        return branchApplication;
    }

    public void setBranchApplication(Boolean branchApplication) {
        this.branchApplication = branchApplication;
    }

    @Override
    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public Set<ApplicationModule> getApplicationModules() {
        return modules;
    }

    /**
     * Paired with getApplicationModules despite the differing name; it replaces the whole set
     * reference.
     */
    public void setModules(Set<ApplicationModule> modules) {
        this.modules = modules;
    }
}
