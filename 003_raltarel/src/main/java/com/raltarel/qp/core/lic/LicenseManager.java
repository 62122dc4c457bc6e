package com.raltarel.qp.core.lic;

import com.raltarel.qp.exception.QException;

import java.util.Date;
import java.util.Map;

/**
 * Contract for activating, inspecting and checking the installed license. Every method except
 * setSerial and checkLicense reports failure as LicenseManagerException, whose cause enum
 * classifies the error. checkLicense throws QException instead. validate and getState return plain
 * int codes, and activateFromFile returns its result as a String.
 */
public interface LicenseManager {

	/**
	 * Activates the license online using the given serial number.
	 * 
	 * @param serial
	 *            the serial number to activate
	 * @throws LicenseManagerException
	 */
	public void activateOnline(String serial) throws LicenseManagerException;

	/**
	 * Generates the customer file used for file based activation.
	 * 
	 * @return the content of the generated customer file
	 * @throws LicenseManagerException
	 */
    byte[] generateCustomerFile() throws LicenseManagerException;

    /**
     * Activates the license from the content of an activation file.
     * 
     * @param activationFile
     *            the content of the activation file
     * @return the result of the activation
     * @throws LicenseManagerException
     */
    String activateFromFile(byte[] activationFile) throws LicenseManagerException;

    /**
     * Deactivates the license.
     * 
     * @throws LicenseManagerException
     */
	public void deactivate() throws LicenseManagerException;

	/**
	 * Validates the installed license and returns its status.
	 * 
	 * @return the status of the installed license
	 * @throws LicenseManagerException
	 */
	public int validate() throws LicenseManagerException;

	/**
	 * Retrieves the serial number of the installed license
	 * 
	 * @return the serial number of the installed license
	 * @throws LicenseManagerException
	 */
	public String getSerial() throws LicenseManagerException;

	/**
	 * Retrieves the current state of the installed license
	 * 
	 * @return the current state of the installed license
	 * @throws LicenseManagerException
	 */
	public int getState() throws LicenseManagerException;

	/**
	 * Retrieves the expiry time of the installed license.
	 * 
	 * @return the expiry time of the installed license
	 * @throws LicenseManagerException
	 */
	public Date getExpiryTime() throws LicenseManagerException;

	/**
	 * Retrieves all the tags associated with the installed license.
	 * 
	 * @return all the tags associated with the installed license
	 * @throws LicenseManagerException
	 */
	public Map<String, String> getTags() throws LicenseManagerException;

	/**
	 * Sets the lock token.
	 * 
	 * @param lockToken
	 *            the lock token
	 */
	public void setLockToken(Long lockToken) throws LicenseManagerException;

	/**
	 * Gets all the component ids.
	 * 
	 * @return a string array with all the component ids
	 */
	public String[] getComponentIds() throws LicenseManagerException;

	/**
	 * Gets the component name associated with the id
	 * 
	 * @return the associated component name
	 */
	public String getComponentName(String componentId) throws LicenseManagerException;

	/**
	 * Sets the serial number
	 * 
	 * @param serial
	 *            the serial number
	 */
	public void setSerial(String serial);

	/**
	 * Gets the licensee for the active license
	 * 
	 * @return the name of the license owner
	 */
	public String getLicensee() throws LicenseManagerException;

	/**
	 * Gets the current license information.
	 * 
	 * @return the information of the current license
	 */
	public LicenseInformation getLicenseInformation() throws LicenseManagerException;

	/**
	 * Gets the expiration status of this license
	 * 
	 * @return TRUE if the license has expired
	 */
	public boolean isExpired() throws LicenseManagerException;

	/**
	 * Gets the license status of a component
	 * 
	 * @param componentName
	 *            the component to check
	 * @return TRUE if the component is licensed
	 */
	public boolean isComponentLicensed(String componentName) throws LicenseManagerException;

	/**
	 * Gets the product name on the current license.
	 * 
	 * @return the product name on the current license
	 */
	public String getProductName() throws LicenseManagerException;

	/**
	 * Gets the number of usages for the given component
	 */
	public int getComponentUsages(String componentName) throws LicenseManagerException;

	/**
	 * Performs a license check.
	 * 
	 * @throws QException
	 *             if the license is not valid
	 */
	public void checkLicense() throws QException;

}
