package com.lorroro.lime;

import com.lorroro.lime.client.LimeInternal;
import com.lorroro.lime.client.Protection;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidComponentIdentifier;
import com.lorroro.lime.client.exception.InvalidComponentLicense;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.InvalidSerial;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.ServerInternalError;
import com.lorroro.lime.client.exception.TooManyUsages;

import java.util.Date;

/**
 * Represents a component in {@link Product}.
 * 
 */
public class Component {

    /** Component ID */
    private String id;

    /** Component name */
    private String name;

    /** Component description */
    private String description;

    /** If component is optional */
    private boolean optional;

    /** Corresponding Protection object */
    private Protection protection;

    /** Parent License for this component */
    private License license;

    /**
     * Constructs a component.
     * 
     * @param protection
     *            the protection to use for this component
     * @param id
     *            the ID of the component.
     * @param name
     *            the human readable name of the component.
     * @param description
     *            description of the component.
     * @param optional
     *            true if the component is optional.
     * @param license
     *            the parent license of the component.
     */
    Component(Protection protection, String id, String name, String description, boolean optional, License license) {
        // Created only inside this package, from License. The license reference links each
        // component back to the license that built it.
        this.protection = protection;
        this.name = name;
        this.id = id;
        this.description = description;
        this.optional = optional;
        this.license = license;
    }

    /**
     * Gets the ID of this Component.
     * 
     * @return the ID of this Component.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public String getId() throws IllegalLicensingStateException {
        // Every accessor checks first that Licensing is started and that this object's Protection
        // is still the current one. A Component kept from before a stop or restart therefore fails
        // here instead of returning stale data.
        Licensing.checkState(protection);

        return id;
    }

    /**
     * When the component is no longer available as part of the license. If the component is not limited in time
     * <CODE>null</CODE> is returned.
     * 
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws InternalLimeError
     *             if internal error was detected
     * @throws NoLicense
     *             if no license present
     * @return the expiry time, or null if the component is not limited in time
     */
    public Date getExpiryTime() throws IllegalLicensingStateException, NoLicense, InternalLimeError {
        Licensing.checkState(protection);

        Date exp = null;
        try {
            // A component with no time limit reports NoLimit, which becomes the documented null
            // result. Other failures propagate unchanged.
            exp = protection.getExpiryTimeForComponent(id);
        } catch (NoLimit e) {
            exp = null;
        } catch (NoLicense e) {
            throw e;
        } catch (InternalLimeError e) {
            throw e;
        }
        return exp;
    }

    /**
     * Gets the name of this Component.
     * 
     * @return the name of this Component.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public String getName() throws IllegalLicensingStateException {
        Licensing.checkState(protection);

        return name;
    }

    /**
     * Gets the license of this component.
     * 
     * @return the license of this component.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public License getLicense() throws IllegalLicensingStateException {
        Licensing.checkState(protection);

        return license;
    }

    /**
     * Gets the current Usage for this Component with the given id.
     * 
     * @param id
     *            An Id representing the client for this usage.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started or the component is not installed
     * @throws NoLicense
     *             if no license present
     * @return current Usage for this Component with the given id.
     */
    public Usage getUsage(String id) throws IllegalLicensingStateException, NoLicense {
        Licensing.checkState(protection);

        // A Usage is only handed out for an installed component. The id given by the caller is
        // passed straight to the Usage.
        if (!isInstalled()) {
            throw new IllegalLicensingStateException("component is not installed!");
        }

        return new Usage(protection, this, id);
    }

    /**
     * Gets the number of usages left for this component.
     * 
     * @return Number of usages left for this component.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws ServerCommunicationException
     *             if the call caused an communication attempt with the server and the attempt failed.
     * @throws NoLimit
     *             if the component has no limits
     * @throws NoLicense
     *             if no license present
     * @throws InvalidLicenseType
     *             if feature not supported by current license type
     * @throws InternalLimeError
     *             if internal error was detected
     */
    public int getUsagesLeft() throws IllegalLicensingStateException, NoLicense, NoLimit, InvalidLicenseType,
            ServerCommunicationException, InternalLimeError {

        Licensing.checkState(protection);

        try {
            return protection.getUsageLeft(id);
        } catch (NoLimit e) {
            // NoLimit is passed through: a component without a usage limit has no count to return.
            throw e;
        } catch (IllegalLicensingStateException e) {
            throw e;
        } catch (InvalidComponentIdentifier e) {
            // An unknown identifier, a bad serial or a server-side error is reported as an
            // internal error, so callers see only the declared exceptions.
            throw new InternalLimeError(e);
        } catch (NoLicense e) {
            throw e;
        } catch (InvalidLicenseType e) {
            throw e;
        } catch (InvalidSerial e) {
            throw new InternalLimeError(e);
        } catch (ServerCommunicationException e) {
            throw e;
        } catch (ServerInternalError e) {
            throw new InternalLimeError(e);
        } catch (InternalLimeError e) {
            throw e;
        }

    }

