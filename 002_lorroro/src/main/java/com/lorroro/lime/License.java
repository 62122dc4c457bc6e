package com.lorroro.lime;

import com.lorroro.lime.client.LicenseType;
import com.lorroro.lime.client.LimeInternal;
import com.lorroro.lime.client.Protection;
import com.lorroro.lime.client.exception.DeactivationBlocked;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.impl.storage.StorageHandler;
import com.lorroro.lime.client.impl.utils.LimeLogger;

import java.util.Date;
import java.util.Map;

/**
 * Represents a license in {@link Product}.
 * 
 */
public class License {

    /** Protection for this license */
    private Protection protection;

    /** Components of this license. */
    private Component[] components;

    /** Product of this license */
    private Product product;

    /** Serial of this license */
    private String serial;

    /** Holds if this license has been deactivated manually */
    private boolean deactivated = false;

    /** Default exception message */
    private static final String DEACT_MSG = "Attempting to use a deactivated license";

    /** Offline flag */
    private boolean offline = false;

    /**
     * Constructs a license with the serial taken from the protection.
     * 
     * @param protection
     *            the protection to use.
     * @param product
     *            the product to use.
     */
    License(Protection protection, Product product) {

        // The delegated constructor runs first with a null serial, and the serial is filled in
        // afterwards. If the protection holds no license, the serial stays null.
        this(protection, product, null);
        try {
            serial = protection.getSerial();
        } catch (NoLicense e) {
        }
    }

    /**
     * Constructs a license.
     * 
     * @param protection
     *            the protection to use.
     * @param product
     *            the product to use.
     * @param serial
     *            the serial for the license.
     */
    License(Protection protection, Product product, String serial) {

        this.protection = protection;
        this.product = product;
        this.serial = serial;

        // Set components with current information
        StorageHandler sh = LimeInternal.getStorageHandler(protection);
        com.lorroro.lime.client.Component[] oldComps = sh.getProduct().components; 
        // A product without components yields an empty array, never null, so getComponent and
        // getComponents can loop without a null check.
        this.components = new Component[(oldComps != null) ? oldComps.length : 0];
        if (oldComps != null) {
            for (int i = 0; i < oldComps.length; i++) {
                this.components[i] = new Component(protection, oldComps[i].getIdentifier(), oldComps[i].getName(),
                        oldComps[i].getDescription(), oldComps[i].isOptional(), this);
            }
        }
        // The offline flag is cached at construction. Afterwards it changes only through
        // setOfflineMode on this object.
        offline = LimeInternal.isOffline(protection);
    }

    /**
     * Deactivates this license in the system.
     * 
     * @throws DeactivationBlocked
     *             if deactivation is blocked by the server
     * @throws ServerCommunicationException
     *             if the call needed to ask the server and that failed.
     * @throws NoLicense
     *             if the license was previously deactivated
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws InternalLimeError
     *             if an internal error occured.
     */
    public void deactivate() throws IllegalLicensingStateException, ServerCommunicationException, DeactivationBlocked,
            NoLicense, InternalLimeError {
        deactivate(false);
    }

    /**
     * Deactivates this license in the system.
     * 
     * @param force
     *            if true the local license shall be deactivated even if the server would not approve it.
     * @throws DeactivationBlocked
     *             if deactivation is blocked by the server
     * @throws ServerCommunicationException
     *             if the call needed to ask the server and that failed.
     * @throws NoLicense
     *             if the license was previously deactivated
     * @throws IllegalLicensingStateException
     *             if Licensing is not started, or if a SINGLE license that is not file activated is in offline mode
     * @throws InternalLimeError
     *             if an internal error occured.
     */
    void deactivate(boolean force) throws IllegalLicensingStateException, ServerCommunicationException,
            DeactivationBlocked, NoLicense, InternalLimeError {
        // The deactivated check comes before the Licensing check, so a second deactivate always
        // throws NoLicense, even after Licensing has stopped.
        if (deactivated) {
            throw new NoLicense();
        }

        // isOffline() short-circuits, so the license state and tags are only read when offline. An
        // offline SINGLE license can only be deactivated if it was file activated.
        if (isOffline() && getState() == Constants.SINGLE && !isFileActivated()) {
            throw new IllegalLicensingStateException("Can not deactive a SINGLE license in off line mode");
        }

        Licensing.checkState(protection);

        protection.deactivate(force);

        // The flag is set only after the protection call returns. If that call throws, this object
        // stays usable and deactivation can be retried.
        deactivated = true;

    }

