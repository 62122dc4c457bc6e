package com.lorroro.lime;

import com.lorroro.lime.client.LimeInternal;
import com.lorroro.lime.client.Protection;
import com.lorroro.lime.client.exception.AlreadyTrial;
import com.lorroro.lime.client.exception.FailedToOpenDataFile;
import com.lorroro.lime.client.exception.FailedToOpenDefaultFile;
import com.lorroro.lime.client.exception.FailedToSaveDataFile;
import com.lorroro.lime.client.exception.FailedToSaveLicense;
import com.lorroro.lime.client.exception.FileActivationNotAllowed;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidHardwareSignature;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;
import com.lorroro.lime.client.exception.InvalidServerLicenseSignature;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.LorroroException;
import com.lorroro.lime.client.exception.TrialNotAllowed;
import com.lorroro.lime.client.exception.XMLConfigurationException;
import com.lorroro.lime.client.impl.StorageException;
import com.lorroro.lime.client.impl.utils.CheckChar;
import com.lorroro.lime.client.impl.utils.LimeLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Product class is a representation of a single product and is the main
 * entry point for accessing components, features and licensing actions of a
 * product.
 */
public class Product
{
    /** The underlying Protection object. Contains the real data. */
    private final Protection protection;
    /** The current attached License or null if unlicensed. */
    private License license;
    /** The current host set. */
    private String host;
    /** The current path set. */
    private String path;
    /** The current port. */
    private int port;
    /** The current client property set */
    private final Map clientProperties = new HashMap();

    /**
     * Add Lime properties sent to server
     */
    private void addLimeClientProperties ()
    {
        // Keys starting with "Lime." are reserved for these entries. setClientProperties drops
        // caller keys with that prefix and then calls this method again, so these values always
        // win. System.getProperty returns null for an unset property, and HashMap stores that null
        // as the value.
        clientProperties.put("Lime.limeClientVersion", new StringBuffer().append("Lime Java Client - ").append(Licensing.getVersion()).toString ());
        
        clientProperties.put("Lime.os.arch", System.getProperty("os.arch"));
        clientProperties.put("Lime.os.name", System.getProperty("os.name"));
        clientProperties.put("Lime.os.version", System.getProperty("os.version"));
    }

    /**
     * Product constructor.
     * @param prot the underlying Protection object to use for communication
     */
    Product(Protection prot)
    {
        // Filling the Lime properties here means getClientProperties carries them even if
        // setClientProperties is never called.
        this.protection = prot;
        addLimeClientProperties ();
    }

    //Utils

    /**
     * Clear all license data and trial data.
     * @throws IllegalLicensingStateException
     * @throws InvalidPublicKeySent
     * @throws FailedToOpenDefaultFile
     */
    public void clearData()
            throws IllegalLicensingStateException, InvalidPublicKeySent, FailedToOpenDefaultFile
    {
        // Clears both license and trial data.
        this.clearData(true, true);
    }

    /**
     * Clear license data and/or trial data.
     * @param clearLicenseData clear the license data
     * @param clearTrialData clear the local trial data
     * @throws IllegalLicensingStateException
     * @throws InvalidPublicKeySent
     * @throws FailedToOpenDefaultFile
     */
    public void clearData(boolean clearLicenseData, boolean clearTrialData)
            throws IllegalLicensingStateException, InvalidPublicKeySent, FailedToOpenDefaultFile
    {
        // The license reference is dropped before the state check, so this product holds no
        // license afterwards even if checkState throws.
        this.license = null;
        Licensing.checkState(this.protection);
        // Which data is removed is decided entirely by the two flags; passing false for both still
        // clears the license reference above.
        LimeInternal.clearData(this.protection, clearLicenseData, clearTrialData);
    }

    //License file

    /**
     * Load the license file and, if one is read, take over its local server
     *  settings.
     *
     * @param force passed on when reading the license file
     * @return the opened License, or null if none was read
     * @throws IllegalLicensingStateException
     * @throws XMLConfigurationException
     */
    public License loadLicense(boolean force)
            throws IllegalLicensingStateException, XMLConfigurationException
    {
        // Cleared first so a failed or empty read leaves the product unlicensed rather than
        // holding the previous License.
        this.license = null;

        Licensing.checkState(this.protection);


        // The reader gets a copy of the client properties, so it cannot change this product's map.
        if (LimeInternal.readLicenseFile(this.protection, getClientProperties (),force))
        {
            this.license = new License(this.protection, this);
            // Host, path and port are taken over only when a file was read; otherwise they keep
            // whatever value they had before.
            host = protection.getLocalServerName();
            path = protection.getLocalServerPath();
            port = protection.getLocalServerPort();
        }

        return this.license;
    }

