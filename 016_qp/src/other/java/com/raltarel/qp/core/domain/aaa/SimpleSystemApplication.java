/*
 * Holds one application's settings in plain fields, each with a setter, plus a copy constructor
 * that fills them from another SystemApplication. Enabled starts true, and distributed and branch
 * application start false, until set. Configuration parameters are stored once and exposed in two
 * ways: as the stored set itself, and as a fresh set widened to SystemParameter.
 */
package com.raltarel.qp.core.domain.aaa;

import java.util.HashSet;
import java.util.Set;

public class SimpleSystemApplication implements SystemApplication{
	
	private String id;
    /**
     * These defaults hold only for the no-argument constructor; the copy constructor overwrites
     * them with whatever the source returns, null included.
     */
    private Boolean enabled = true;
    private String url;
    private Boolean distributed= false;
	private Boolean branchApplication = false;
    private Integer viewIndex;
    private String iconUrl;
	private Integer version;
    
    private Set<ApplicationModule> modules;

    private Set<ApplicationParameter> applicationParameters;
    
    public SimpleSystemApplication() {}
    
    /**
     * Copies the scalar values and keeps the module and parameter sets exactly as the source's
     * getters return them, so no new collections are made here.
     */
    public SimpleSystemApplication(SystemApplication systemApplication) {
    	this.id = systemApplication.getId();
    	this.enabled = systemApplication.isEnabled();
    	this.url = systemApplication.getUrl();
    	this.distributed = systemApplication.isDistributed();
    	this.branchApplication = systemApplication.isBranchApplication();
    	this.version = systemApplication.getVersion();
    	this.iconUrl = systemApplication.getIconUrl();
    	this.viewIndex = systemApplication.getViewIndex();
    	this.modules = systemApplication.getApplicationModules();
    	this.applicationParameters = systemApplication.getApplicationConfigurationParameters();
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
	 * Backs getApplicationModules; the setter name differs from the getter, but both use the same
	 * field.
	 */
	public void setModules(Set<ApplicationModule> modules) {
		this.modules = modules;
	}
	
	@Override
	public Set<SystemParameter> getApplicationParameters() {
		// Builds a new set on each call, so adding to the result leaves the stored parameters
		// unchanged, though the elements are shared. If no parameters were ever set, the set is
		// empty.
		Set<SystemParameter> parameters = new HashSet<>();
		if (this.applicationParameters != null) {
			parameters.addAll(this.applicationParameters);
		}
		return parameters;
	}
	
	/**
	 * Returns the stored set itself, which stays null until set, unlike getApplicationParameters,
	 * which gives an empty set in that case; changes to this set alter this object's parameters.
	 */
	@Override
	public Set<ApplicationParameter> getApplicationConfigurationParameters() {
		return this.applicationParameters;
	}
	
	/**
	 * Replaces the whole stored set; both parameter getters reflect it afterwards.
	 */
	@Override
	public void setApplicationParameters(Set<ApplicationParameter> applicationParameters) {
		this.applicationParameters = applicationParameters;
	}
}