    /**
     * @return True if the _fileActivated config tag is set to true
     * @throws NoLicense
     *             if the license has been deactivated
     */
    public boolean isFileActivated() throws NoLicense {
        // The tag is stored as text. A missing tag gives false, and any value other than "true"
        // (ignoring case) also gives false.
        String tagVal = (String) getTags().get("_fileActivated");
        if (tagVal == null) {
            return false;
        }
        return Boolean.parseBoolean(tagVal);
    }
    
    /**
     * Mark this license object as invalid.
     */
    void setDeactivated() {
        deactivated = true;
    }

    /**
     * Gets whether this object is marked as invalid.
     * 
     * @return <code>true</code> if this object is marked invalid, <code>false</code> otherwise
     */
    public boolean isDeactivated() {
        return (deactivated);
    }

    /**
     * Returns the {@link Component} with the given id. If there is no {@link Component} with the given id null is
     * returned.
     * 
     * @param id
     * @return The {@link Component} with the given id. If there is no {@link Component} with the given id null is
     *         returned.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public Component getComponent(String id) throws IllegalLicensingStateException {
        Licensing.checkState(protection);

        for (int i = 0; i < components.length; i++) {
            // Returns the first match, so with duplicate ids only the earliest component is found.
            // A null id matches nothing and gives null.
            if (components[i].getId().equals(id)) {
                return components[i];
            }
        }
        return null;
    }

    /**
     * Returns the Components activated as a part of this license.
     * 
     * @return The Components activated as a part of this license.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public Component[] getComponents() throws IllegalLicensingStateException {
        Licensing.checkState(protection);

        Component[] retval = new Component[components.length];
        // A copy of the array is returned so callers cannot replace entries in the internal one.
        // The Component objects themselves are shared.
        System.arraycopy(components, 0, retval, 0, retval.length);
        return retval;
    }

    /**
     * When this license expires, <CODE>null</CODE> if unlimited.
     * 
     * @return When this license expires, or <code>null</code> if unlimited.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws NoLicense
     *             if the license has been deactivated
     * @throws InternalLimeError
     *             if an internal error was detected.
     */
    public Date getExpiryTime() throws IllegalLicensingStateException, NoLicense, InternalLimeError {
        Licensing.checkState(protection);

        if (deactivated) {
            throw new NoLicense();
        }

        try {
            return protection.getExpiryTime();
        } catch (NoLimit e) {
            return null;
        } catch (NoLicense e) {
            throw e;
        } catch (InternalLimeError e) {
            throw e;
        }
    }

    /**
     * Gets the product of this license.
     * 
     * @return The product of this license.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public Product getProduct() throws IllegalLicensingStateException {
        Licensing.checkState(protection);

        return product;
    }

    /**
     * Gets the serial for this license.
     * 
     * @return The serial for this license.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public String getSerial() throws IllegalLicensingStateException {
        Licensing.checkState(protection);

        return serial;
    }

    /**
     * Return state of {@link License}, e.g. {@link Constants#AWAITING}, {@link Constants#TRIAL}, {@link Constants#FLOATING},
     * {@link Constants#CHECKOUT} or {@link Constants#SINGLE}.
     * 
     * @return State of {@link License}, e.g. {@link Constants#AWAITING}, {@link Constants#TRIAL}, {@link Constants#FLOATING},
     *         {@link Constants#CHECKOUT} or {@link Constants#SINGLE}.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws IllegalStateException
     *             if {@link License} is deactivated
     * @throws IllegalArgumentException
     *             if this License object is of an unknown type
     */
    public int getState() throws IllegalLicensingStateException, IllegalArgumentException {
        // Unlike getTags and getExpiryTime, a deactivated license fails here with the unchecked
        // IllegalStateException, and does so before Licensing is checked.
        if (deactivated) {
            throw new IllegalStateException(DEACT_MSG);
        }

        Licensing.checkState(protection);

        String type = protection.getLicenseType();

        if (type.equals(LicenseType.NOT_INSTALLED)) {
            return Constants.NOT_INSTALLED;
        }

        if (type.equals(LicenseType.AWAITING)) {
            return Constants.AWAITING;
        }

        if (type.equals(LicenseType.CHECKOUT)) {
            return Constants.CHECKOUT;
        }

        if (type.equals(LicenseType.FLOATING)) {
            return Constants.FLOATING;
        }

        if (type.equals(LicenseType.SINGLE)) {
            return Constants.SINGLE;
        }

        if (type.equals(LicenseType.TRIAL)) {
            return Constants.TRIAL;
        }
        if (type.equals(LicenseType.TRIAL_NO_INTERNET)) {
            return Constants.TRIAL_NO_INTERNET;
        }

        // Any type string not listed above is rejected, so a new license type needs a mapping here
        // and a code in Constants.
        throw new IllegalArgumentException("License of unrecognized type, " + type);
    }