    //Local server

    /**
     * Set the local server IP or hostname. The server port and path will be set
     *  to the protection's current values.
     * @param host the server IP or hostname
     */
    public void setLocalServer(String host)
    {
        Licensing.checkState(this.protection);
        // Only null and the empty string are rejected; a blank string such as " " passes.
        if (host == null || host.length () <= 0)
        {
            throw new IllegalArgumentException ("Invalid argument");
        }

        this.host = host;
        // Path and port are copied from the protection now, so later changes on the protection are
        // not picked up until a setter runs again.
        this.path = this.protection.getLocalServerPath();
        this.port = this.protection.getLocalServerPort();
    }

    /**
     * Set the local server IP or hostname. The server port will be set to the
     *  protection's current value.
     * @param host the server IP or hostname
     * @param path path to local server if Proxy-server is used
     */
    public void setLocalServer(String host, String path)
    {
        Licensing.checkState(this.protection);
        if (host == null || host.length () <= 0)
        {
            throw new IllegalArgumentException ("Invalid argument, host");
        }

        if (path == null || path.length () <= 0)
        {
            throw new IllegalArgumentException ("Invalid argument, path");
        }

        this.host = host;
        this.path = path;
        this.port = this.protection.getLocalServerPort();
    }

    /**
     * Set the local server IP or hostname.
     * @param host the server IP or hostname
     * @param path path to local server if Proxy-server is used
     * @param port the port to use
     */
    public void setLocalServer(String host, String path, int port)
    {
        Licensing.checkState(this.protection);
        if (host == null || host.length () <= 0)
        {
            throw new IllegalArgumentException ("Invalid argument, host");
        }
        if (path == null || path.length () <= 0)
        {
            throw new IllegalArgumentException ("Invalid argument, path");
        }
        // Zero is accepted and no upper bound is checked; only negative ports are refused.
        if (port < 0)
        {
            throw new IllegalArgumentException ("Invalid argument, port");
        }

        this.host = host;
        this.path = path;
        this.port = port;
    }

    /**
     * Get the configured local server. This call will always return an object
     *  ready to use.
     * @return the configured server
     * @throws IllegalLicensingStateException
     */
    public LocalServer getLocalServer ()
            throws IllegalLicensingStateException
    {
        Licensing.checkState(this.protection);
        // The stored values are pushed into the protection on every call. If neither
        // setLocalServer nor a successful loadLicense ran, host and path are still null and port
        // is 0. Note the protection takes (host, port, path) while LocalServer takes (host, path,
        // port).
        this.protection.setLocalServer(this.host, this.port, this.path);
        return new LocalServer(this.protection, this, host, path, port);
    }

    //Main server

    /**
     * Get the configured main server. This always returns a new MainServer object.
     * @return the configured server
     */
    public MainServer getMainServer()
    {
        Licensing.checkState(protection);
        // Nothing is cached; each call builds a new MainServer on the same protection.
        return new MainServer(this.protection, this);
    }

    //Accessors

    /**
     * Set the name on the underlying protection.
     * @param name the name
     */
    public void setName (String name)
    {
        Licensing.checkState(this.protection);
        this.protection.setName(name);
    }

    /**
     * Get the name set on the underlying protection.
     * @return the name
     */
    public String getName ()
    {
        Licensing.checkState(this.protection);
        return this.protection.getName();
    }

    /**
     * Replace the client properties. Keys starting with "Lime." are ignored,
     *  the Lime properties are always added again.
     * @param properties the properties to set, or null to clear them
     */
    public void setClientProperties (Map properties)
    {
        Licensing.checkState(this.protection);
        // The map is emptied first, so passing null leaves only the Lime properties.
        this.clientProperties.clear();
        if (properties != null)
        {
            Iterator it = properties.entrySet ().iterator ();
            while (it.hasNext ())
            {
                Map.Entry entry = (Map.Entry)it.next ();
                // Keys must be Strings or the cast throws ClassCastException. A null key fails at
                // startsWith and a null value fails at toString, both with NullPointerException.
                // Values are stored as their toString form.
                String key = (String)entry.getKey ();
                if(!key.startsWith ("Lime."))
                {
                    this.clientProperties.put(key, entry.getValue ().toString ());
                }
            }
        }
        // Restores the reserved Lime entries that clear() removed.
        addLimeClientProperties ();
    }

