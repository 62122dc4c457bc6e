/*
 * Carries license details to a GWT client: product, release and build names, serial, customer,
 * state, activation and deactivation flags, expiry date and per-component entries, each behind a
 * plain getter and setter with no checks.
 */
package com.raltarel.q.administration.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;
import java.util.List;

public class LicenseInformationUI implements IsSerializable {

	private String licensedProduct;
	private String releaseName;
	private String buildVersion;
	/**
	 * Exposed only as maxVersion through setMaxVersion and getMaxVersion; there is no getVersion.
	 */
	private String version;
	private String serial;
	private String licensedCustomer;
	/**
	 * Null until set; otherwise one of NONE, AWAITING or SINGLE.
	 */
	private LicenseState licenseState;
	/**
	 * Both booleans default to false when never set.
	 */
	private boolean onlineActivated;
	/**
	 * Stays null until setExpiryDate is called.
	 */
	private Date expiryDate = null;
	private boolean deactivationBlocked;
	/**
	 * Null until setComponents is called; the getter returns this same list, so changes made
	 * through it alter this object.
	 */
	private List<LicenseComponentUI> components;

	public List<LicenseComponentUI> getComponents() {
		return components;
	}

	public void setComponents(List<LicenseComponentUI> components) {
		this.components = components;
	}

	public String getLicensedProduct() {
		return licensedProduct;
	}

	public void setLicensedProduct(String licensedProduct) {
		this.licensedProduct = licensedProduct;
	}

	public String getReleaseName() {
		return releaseName;
	}

	public void setReleaseName(String releaseName) {
		this.releaseName = releaseName;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getLicensedCustomer() {
		return licensedCustomer;
	}

	public void setLicensedCustomer(String licensedCustomer) {
		this.licensedCustomer = licensedCustomer;
	}

	public LicenseState getLicenseState() {
		return licenseState;
	}

	public void setLicenseState(LicenseState licenseState) {
		this.licenseState = licenseState;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setMaxVersion(String maxVersion) {
		this.version = maxVersion;
	}
	
	public String getMaxVersion() {
		return this.version;
	}

	
	public boolean isOnlineActivated() {
		return onlineActivated;
	}

	public void setOnlineActivated(boolean onlineActivated) {
		this.onlineActivated = onlineActivated;
	}

	public boolean isDeactivationBlocked() {
		return deactivationBlocked;
	}
	
	public void setDeactivationBlocked(boolean deactivationBlocked) {
		this.deactivationBlocked = deactivationBlocked;
	}
}
