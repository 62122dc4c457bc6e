/*
 * Local EJB contract over a license engine. It covers activation from an encrypted string or from
 * file bytes, deactivation, and queries for product, serial, expiry, state, tags, and
 * per-component licensing and usage. Every call except setSerial can raise
 * LicenseManagerException.
 */
package com.raltarel.qp.sysadm.lic.singleton;

import com.raltarel.qp.core.lic.LicenseManagerException;
import com.lorroro.lime.Component;

import java.util.Date;
import java.util.Map;

import javax.ejb.Local;

@Local
public interface LimeSingleton {
	public void activateSingle(String encryptedLicenseString)
			throws LicenseManagerException;

	public byte[] activateToFile() throws LicenseManagerException;

	public void activateFromFile(byte[] fileData)
			throws LicenseManagerException;

	public void setLockToken(Long lockToken) throws LicenseManagerException;

	public String getProductName() throws LicenseManagerException;

	public void deactivate() throws LicenseManagerException;

	public Date getExpiryTime() throws LicenseManagerException;

	public java.lang.String getSerial() throws LicenseManagerException;

	/**
	 * The results of getState and validate are plain ints whose meaning is set by the
	 * implementation.
	 */
	public int getState() throws LicenseManagerException;

	public java.util.Map<String, String> getTags()
			throws LicenseManagerException;

	public int validate() throws LicenseManagerException;

	public java.lang.String[] getComponentIds() throws LicenseManagerException;

	public void setSerial(String serial);

	public boolean isExpired() throws LicenseManagerException;

	public java.lang.String getComponentName(java.lang.String componentId)
			throws LicenseManagerException;

	/**
	 * Returns full Component objects of the imported type, while getComponentIds gives only their
	 * id strings.
	 */
	public com.lorroro.lime.Component[] getComponents()
			throws LicenseManagerException;

	public boolean isComponentLicensed(java.lang.String componentId)
			throws LicenseManagerException;

	public int getComponentUsages(java.lang.String componentId)
			throws LicenseManagerException;

}