    /**
     * Get the current client properties
     * @return a copy of the current client properties
     */
    public Map getClientProperties ()
    {
        Licensing.checkState(this.protection);
        // Returns a copy, so changes made by the caller do not reach the properties sent to the
        // server.
        return new HashMap (this.clientProperties);
    }

    /**
     * Get the current product name
     * @return the current product name
     */
    public String getProductName ()
    {
        Licensing.checkState(this.protection);
        return this.protection.getProductName();
    }

    /**
     * Check if file activation is allowed for this product.
     *
     * @return true if allowed
     */
    public boolean isFileActivationAllowed()
    {
        Licensing.checkState(this.protection);
        return this.protection.fileActivationAllowed();
    }

    /**
     * Check if trial is allowed for this product.
     *
     * @return true if allowed
     */
    public boolean isTrialAllowed()
    {
        Licensing.checkState(this.protection);
        return this.protection.isTrialAllowed();
    }

    //File Activation

    /**
     *
     * @param output the stream to write to
     * @param serial the serial to activate
     * @return the opened license
     * @throws IllegalLicensingStateException
     * @throws FailedToSaveDataFile
     * @throws FailedToSaveLicense
     * @throws FileActivationNotAllowed
     * @throws InternalLimeError
     */
    public License activateToStream(OutputStream output, String serial)
            throws IllegalLicensingStateException, FailedToSaveDataFile,
            FailedToSaveLicense, FileActivationNotAllowed, InternalLimeError
    {
        return activateToStream(output, serial, null);
    }
    
    /**
     *
     * @param output the stream to write to
     * @param serial the serial to activate
     * @param formatVersion the format version to use, or null
     * @return the opened license
     * @throws IllegalLicensingStateException
     * @throws FailedToSaveDataFile
     * @throws FailedToSaveLicense
     * @throws FileActivationNotAllowed
     * @throws InternalLimeError
     */
    public License activateToStream(OutputStream output, String serial,String formatVersion)
            throws IllegalLicensingStateException, FailedToSaveDataFile,
            FailedToSaveLicense, FileActivationNotAllowed, InternalLimeError
    {
        Licensing.checkState(this.protection);

        // If activateToFile throws, the License below is not created and the product keeps its
        // previous license.
        this.protection.activateToFile(serial, output,formatVersion,getClientProperties ());
        // The serial is kept in the License because activateFromStream(InputStream) later reads it
        // back from this.license to finish the activation.
        this.license = new License(this.protection, this, serial);

        return license;
    }
    
    /**
     * Swap a license to a serial by writing that activation to a stream.
     * The activation is completed by calling
     * {@link #activateFromStream(License, java.io.InputStream) }.
     * @param license the license to swap from
     * @param output the stream to write to
     * @param serial the serial to activate
     * @return the given license
     * @throws com.lorroro.lime.client.exception.IllegalLicensingStateException
     * @throws FailedToSaveDataFile
     */
    public License activateToStream(License license, OutputStream output, String serial)
            throws IllegalLicensingStateException, FailedToSaveDataFile,
            FileActivationNotAllowed, InternalLimeError, NoLicense, InvalidLicenseType
    {
        return activateToStream(license, output, serial, null);
    }
    