    /**
     * Checks if this component is expired.
     * 
     * @return true if component is expired.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws NoLicense
     *             if no license present
     */
    public boolean isExpired() throws IllegalLicensingStateException, NoLicense {
        Licensing.checkState(protection);

        // Expiry is looked up per component id, not taken from the parent license.
        return protection.hasExpired(id);
    }

    /**
     * Checks if this component is installed.
     * 
     * @return <code>true</code> if this component is installed.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws NoLicense
     *             if no license present
     */
    public boolean isInstalled() throws IllegalLicensingStateException, NoLicense {
        Licensing.checkState(protection);

        return LimeInternal.isInstalled(protection, id);
    }

    /**
     * Checks if this component is optional.
     * 
     * @return <code>true</code> if this component is optional.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public boolean isOptional() throws IllegalLicensingStateException {
        Licensing.checkState(protection);

        return optional;
    }

    /**
     * Gets the description of this Component.
     * 
     * @return the description of this Component.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     */
    public String getDescription() throws IllegalLicensingStateException {
        Licensing.checkState(protection);

        return description;
    }

    /**
     * Start a usage of this component. metaData is an optional parameter containing information sent to the server
     * regarding the current usage.
     * 
     * @param millisec
     *            is the time to live for this usage, in milliseconds.
     * @param metaData
     *            an optional piece of information to send to the server.
     * @param overridePreviousUsage
     *            determine if the starting of a usage will override a previous usage, if exists.
     * @throws IllegalLicensingStateException
     *             if Licensing is not started or if attempting to start an usage for a non-installed component
     * @throws InvalidLicenseType
     *             if feature not supported by current license type
     * @throws NoLicense
     *             if no license present
     * @throws InternalLimeError
     *             if internal error was detected
     * @throws ServerCommunicationException
     *             if the call needs to ask the server about usages and a network error occurs
     * @return Usage for this component if the usage could be started and the usage limit was not exeeded, <code>null</code> otherwise.
     */
    public Usage startUsage(long millisec, String metaData, boolean overridePreviousUsage)
            throws IllegalLicensingStateException, NoLicense, InvalidLicenseType, ServerCommunicationException,
            InternalLimeError {

        Licensing.checkState(protection);

        // Starting a usage on a component that is not installed throws rather than returning null,
        // so null always means the usage limit was hit.
        if (!isInstalled()) {
            throw new IllegalLicensingStateException("component is not installed!");
        }

        try {
            // The time to live is passed on as whole seconds, truncated: 1500 ms gives 1 and
            // anything under 1000 ms gives 0. The result of the division is narrowed to int by the
            // cast.
            String uid = protection.startUsage(id, (int) (millisec / 1000), metaData, overridePreviousUsage);
            return new Usage(protection, this, uid);
        } catch (TooManyUsages e) {
            return null;
        } catch (InvalidLicenseType e) {
            throw e;
        } catch (NoLicense e) {
            throw e;
        } catch (InvalidComponentIdentifier e) {
            // A bad component identifier, serial or component license is reported as an illegal
            // licensing state, so only the declared exceptions reach the caller.
            throw new IllegalLicensingStateException(e);
        } catch (InvalidSerial e) {
            throw new IllegalLicensingStateException(e);
        } catch (InvalidComponentLicense e) {
            throw new IllegalLicensingStateException(e);
        } catch (ServerCommunicationException e) {
            throw e;
        } catch (ServerInternalError e) {
            // Server-side failures are wrapped so callers handle them like local internal errors.
            throw new InternalLimeError(e);
        } catch (InternalLimeError e) {
            throw e;
        }
    }

    /**
     * Determine whether this component is limited in the number of usage count or not.
     * 
     * @return True if this component is limited in the number of usage count, false otherwise
     * @throws IllegalLicensingStateException
     *             if Licensing is not started
     * @throws ServerCommunicationException
     *             if the call needed to ask the server and that failed.
     * @throws NoLicense
     *             if there was no available license object
     * @throws InvalidLicenseType
     *             if feature not supported by current license type
     * @throws InternalLimeError
     *             if internal error was detected
     */
    public boolean isUsagesLimited() throws IllegalLicensingStateException, NoLicense, ServerCommunicationException,
            InvalidLicenseType, InternalLimeError {
        Licensing.checkState(protection);

        try {
            // The count is only a probe and is discarded. The answer depends solely on whether
            // NoLimit is thrown. getId() repeats the state check, which passes because it was just
            // checked above.
            protection.getUsageLeft(getId());
            return true;
        } catch (NoLimit e) {
            return false;
        } catch (IllegalLicensingStateException e) {
            throw e;
        } catch (InvalidComponentIdentifier e) {
            // Here an unknown identifier or serial becomes an illegal licensing state, while
            // getUsagesLeft reports the same two causes as InternalLimeError.
            throw new IllegalLicensingStateException(e);
        } catch (NoLicense e) {
            throw e;
        } catch (InvalidLicenseType e) {
            throw e;
        } catch (InvalidSerial e) {
            throw new IllegalLicensingStateException(e);
        } catch (ServerCommunicationException e) {
            throw e;
        } catch (ServerInternalError e) {
            throw new InternalLimeError(e);
        } catch (InternalLimeError e) {
            throw e;
        }
    }
}