    /**
     * Returns config tags in a Map.
     * 
     * @return Returns config tags in a Map.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws NoLicense
     *             if the license has been deactivated
     */
    public Map getTags() throws IllegalLicensingStateException, NoLicense {
        Licensing.checkState(protection);

        if (deactivated) {
            throw new NoLicense();
        }

        // Callers get the result of clone() rather than the map held by the protection.
        return (Map) protection.getConfigTagValues().clone();
    }

    /**
     * Checks if this license is expired.
     * 
     * @return <CODE>true</CODE> if this license is expired.
     * @throws IllegalStateException
     *             if {@link License} is deactivated
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public boolean isExpired() throws IllegalLicensingStateException, IllegalStateException {
        Licensing.checkState(protection);

        if (deactivated) {
            throw new IllegalStateException(DEACT_MSG);
        }

        return LimeInternal.getLicense(protection).hasExpired();
    }

    /**
     * When a license is validated, the Protected Application should check the return value of this method with any of
     * the integer constants specified in {@link Constants}.
     * 
     * @see Constants
     * @return any of Constants.*, e.g. Constants.STATUS_OK, to check what the validation result was.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws InternalLimeError
     *             if internal error occured
     * @throws IllegalStateException
     *             if {@link License} is deactivated
     */
    public int validate() throws IllegalLicensingStateException, InternalLimeError, IllegalStateException {
        // getSerial() performs its own state check, so a stopped Licensing already fails at this
        // logging line.
        LimeLogger.debug("Validating: " + this.getSerial());

        Licensing.checkState(protection);

        if (deactivated) {
            throw new IllegalStateException(DEACT_MSG);
        }

        return LimeInternal.validate(protection);

    }

    /**
     * Used in two phase activation (check out) to indicate that the User should be warned that this License will
     * Override an old one.
     * 
     * @return <CODE>true</CODE> if a warning should be issued.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws NoLicense
     *             if {@link License} is deactivated
     */
    public boolean showForceWarning() throws IllegalLicensingStateException, NoLicense {
        if (deactivated) {
            throw new NoLicense();
        }

        Licensing.checkState(protection);

        return protection.showForceWarning();
    }

    /**
     * Sets offline mode.
     * 
     * @param offline
     *            flag
     * @throws IllegalStateException
     *             if {@link License} is deactivated
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public void setOfflineMode(boolean offline) throws InternalLimeError {
        Licensing.checkState(protection);

        if (deactivated) {
            throw new IllegalStateException(DEACT_MSG);
        }

        LimeInternal.setOfflineMode(protection, offline);
        // The cached flag is updated only after the mode change succeeds. If that call throws,
        // isOffline keeps reporting the old mode.
        this.offline = offline;
    }

    /**
     * @return True if running in offline mode. Otherwise false
     */
    public boolean isOffline() {
        return offline;
    }

    /**
     * @return True if this license object is currently awaiting a server response for a swap operation. Otherwise false.
     */
    public boolean isAwaitingSwap() {
        try {
            // The config tag is set to the serial of the license in the awaiting process.
            return (getTags().get(Constants.LIME_TAG_AWAITING_SWAP_SERIAL) != null);
        } catch (Exception e) {
            // Any failure, including a deactivated license or a stopped Licensing, is read as "not
            // awaiting a swap".
            return false;
        }
    }

    /**
    * Cancel a license swap operation that is awaiting a response from the server.
    * 
    * This method will clear the swap config tags.
    * 
    */
    public void cancelAwaitingSwap() {
        // Returns quietly when no swap is pending, and also when the tags cannot be read.
        if (!this.isAwaitingSwap()) {
            return;
        }
        // The product tag is removed first. isAwaitingSwap keeps reporting true until the serial
        // tag below is gone.
        LimeInternal.getConfig(protection).removeTagValue(Constants.LIME_TAG_AWAITING_SWAP_PRODUCT);
        LimeInternal.getConfig(protection).removeTagValue(Constants.LIME_TAG_AWAITING_SWAP_SERIAL);
    }

}