     /**
     * Swap a license to a serial by writing that activation to a stream.
     * The activation is completed by calling
     * {@link #activateFromStream(License, java.io.InputStream) }.
     * @param license the license to swap from
     * @param output the stream to write to
     * @param serial the serial to activate
     * @param formatVersion the format version to use, or null
     * @return the given license
     * @throws com.lorroro.lime.client.exception.IllegalLicensingStateException
     * @throws FailedToSaveDataFile
     * @throws InvalidLicenseType if the license is neither a single nor an awaiting license
     */
    public License activateToStream(License license, OutputStream output, String serial,String formatVersion)
            throws IllegalLicensingStateException, FailedToSaveDataFile,
            FileActivationNotAllowed, InternalLimeError, NoLicense, InvalidLicenseType
    {
        Licensing.checkState(this.protection);
        // Only states 3 and 0 may be swapped; every other state is refused before anything is
        // written. A null license fails here with NullPointerException.
        if (license.getState() != 3 &&
                license.getState() != 0)
        {
            throw new InvalidLicenseType ("Swapping license is only permitted for Single and Awaiting licenses");
        }
        // Only the request is written. The product's own license field is not changed here and the
        // given license is returned as is; the swap completes in activateFromStream(License,
        // InputStream).
        this.protection.swapToFile(serial, output,formatVersion,getClientProperties ());

        return license;
    }
    /**
     * Activate a serial by consuming a stream.
     * This completes an activation started with
     * {@link #activateToStream(java.io.OutputStream, java.lang.String) }.
     * PLEASE NOTE THAT THIS METHOD MUST BE CALLED ON THE ACTIVATED PRODUCT!
     * @param input the stream to read from
     * @return the opened license
     * @throws com.lorroro.lime.client.exception.IllegalLicensingStateException
     * @throws NoLicense if called without an open license
     * @throws InternalLimeError
     * @throws FailedToOpenDataFile
     * @throws InvalidServerLicenseSignature
     * @throws InvalidHardwareSignature
     * @throws FailedToSaveLicense
     */
    public License activateFromStream(InputStream input)
            throws IllegalLicensingStateException, NoLicense,
            InternalLimeError, FailedToOpenDataFile,
            InvalidServerLicenseSignature, InvalidHardwareSignature,
            FailedToSaveLicense
    {
        Licensing.checkState(this.protection);
        // The serial comes from the license opened by activateToStream on this same Product. A
        // clearData call or an empty loadLicense in between leaves it null and ends here.
        if(this.license == null)
        {
            throw new NoLicense ();
        }
        this.protection.activateFromFile(input, this.license.getSerial ());

        return this.license;
    }

    /**
     * Complete a license swap by consuming a stream. The given license is
     *  marked as deactivated.
     *
     * @param license the license to swap from
     * @param input the stream to read from
     * @return the new license
     * @throws LicenseSwapException if the swap fails
     * @throws com.lorroro.lime.client.exception.IllegalLicensingStateException
     */
    public License activateFromStream(License license, InputStream input)
            throws LicenseSwapException, IllegalLicensingStateException
    {
        Licensing.checkState(this.protection);
        String swap_to;
        try
        {
            // The target serial is not passed in; it is read from the protection's
            // "Lime_awaitingSwapSerial" config tag. Any LorroroException from the read or the
            // activation is wrapped together with the old license.
            swap_to = this.protection.getConfigTagValue("Lime_awaitingSwapSerial");

            LimeLogger.debug("Swapping to: " + swap_to);
            this.protection.activateFromFile(input, swap_to);
        }
        catch(LorroroException e)
        {
            throw new LicenseSwapException (license, e);
        }

        // This runs only after a successful activation. The new License is opened first and the
        // old one is marked deactivated afterwards, so a failure leaves the old license untouched.
        this.license = new License(this.protection, this, swap_to);
        license.setDeactivated ();

        return this.license;
    }

    //Trial
    /**
     * Activate the local trial.
     * @return the made trial License
     * @throws com.lorroro.lime.client.exception.IllegalLicensingStateException
     * @throws com.lorroro.lime.client.exception.XMLConfigurationException
     * @throws com.lorroro.lime.client.impl.StorageException
     * @throws com.lorroro.lime.client.exception.AlreadyTrial
     * @throws TrialNotAllowed if trial is not allowed, see {@link #isTrialAllowed() }
     * @throws InternalLimeError
     */
    public License activateTrial()
            throws IllegalLicensingStateException, XMLConfigurationException,
            StorageException, AlreadyTrial, TrialNotAllowed, InternalLimeError
    {
        Licensing.checkState(this.protection);

        // If the trial activation throws, no License is created and the previous license field
        // stays in place.
        LimeInternal.activateLocalTrial(this.protection);
        this.license = new License(this.protection, this);

        return this.license;
    }

    //Misc

    /**
     * Check locally whether a serial is mistyped before contacting the server
     *  to validate it.
     * @param serial the serial to check
     * @return true if valid
     */
    public boolean validateSerial (String serial)
    {
        // Purely local; this makes no state check and no server contact, so it can be called in
        // any licensing state.
        return CheckChar.validate(serial);
    }

    public void setLockToken(Long token)
    {
        // Unlike the other members, this does no state check; the token is handed on as given,
        // including null.
        protection.setLockToken (token);
    }
}
