package com.lorroro.lime.client;

import com.lorroro.lime.client.exception.AlreadyTrial;
import com.lorroro.lime.client.exception.DeactivationBlocked;
import com.lorroro.lime.client.exception.FailedToInitializeEncryption;
import com.lorroro.lime.client.exception.FailedToOpenDataFile;
import com.lorroro.lime.client.exception.FailedToOpenDefaultFile;
import com.lorroro.lime.client.exception.FailedToOpenLicense;
import com.lorroro.lime.client.exception.FailedToSaveDataFile;
import com.lorroro.lime.client.exception.FailedToSaveLicense;
import com.lorroro.lime.client.exception.FileActivationNotAllowed;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidComponentIdentifier;
import com.lorroro.lime.client.exception.InvalidComponentLicense;
import com.lorroro.lime.client.exception.InvalidHardwareSignature;
import com.lorroro.lime.client.exception.InvalidInstallationIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseServer;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.InvalidProductIdentifier;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;
import com.lorroro.lime.client.exception.InvalidSerial;
import com.lorroro.lime.client.exception.InvalidServerLicenseSignature;
import com.lorroro.lime.client.exception.InvalidTimeSpan;
import com.lorroro.lime.client.exception.InvalidUsageIdentifier;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseServerIDExists;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.ServerInternalError;
import com.lorroro.lime.client.exception.ServerNotSynced;
import com.lorroro.lime.client.exception.TooManyInstallations;
import com.lorroro.lime.client.exception.TooManyUsages;
import com.lorroro.lime.client.exception.TrialNotAllowed;
import com.lorroro.lime.client.exception.XMLConfigurationException;
import com.lorroro.lime.client.impl.ExceptionHandler;
import com.lorroro.lime.client.impl.PingHandler;
import com.lorroro.lime.client.impl.ReadException;
import com.lorroro.lime.client.impl.StorageException;
import com.lorroro.lime.client.impl.common.LocalServerClientSettings;
import com.lorroro.lime.client.impl.common.MainServerClientSettings;
import com.lorroro.lime.client.impl.common.Product;
import com.lorroro.lime.client.impl.license.License;
import com.lorroro.lime.client.impl.storage.StorageHandler;
import com.lorroro.lime.client.impl.utils.LimeLogger;
import com.lorroro.lime.client.impl.utils.LocalServerUtil;
import com.lorroro.lime.client.impl.utils.MainServerUtil;
import com.lorroro.soap.call.local.DateN;
import com.lorroro.soap.call.main.Expire;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.directory.InvalidAttributesException;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.transform.TransformerException;

/**
 * Licensing functionality for java applications. Main object for controlling a product on the client.
 */
public class Protection {
    /**
     * Assigned once in the constructor and never replaced. All storage, product and server
     * settings are reached through it.
     */
    private StorageHandler storageHandler;

    /**
     * Null until startProtectionButDontReadLicense runs. Several methods read it directly instead
     * of asking the storage handler.
     */
    private Product product;

    /**
     * Null means no license is loaded. Failed activations reset it to null, except
     * activateFromFile, which keeps it.
     */
    private License license;

    /**
     * Set only for floating licenses, by activateFloating or by readLicenseFile.
     */
    private PingHandler pingHandler;

    /*
     * Lock token for this client.
     */
    private Long lockToken;

    /**
     * Creates an instance of this class using the given data path and default values file.
     * 
     * @param installationPath
     *            Path where the data is located. If unset the working directory is used.
     * @param defaultValuesFile
     *            the name of the file used for product information. If unset "defaultvalues.txt" is used.
     * @throws FailedToOpenDefaultFile
     *             thrown when the default file cannot be read.
     * @return an instance of the class.
     */
    public static Protection getInstance(String installationPath, String defaultValuesFile)
            throws FailedToOpenDefaultFile {

        // Null arguments fall back to the working directory and "defaultvalues.txt". Empty strings
        // are passed on as given.
        if (installationPath == null) {
            installationPath = System.getProperty("user.dir");
        }

        if (defaultValuesFile == null) {
            defaultValuesFile = "defaultvalues.txt";
        }

        StorageHandler sh = new StorageHandler(installationPath, defaultValuesFile);
        Protection p = new Protection(sh);
        return p;
    }

    /**
     * Creates an instance of this class using the given data directory and default values stream.
     * 
     * @param dataDir
     *            a directory (or a file whose parent directory is used) where the program data is stored. If unset the
     *            working directory is used.
     * @param defaultValuesFile
     *            the InputStream containing the product information.
     * @throws FailedToOpenDefaultFile
     *             thrown when the default file cannot be read.
     * @return an instance of the class.
     */
    public static Protection getInstance(File dataDir, InputStream defaultValuesFile) throws FailedToOpenDefaultFile {
        String dataDirPath;
        // A null dataDir falls back to the process working directory.
        if (null == dataDir) {
            dataDirPath = System.getProperty("user.dir");
        } else {
            // A path that is not an existing directory is treated as a file and its parent is
            // used. For example, "/opt/app/data" that does not exist yet resolves to "/opt/app".
            // Such a path needs a parent component, because getParentFile returns null for a bare
            // name.
            dataDirPath = dataDir.isDirectory() ? dataDir.getAbsolutePath() : dataDir.getParentFile().getAbsolutePath();
        }
        StorageHandler sh = new StorageHandler(dataDirPath, defaultValuesFile);
        Protection p = new Protection(sh);
        return p;
    }

    /**
     * Private, so instances are created only through the getInstance methods.
     */
    private Protection(StorageHandler sh) {
        storageHandler = sh;
    }

    /**
     * Checks if the product for which this instance was loaded allows file activations.
     * 
     * @return true if file activations are allowed.
     * @see #activateToFile(String, OutputStream, String, Map)
     */
    public boolean fileActivationAllowed() {
        // Asks the storage handler for the product, so it does not depend on the product field
        // having been set.
        Product p = storageHandler.getProduct();
        return p.isFileActivationAllowed();
    }

    /**
     * Checks if trial licensing is allowed. A trial is not allowed if no trial days are defined for the product or if
     * it has no trial components.
     * 
     * @return true if trial is allowed.
     * @see #activateLocalTrial()
     * @see #activateTrialOnServer()
     */
    public boolean isTrialAllowed() {
        // Reads the product field, which is set only by startProtectionButDontReadLicense, so that
        // method must run first. A product with zero trial days is rejected before its components
        // are looked up.
        int trialdays = product.trialDays;
        if (trialdays == 0) {
            return false;
        }

        Component components[] = product.getTrialComponents();
        // A product with trial days but no trial components still cannot start a trial.
        if (components.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Activates a trial without contacting a server and stores its expiry time.
     * 
     * @throws AlreadyTrial
     *             thrown if a stored trial has already expired.
     * @throws TrialNotAllowed
     *             thrown if this product is not configured for trial.
     * @throws InternalLimeError
     *             thrown on errors within the licensing lib.
     * @throws StorageException
     *             if there was a problem with either getting or saving data to the disk.
     * @return the license that was created.
     * @see #isTrialAllowed()
     * @see #activateTrialOnServer()
     */
    License activateLocalTrial() throws AlreadyTrial, TrialNotAllowed, InternalLimeError, StorageException {
        Date expire = null;
        try {
            expire = storageHandler.getTrialExpire();
            // Only an expiry that is already in the past blocks a new trial. A stored expiry still
            // in the future passes through and is handed on to trial creation.
            if (expire.before(new Date())) {
                throw new AlreadyTrial();
            }
        } catch (ReadException re) {
        } catch (ParseException e) {
            throw new InternalLimeError(e);
        }
        // The product comes from the storage handler, not from the product field.
        Product product = storageHandler.getProduct();
        license = License.createTrialNoInternet(storageHandler, product, expire, lockToken);
        storageHandler.writeInfo(license);
        try {
            storageHandler.setTrialExpire(license.getExpiryTime());
        } catch (NoLimit e) {
        }
        return license;
    }

    /**
     * Activates a trial through the server and stores its expiry time.
     * 
     * @throws AlreadyTrial
     *             thrown if a stored trial has already expired.
     * @throws TrialNotAllowed
     *             thrown if this product is not configured for trial.
     * @throws InternalLimeError
     *             thrown on errors within the licensing lib.
     * @throws StorageException
     *             if there was a problem with either getting or saving data to the disk.
     * @throws NoLimit
     *             thrown if the created license has no expiry time.
     * @throws InvalidAttributesException
     *             thrown by the trial creation.
     * @throws InvalidPublicKeySent
     *             if the public key is not accepted by the server.
     * @throws InvalidLicenseServer
     *             if the license server is not valid.
     * @throws RemoteException
     *             on errors in the remote communication.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @return the license that was created.
     * @see #isTrialAllowed()
     * @see StorageHandler#getTrialExpire()
     * @see #activateLocalTrial()
     */
    License activateTrialOnServer() throws AlreadyTrial, TrialNotAllowed, InternalLimeError, StorageException, NoLimit,
            InvalidAttributesException, InvalidPublicKeySent, InvalidLicenseServer, RemoteException,
            ServerCommunicationException {
        Date expire = null;
        try {
            expire = storageHandler.getTrialExpire();
            // Same rule as the local trial: a stored trial blocks activation only once its expiry
            // date has passed.
            if (expire.before(new Date())) {
                throw new AlreadyTrial();
            }
        } catch (ReadException re) {
        } catch (ParseException e) {
            throw new InternalLimeError(e);
        }
        Product product = storageHandler.getProduct();
        license = License.createTrial(storageHandler, product, expire, true, lockToken);
        storageHandler.writeInfo(license);
        // Unlike activateLocalTrial, NoLimit is not caught here. It reaches the caller after the
        // license has already been assigned and written by writeInfo.
        storageHandler.setTrialExpire(license.getExpiryTime());
        return license;
    }

    /**
     * Activates the current license with the activation data read from the given stream.
     * 
     * @param in
     *            the InputStream to read the key from.
     * @param swap_serial
     *            the serial used when the activation request was written, see
     *            {@link #activateToFile(String, OutputStream, String, Map)}.
     * @throws FailedToOpenDataFile
     *             when the data cannot be read.
     * @throws NoLicense
     *             thrown when there is no license.
     * @throws InvalidHardwareSignature
     *             thrown when this activation is not allowed for this hardware.
     * @throws InvalidServerLicenseSignature
     *             thrown when the server signature of the data is not valid.
     * @throws FailedToSaveLicense
     *             thrown on errors when saving the license information to disk.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public void activateFromFile(InputStream in, String swap_serial) throws FailedToOpenDataFile, NoLicense,
            InvalidHardwareSignature, InvalidServerLicenseSignature, FailedToSaveLicense, InternalLimeError {
        // NoLicense thrown in this try is also caught by the catch (Exception) below and goes
        // through processException. It reaches the caller as NoLicense only if processException
        // rethrows it unchanged.
        try {
            if (license == null) {
                throw new NoLicense();
            }
            license.createFromFile(in, swap_serial, lockToken);
            storageHandler.writeInfo(license);
        } catch (Exception e) {
            // Do not remove license if already created.
            e.printStackTrace();
            // Unlike the other activation methods, this handler leaves the license field as it
            // was. A failed file import therefore keeps the awaiting license that activateToFile
            // created, so the import can be retried.
            try {
                ExceptionHandler.processException(e);
                // Reached only if processException returns without throwing. The
                // IllegalStateException is then caught by the final catch (Exception) below and
                // reaches the caller as InternalLimeError, never as itself. The same guard follows
                // every processException call in this class.
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (NoLicense ex) {
                throw ex;
            } catch (FailedToOpenDataFile ex) {
                throw ex;
            } catch (InvalidServerLicenseSignature ex) {
                throw ex;
            } catch (InvalidHardwareSignature ex) {
                throw ex;
            } catch (StorageException ex) {
                // A storage failure is reported as FailedToSaveLicense without the cause. The
                // in-memory license may already hold the imported data even though writeInfo
                // failed.
                throw new FailedToSaveLicense();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Writes a swap activation request for the given serial to the output stream and marks the swap in the config of
     * the current license.
     * 
     * @param serial
     *            the serial which is used for activation.
     * @param out
     *            the OutputStream to write the request to.
     * @param fileVersion
     *            the file format version to use.
     * @param clientProperties
     *            a property set for this client instance.
     * @throws FileActivationNotAllowed
     *             when file activation is not allowed for this product.
     * @throws FailedToSaveDataFile
     *             thrown when the request cannot be written.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     * @throws NoLicense
     *             if there is no license.
     */
    public void swapToFile(String serial, OutputStream out, String fileVersion, Map clientProperties)
            throws FileActivationNotAllowed, FailedToSaveDataFile, InternalLimeError, NoLicense {
        if (this.license == null) {
            throw new NoLicense();
        }
        try {
            // Uses the product field, so startProtectionButDontReadLicense must have run first.
            // The current license is passed as the license being swapped; activateToFile passes
            // null in this position.
            License.createAwaiting(storageHandler, product, serial, out, lockToken, fileVersion, this.license,
                    clientProperties);
            // The swap markers are set only after createAwaiting has written the request without
            // error. They change the config in memory only; nothing here writes them to storage,
            // and stopProtection is the call that writes the license.
            this.license.getConfig().setTagValue("Lime_awaitingSwapSerial", serial);
            this.license.getConfig().setTagValue("Lime_awaitingSwapProduct", product.productIdentifier);
        } catch (Exception ex) {
            // Any failure, including one in setting the tags, drops the current license from
            // memory. After a failed swap, methods that need a license throw NoLicense until one
            // is read or activated again.
            this.license = null;
            try {
                ExceptionHandler.processException(ex);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (FileActivationNotAllowed e) {
                throw e;
            } catch (FailedToSaveDataFile e) {
                throw e;
            } catch (Exception e) {
                throw new InternalLimeError(e);
            }
        }
    }

    /**
     * Writes an activation request for the given serial to the output stream and stores the awaiting license.
     * 
     * @param serial
     *            the serial which is used for activation.
     * @param out
     *            the OutputStream to write the request to.
     * @param fileVersion
     *            the file format version to use.
     * @param clientProperties
     *            a property set for this client instance.
     * @throws FileActivationNotAllowed
     *             when file activation is not allowed for this product.
     * @throws FailedToSaveDataFile
     *             thrown when the request cannot be written.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     * @throws FailedToSaveLicense
     *             thrown if the license cannot be written to disk.
     */
    public void activateToFile(String serial, OutputStream out, String fileVersion, Map clientProperties)
            throws FileActivationNotAllowed, FailedToSaveDataFile, FailedToSaveLicense, InternalLimeError {
        try {
            // Uses the product field, so startProtectionButDontReadLicense must have run first.
            // The awaiting license becomes the current one and is stored, so activateFromFile can
            // complete it later.
            license = License.createAwaiting(storageHandler, product, serial, out, lockToken, fileVersion, null,
                    clientProperties);
            storageHandler.writeInfo(license);
        } catch (Exception ex) {
            this.license = null;
            try {
                ExceptionHandler.processException(ex);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (StorageException e) {
                throw new FailedToSaveLicense();
            } catch (FileActivationNotAllowed e) {
                throw e;
            } catch (FailedToSaveDataFile e) {
                throw e;
            } catch (Exception e) {
                throw new InternalLimeError(e);
            }
        }
    }

    /**
     * Retrieves the serial number of the current license.
     * 
     * @exception NoLicense
     *                if the protection is not activated.
     * @return the currently used serial.
     */
    public String getSerial() throws NoLicense {
        if (license == null) {
            throw new NoLicense();
        }
        return license.getSerial();
    }

    /**
     * Gets the time left for the given component.
     * 
     * @param componentID
     *            the componentID to check for.
     * @return the time left.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws NoLimit
     *             if no time limit is set for this component.
     */
    public long getTimeLeftForComponent(String componentID) throws NoLicense, NoLimit {
        if (license == null) {
            throw new NoLicense();
        }
        return license.getTimeLeft(componentID);
    }

    /**
     * Determines if the license for the given component has expired.
     * 
     * @param componentID
     *            the componentID to check for.
     * @return true if this entitlement has expired.
     * @throws NoLicense
     *             if the protection is not activated.
     */
    public boolean hasExpired(String componentID) throws NoLicense {
        if (license == null) {
            throw new NoLicense();
        }
        return license.hasExpired(componentID);
    }

    public String getLocalServerUrl() {
        // These four getters read the storage handler's local server settings and have no
        // started-protection check, unlike setLocalServer.
        return getLocalServer().getURL();
    }

    public String getLocalServerName() {
        return getLocalServer().name;
    }

    public int getLocalServerPort() {
        return getLocalServer().getPort();
    }

    public String getLocalServerPath() {
        return getLocalServer().getPath();
    }

    /**
     * Tries to activate a single license for the given serial on this computer.
     * 
     * @param serial
     *            the serial to activate.
     * @param clientProperties
     *            a property set for this client instance.
     * @throws InvalidSerial
     *             if this license key is not valid.
     * @throws LicenseServerIDExists
     *             thrown by the server when the license server id already exists.
     * @throws InvalidProductIdentifier
     *             if the product does not exist.
     * @throws TooManyInstallations
     *             if there are no more available activations left for this entitlement.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws LicenseHasExpired
     *             thrown if this license is no longer valid.
     * @throws FailedToSaveLicense
     *             thrown if the license cannot be written to disk.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public void activateSingle(String serial, Map clientProperties) throws InvalidSerial, InternalLimeError,
            TooManyInstallations, ServerCommunicationException, FailedToSaveLicense, ServerInternalError,
            LicenseServerIDExists, InvalidProductIdentifier, LicenseHasExpired {
        try {
            // Uses the storage handler's product, not the product field. Any previous license is
            // replaced only when creation and writing both succeed; on failure it becomes null.
            Product product = storageHandler.getProduct();
            license = License.createSingle(storageHandler, product, serial, lockToken, clientProperties);
            storageHandler.writeInfo(license);
        } catch (Exception e) {
            // A failed single activation leaves no license loaded, so a previously loaded one is
            // gone as well.
            license = null;
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (InvalidSerial ex) {
                throw ex;
            } catch (LicenseServerIDExists ex) {
                throw ex;
            } catch (InvalidProductIdentifier ex) {
                throw ex;
            } catch (LicenseHasExpired ex) {
                throw ex;
            } catch (TooManyInstallations ex) {
                throw ex;
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (InternalLimeError ex) {
                throw ex;
            } catch (StorageException ex) {
                throw new FailedToSaveLicense();
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Tries to activate a floating license for the given serial and components against the local server and starts
     * pinging it.
     * 
     * @param serial
     *            the serial to activate.
     * @param componentIDs
     *            The components to activate
     * @param clientProperties
     *            a property set for this client instance.
     * @param resetActivation
     *            the force flag passed on to the activation.
     * @throws InvalidSerial
     *             if the serial is not valid.
     * @throws ServerNotSynced
     *             if the server is not synchronized.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid for the entitlement.
     * @throws InvalidServerLicenseSignature
     *             if the server license signature is not valid.
     * @throws InvalidLicenseServer
     *             if the local server is not valid.
     * @throws TooManyInstallations
     *             if there are no more available activations for this entitlement.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws LicenseHasExpired
     *             thrown if this license is no longer valid.
     * @throws FailedToSaveLicense
     *             thrown if the license cannot be written to disk.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public void activateFloating(String serial, String[] componentIDs, Map clientProperties, boolean resetActivation)
            throws InvalidSerial, ServerNotSynced, TooManyInstallations, InvalidServerLicenseSignature,
            LicenseHasExpired, InvalidComponentIdentifier, InvalidLicenseServer, ServerCommunicationException,
            FailedToSaveLicense, ServerInternalError, InternalLimeError {

        try {
            // The local server is checked before any activation request. An invalid server is
            // raised as InvalidLicenseServer inside the try, so it goes through the same mapping
            // as server errors.
            if (!getLocalServer().checkLocalServerValidity(storageHandler)) {
                throw new com.lorroro.lime.client.exception.InvalidLicenseServer();
            }
            license = License.createFloating(storageHandler, serial, componentIDs, clientProperties, resetActivation,
                    lockToken);
            // The ping handler is created before writeInfo. If writeInfo then fails, the catch
            // below stops it, so no pinging continues for a license that was dropped.
            pingHandler = new PingHandler(license);
            storageHandler.writeInfo(license);
        } catch (Exception e) {
            license = null;
            // This also stops a handler left over from an earlier session whenever the new
            // floating activation fails, because pingHandler is checked regardless of where the
            // try failed.
            if (pingHandler != null) {
                pingHandler.stopPing();
                pingHandler = null;
            }
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (InvalidServerLicenseSignature ex) {
                throw ex;
            } catch (InvalidSerial ex) {
                throw ex;
            } catch (ServerNotSynced ex) {
                throw ex;
            } catch (TooManyInstallations ex) {
                throw ex;
            } catch (LicenseHasExpired ex) {
                throw ex;
            } catch (InvalidComponentIdentifier ex) {
                throw ex;
            } catch (InvalidLicenseServer ex) {
                throw ex;
            } catch (StorageException ex) {
                throw new FailedToSaveLicense();
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Tries to activate a checked out license for the given serial and components against the local server.
     * 
     * @param serial
     *            the serial to activate.
     * @param componentIDs
     *            The components to activate
     * @param hours
     *            the checkout time span.
     * @param clientProperties
     *            a property set for this client instance.
     * @param resetActivation
     *            the force flag passed on to the activation.
     * @throws TooManyInstallations
     *             if there are no more available activations for this entitlement.
     * @throws LicenseHasExpired
     *             thrown if this license is no longer valid.
     * @throws InvalidSerial
     *             if the serial is not valid.
     * @throws ServerNotSynced
     *             if the server is not synchronized.
     * @throws InvalidServerLicenseSignature
     *             if the server license signature is not valid.
     * @throws InvalidLicenseServer
     *             if the local server is not valid.
     * @throws InvalidTimeSpan
     *             if the time span is not valid.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws FailedToSaveLicense
     *             thrown if the license cannot be written to disk.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid for the entitlement.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public void activateCheckout(String serial, String[] componentIDs, int hours, Map clientProperties,
            boolean resetActivation) throws InvalidSerial, ServerNotSynced, TooManyInstallations, LicenseHasExpired,
            InvalidServerLicenseSignature, InvalidComponentIdentifier, InvalidLicenseServer, InvalidTimeSpan,
            ServerCommunicationException, FailedToSaveLicense, ServerInternalError, InternalLimeError {

        try {
            // Same local server check as activateFloating. A checkout license gets no ping
            // handler, unlike a floating one.
            if (!getLocalServer().checkLocalServerValidity(storageHandler)) {
                throw new com.lorroro.lime.client.exception.InvalidLicenseServer();
            }
            license = License.createCheckout(storageHandler, serial, componentIDs, hours, clientProperties,
                    resetActivation, lockToken);
            storageHandler.writeInfo(license);
        } catch (Exception e) {
            // A failed checkout leaves no license loaded.
            license = null;
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (InvalidServerLicenseSignature ex) {
                throw ex;
            } catch (InvalidSerial ex) {
                throw ex;
            } catch (ServerNotSynced ex) {
                throw ex;
            } catch (TooManyInstallations ex) {
                throw ex;
            } catch (LicenseHasExpired ex) {
                throw ex;
            } catch (InvalidComponentIdentifier ex) {
                throw ex;
            } catch (InvalidLicenseServer ex) {
                throw ex;
            } catch (StorageException ex) {
                throw new FailedToSaveLicense();
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (InvalidTimeSpan ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Deactivates the current license. If no license is loaded it is read from storage first; if none exists a
     * NoLicense exception is thrown. Storage errors are ignored.
     * 
     * @param force
     *            if a deactivation is forced.
     * @throws DeactivationBlocked
     *             if the deactivation is blocked.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws NoLicense
     *             if the client is not activated.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public void deactivate(boolean force) throws NoLicense, DeactivationBlocked, ServerCommunicationException,
            InternalLimeError {
        try {
            if (license == null) {
                // Loads the stored license with an empty client property map so that a client that
                // never activated in this session can still deactivate. The loaded license stays
                // in the field if deactivation fails.
                license = storageHandler.readInfo(Collections.emptyMap(), false);
                if (license == null) {
                    throw new NoLicense();
                }
            }
            // Order matters here. The server-side deactivation must succeed before the license is
            // dropped in memory and the stored copy is overwritten with null. If deactivate
            // throws, the license field keeps its value, except in the
            // InvalidInstallationIdentifier case below.
            license.deactivate(force);
            license = null;
            storageHandler.writeInfo(null);
        } catch (Exception ex) {
            try {
                ExceptionHandler.processException(ex);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (StorageException se) {
            } catch (ServerCommunicationException e) {
                throw e;
            } catch (InvalidInstallationIdentifier e) {
                // The installation is unknown to the server; drop the license in memory.
                license = null;
            } catch (NoLicense e) {
                throw e;
            } catch (DeactivationBlocked e) {
                throw e;
            } catch (Exception e) {
                throw new InternalLimeError(e);
            }
        }
    }

    /*
     * Reads the product data but no license data.
     */
    Product startProtectionButDontReadLicense(String mainServerPublicKey, String dataSourceName)
            throws FailedToOpenDefaultFile, InvalidPublicKeySent, FailedToOpenDataFile, FailedToInitializeEncryption {
        // Order matters: the main server key and data source must be set before the stored info is
        // read. The product field that many methods depend on is assigned only here.
        storageHandler.setMainServerPublicKey(mainServerPublicKey);
        storageHandler.setDataSourceName(dataSourceName);
        storageHandler.readInfoButDontReadLicense();
        product = storageHandler.getProduct();
        return product;
    }

    /**
     * Removes stored data.
     * 
     * @param clearLicenseData
     *            whether license data is cleared.
     * @param clearTrialData
     *            whether trial data is cleared.
     * @throws FailedToOpenDefaultFile
     *             thrown when the default file cannot be read.
     * @throws InvalidPublicKeySent
     *             thrown by the storage cleanup.
     */
    public void clearData(boolean clearLicenseData, boolean clearTrialData) throws InvalidPublicKeySent,
            FailedToOpenDefaultFile {
        storageHandler.cleanup(clearLicenseData, clearTrialData);
    }

    /**
     * Stops the license and the pinging and saves the license data.
     * 
     * @throws FailedToSaveLicense
     *             thrown when the license data cannot be saved.
     */
    public void stopProtection() throws FailedToSaveLicense {
        LimeLogger.debug("stopProtection()");
        try {
            // The license is stopped before pinging ends, and writeInfo runs even when no license
            // is loaded. In that case it is called with null, the same call deactivate uses after
            // removing a license.
            if (license != null) {
                license.stop();
            }
            if (pingHandler != null) {
                pingHandler.stopPing();
            }
            storageHandler.writeInfo(license);
        } catch (StorageException e) {
            LimeLogger.debug(e);
            throw new FailedToSaveLicense(e);
        } catch (XMLConfigurationException e) {
            LimeLogger.debug(e);
            throw new FailedToSaveLicense(e);
        } catch (InternalLimeError e) {
            LimeLogger.debug(e);
            throw new FailedToSaveLicense(e);
        }
        LimeLogger.debug("done stopProtection() done");
    }

    /**
     * Retrieves the type of license installed.
     * 
     * @return the license type. LicenseType.NOT_INSTALLED is returned if no license is installed.
     */
    public String getLicenseType() {
        // Returns NOT_INSTALLED instead of throwing, unlike most other methods that need a
        // license.
        if (license == null) {
            return LicenseType.NOT_INSTALLED;
        }
        String licenseType = license.getLicenseType();

        // If trial is offline we always return TRIAL.
        if (licenseType.equals(LicenseType.TRIAL_NO_INTERNET)) {
            licenseType = LicenseType.TRIAL;
        }
        return licenseType;
    }

    /**
     * Changes the address of the local server.
     * 
     * @param name
     *            the name to use
     * @param port
     *            the port to use
     * @throws IllegalLicensingStateException
     *             if protection is not started.
     */
    public void setLocalServer(String name, int port) throws IllegalLicensingStateException {
        // Changes the settings object returned by getLscs in place. Nothing is written to storage
        // here. getLscs returns null until protection is started, and that case is reported as
        // IllegalLicensingStateException.
        LocalServerClientSettings lscs = storageHandler.getLscs();
        if (null == lscs) {
            throw new IllegalLicensingStateException("Protection not started.");
        }
        // The two-argument form keeps the existing path. Use the three-argument form to change it
        // too.
        lscs.name = name;
        lscs.port = port;
    }

    /**
     * Changes the address of the local server.
     * 
     * @param name
     *            the name to use
     * @param port
     *            the port to use
     * @param path
     *            the path to use
     * @throws IllegalLicensingStateException
     *             if protection is not started.
     */
    public void setLocalServer(String name, int port, String path) throws IllegalLicensingStateException {
        LocalServerClientSettings lscs = storageHandler.getLscs();
        if (null == lscs) {
            throw new IllegalLicensingStateException("Protection not started.");
        }
        lscs.name = name;
        lscs.port = port;
        lscs.path = path;
    }

    /**
     * Gets the serial numbers of the product from the local server.
     * 
     * @return an array of serial numbers available at the server.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws InvalidProductIdentifier
     *             if the product is not known to the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public String[] getSerialsFromLocalServer() throws ServerInternalError, ServerCommunicationException,
            InternalLimeError, InvalidProductIdentifier {
        try {
            // Uses the product field, so startProtectionButDontReadLicense must have run first.
            return getLocalServer().getInstance().getSerial(product.productIdentifier);
        } catch (Exception ex) {
            try {
                ExceptionHandler.processException(ex);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerInternalError e) {
                throw e;
            } catch (InvalidProductIdentifier e) {
                throw e;
            } catch (ServerCommunicationException e) {
                throw e;
            } catch (Exception e) {
                throw new InternalLimeError(e);
            }

        }
    }

    /**
     * Returns the name of the user for this installation.
     * 
     * @return name of the user.
     */
    public String getName() {
        return storageHandler.getUserName();
    }

    /**
     * Sets the name of the user for this installation.
     * 
     * @param name
     *            to be set on the installation.
     */
    public void setName(String name) {
        storageHandler.setUserName(name);
    }

    /**
     * Gets the name of the product used.
     * 
     * @return product name.
     */
    public String getProductName() {
        return product.productName;
    }

    /**
     * Sets the lock token to use for this instance.
     * 
     * @param token
     *            the token for this client.
     */
    public void setLockToken(Long token) {
        this.lockToken = token;
    }

    /**
     * Gets the product components that are part of the current license.
     * 
     * @throws NoLicense
     *             if the protection is not activated.
     * @return the Component's we are licensed to use.
     * @see Component
     */
    public Component[] getLicenseComponents() throws NoLicense {
        if (license == null) {
            throw new NoLicense();
        }
        String[] cmps = license.getComponentIdents();
        ArrayList ar = new ArrayList();
        // Result order follows the product's component list, not the license's. Identifiers in the
        // license that the product does not know are dropped. The break keeps a component from
        // being added twice when the license lists its identifier more than once.
        for (int i = 0; i < product.components.length; i++) {
            Component c = product.components[i];
            for (int j = 0; j < cmps.length; j++) {
                String s = cmps[j];
                if (s.equals(c.getIdentifier())) {
                    ar.add(c);
                    break;
                }
            }
        }
        return (Component[]) (Component[]) ar.toArray(new Component[0]);
    }

    /**
     * Gets the product components of a serial key as reported by the local server. Components unknown to the product
     * are skipped.
     * 
     * @param serial
     *            the serial key.
     * @return The component's we are licensed to use for the serialkey.
     * @see Component
     * @see #getExpiryTime(String, String, boolean)
     * @see #getUsageLeft(String, String, boolean)
     * @throws InvalidSerial
     *             if the serial is not registered at the license server.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public Component[] getSerialComponents(String serial) throws InvalidSerial, ServerCommunicationException,
            ServerInternalError, InternalLimeError {
        try {
            ArrayList ar = new ArrayList();
            // The serial's components come from the local server, not from the current license.
            String cmps[] = getLocalServer().getInstance().getComponents(serial);
            // Result order follows the server's list. Identifiers the product does not know are
            // skipped, and an identifier the server repeats appears twice in the result.
            for (int i = 0; i < cmps.length; i++) {
                Component c = product.getComponent(cmps[i]);
                if (null != c) {
                    ar.add(c);
                }
            }
            return (Component[]) ar.toArray(new Component[ar.size()]);
        } catch (Exception ex) {
            try {
                ExceptionHandler.processException(ex);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerInternalError e) {
                throw e;
            } catch (ServerCommunicationException e) {
                throw e;
            } catch (InvalidSerial e) {
                throw e;
            } catch (Exception e) {
                throw new InternalLimeError(e);
            }
        }
    }

    /**
     * Returns the checkout alternatives available for a specific serial from the local server.
     * 
     * @param serial
     *            the serial key.
     * @throws InvalidSerial
     *             if provided serial is unknown to the license server.
     * @return the checkout alternatives.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public int[] getCheckoutAlternatives(String serial) throws InternalLimeError, InvalidSerial,
            ServerCommunicationException, ServerInternalError {
        try {
            // The result is passed through from the local server unchanged.
            return getLocalServer().getInstance().getCheckoutAlternatives(serial);
        } catch (Exception ex) {
            try {
                ExceptionHandler.processException(ex);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerCommunicationException e) {
                throw e;
            } catch (ServerInternalError e) {
                throw e;
            } catch (InvalidSerial e) {
                throw e;
            } catch (Exception e) {
                throw new InternalLimeError(e);
            }
        }
    }

    /**
     * Is used to find out if force warning is enabled in the server configuration for the serial.
     * 
     * @param serial
     *            the serial to check for.
     * @param useLocalServer
     *            if functionality uses local server or main server.
     * @return true if the force warning is set.
     * @throws InvalidSerial
     *             if serial is not valid.
     * @throws InvalidProductIdentifier
     *             if this product is not known to the server.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws NoLicense
     *             if there is no license.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public boolean showForceWarning(String serial, boolean useLocalServer) throws InvalidSerial,
            InvalidProductIdentifier, NoLicense, ServerInternalError, InternalLimeError {
        try {
            if (useLocalServer) {
                // The local server config is requested for the serial only. The main server
                // request also needs the product identifier, so that branch depends on
                // startProtectionButDontReadLicense having run.
                com.lorroro.soap.call.local.Config config = LocalServerUtil.getConfiguration(getLocalServer()
                        .getInstance(), serial);
                return config.isShowForceWarning();
            } else {
                com.lorroro.soap.call.main.Config config = MainServerUtil.getConfiguration(getMainServer()
                        .getInstance(), product.productIdentifier, serial);
                return config.isShowForceWarning();
            }
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (NoLicense ex) {
                throw ex;
            } catch (InvalidSerial ex) {
                throw ex;
            } catch (InvalidProductIdentifier ex) {
                throw ex;
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Is used to find out if force warning is enabled in the config of the current license.
     * 
     * @throws NoLicense
     *             if no license is installed.
     * @return true if the force warning is set.
     */
    public boolean showForceWarning() throws NoLicense {
        if (license == null) {
            throw new NoLicense();
        }
        // Reads the flag from the current license's config without contacting a server.
        return license.getConfig().showForceWarning;
    }

    /**
     * Gets number of remaining installations for given serial and component.
     * 
     * @param serial
     *            serial to get number of installations left for
     * @param componentID
     *            for component
     * @param useLocalServer
     *            if functionality uses local server or main server.
     * @return Number of remaining installations.
     * @throws InvalidSerial
     *             if serial is not valid.
     * @throws InvalidComponentIdentifier
     *             if componentID is not valid.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws NoLimit
     *             if there is no installation limit.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public int getInstallationsLeft(String serial, String componentID, boolean useLocalServer) throws InvalidSerial,
            InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError, ServerInternalError, NoLimit {
        try {
            if (useLocalServer) {
                // Both branches ask a server. The result is not checked against the current
                // license.
                return getLocalServer().getInstance().getInstallationsLeft(serial, componentID);
            } else {
                return getMainServer().getInstance().getInstallationsLeft(serial, componentID);
            }
        } catch (Exception ex) {
            try {
                ExceptionHandler.processException(ex);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerInternalError e) {
                throw e;
            } catch (NoLimit e) {
                throw e;
            } catch (InvalidSerial e) {
                throw e;
            } catch (InvalidComponentIdentifier e) {
                throw e;
            } catch (ServerCommunicationException e) {
                throw e;
            } catch (Exception e) {
                throw new InternalLimeError(e);
            }
        }
    }

    /**
     * Checks if we are allowed to use this component.
     * 
     * @param componentID
     *            the ID of the component where we want to know if we are allowed to use it.
     * @return true if a license is installed and it has not expired for this component.
     */
    public boolean componentAllowed(String componentID) {
        if (license == null) {
            return false;
        }
        try {
            // The license is known to be non-null here, so the NoLicense catch is kept only to
            // satisfy the checked signature.
            return (license.hasExpired(componentID) == false);
        } catch (NoLicense ex) {
            // Cannot happen.
            return false;
        }
    }

    /**
     * Retrieves the number of trial days from the main server, or from the product data if the request fails.
     * 
     * @return the number of trial days.
     */
    public int getTrialDays() {
        try {
            // Any failure here, including a server or network error, is swallowed, and the trial
            // days from the product data are returned instead. This method therefore never throws
            // a checked exception.
            return getMainServer().getInstance().getTrialDays(product.productIdentifier);
        } catch (Exception ex) {
            return product.getTrialDays();
        }
    }

    /**
     * Starts a usage session for the component with the product's default expiry time and an empty function name.
     * 
     * @param componentID
     *            The component to start the usage for.
     * @return a usage identifier to be used with the other usage methods.
     * @throws TooManyUsages
     *             if there already are too many usages.
     * @throws InvalidLicenseType
     *             if this license does not support usage tracking.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid.
     * @throws InvalidSerial
     *             if the serial is not registered at the license server.
     * @throws InvalidComponentLicense
     *             if the component license is not valid.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     * @see #stopUsage(java.lang.String)
     * @see #getUsageLeft(java.lang.String)
     */
    public String startUsage(String componentID) throws TooManyUsages, InvalidLicenseType, NoLicense,
            InvalidComponentIdentifier, InvalidSerial, InvalidComponentLicense, ServerCommunicationException,
            ServerInternalError, InternalLimeError {
        // Uses the product's default session expiry and an empty function name, and the start is
        // not forced.
        return startUsage(componentID, product.usageExpirySeconds, "");
    }

    /**
     * Starts a usage session for the component.
     * 
     * @param componentID
     *            The component to start the usage for.
     * @param expiryTime
     *            the expiry time of the session in seconds.
     * @param functionName
     *            a describing name for the functionality behind this usage session.
     * @return a usage identifier to be used with the other usage methods.
     * @throws TooManyUsages
     *             if there already are too many usages.
     * @throws InvalidLicenseType
     *             if this license does not support usage tracking.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid.
     * @throws InvalidSerial
     *             if the serial is not registered at the license server.
     * @throws InvalidComponentLicense
     *             if the component license is not valid.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     * @see #stopUsage(java.lang.String)
     * @see #getUsageLeft(java.lang.String)
     */
    public String startUsage(String componentID, int expiryTime, String functionName) throws TooManyUsages,
            InvalidLicenseType, NoLicense, InvalidComponentIdentifier, InvalidSerial, InvalidComponentLicense,
            ServerCommunicationException, ServerInternalError, InternalLimeError {
        // All public startUsage variants end in the four-argument form. Only the forceStart flag
        // differs.
        return startUsage(componentID, expiryTime, functionName, false);
    }

    /**
     * Same as {@link #startUsage(String)} but forces the start of the session.
     * 
     * @param componentID
     *            The component to start the usage for.
     * @return a usage identifier to be used with the other usage methods.
     * @throws TooManyUsages
     *             if there already are too many usages.
     * @throws InvalidLicenseType
     *             if this license does not support usage tracking.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid.
     * @throws InvalidSerial
     *             if the serial is not registered at the license server.
     * @throws InvalidComponentLicense
     *             if the component license is not valid.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     * @see #stopUsage(java.lang.String)
     * @see #getUsageLeft(java.lang.String)
     */
    public String startUsageForce(String componentID) throws TooManyUsages, InvalidLicenseType, NoLicense,
            InvalidComponentIdentifier, InvalidSerial, InvalidComponentLicense, ServerCommunicationException,
            ServerInternalError, InternalLimeError {
        // Same defaults as startUsage(String), but forceStart is true.
        return startUsageForce(componentID, product.usageExpirySeconds, "");
    }

    /**
     * Same as {@link #startUsage(String, int, String)} but forces the start of the session.
     * 
     * @param componentID
     *            The component to start the usage for.
     * @param expiryTime
     *            the expiry time of the session in seconds.
     * @param functionName
     *            a describing name for the functionality behind this usage session.
     * @return a usage identifier to be used with the other usage methods.
     * @throws TooManyUsages
     *             if there already are too many usages.
     * @throws InvalidLicenseType
     *             if this license does not support usage tracking.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid.
     * @throws InvalidSerial
     *             if the serial is not registered at the license server.
     * @throws InvalidComponentLicense
     *             if the component license is not valid.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     * @see #stopUsage(java.lang.String)
     * @see #getUsageLeft(java.lang.String)
     */
    public String startUsageForce(String componentID, int expiryTime, String functionName) throws TooManyUsages,
            InvalidLicenseType, NoLicense, InvalidComponentIdentifier, InvalidSerial, InvalidComponentLicense,
            ServerCommunicationException, ServerInternalError, InternalLimeError {
        return startUsage(componentID, expiryTime, functionName, true);
    }

    /**
     * Starts a usage session for the component.
     * 
     * @param componentID
     *            The component to start the usage for.
     * @param expiryFunctionTime
     *            the expiry time of the session in seconds.
     * @param functionName
     *            a describing name for the functionality behind this usage session.
     * @param forceStart
     *            if set (true) this start will be forced.
     * @return a usage identifier to be used with the other usage methods.
     * @throws TooManyUsages
     *             if there already are too many usages.
     * @throws InvalidLicenseType
     *             if this license does not support usage tracking.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid.
     * @throws InvalidSerial
     *             if the serial is not registered at the license server.
     * @throws InvalidComponentLicense
     *             if the component license is not valid.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             on internal errors within the lime lib.
     */
    public String startUsage(String componentID, int expiryFunctionTime, String functionName, boolean forceStart)
            throws InternalLimeError, ServerInternalError, InvalidComponentIdentifier, ServerCommunicationException,
            NoLicense, InvalidSerial, InvalidComponentLicense, InvalidLicenseType, TooManyUsages {
        try {
            // The missing license is raised inside the try so it takes the same mapping path as
            // errors from the license itself.
            if (license == null)
                throw new NoLicense();
            return license.startUsage(componentID, expiryFunctionTime, functionName, forceStart);
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (TooManyUsages ex) {
                throw ex;
            } catch (InvalidComponentLicense ex) {
                throw ex;
            } catch (InvalidSerial ex) {
                throw ex;
            } catch (NoLicense ex) {
                throw ex;
            } catch (InvalidLicenseType ex) {
                throw ex;
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (InvalidComponentIdentifier ex) {
                throw ex;
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Stops a usage session.
     * 
     * @param usageID
     *            the id of the usage session.
     * @throws InvalidUsageIdentifier
     *             if usageID is not valid.
     * @throws InvalidLicenseType
     *             if the license does not support usage tracking.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             on internal errors within the lime lib.
     * @see #startUsage(java.lang.String)
     */
    public void stopUsage(String usageID) throws InvalidUsageIdentifier, InvalidLicenseType, NoLicense,
            ServerCommunicationException, ServerInternalError, InternalLimeError {
        try {
            if (license == null) {
                throw new NoLicense();
            }
            license.stopUsage(usageID);
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (InvalidUsageIdentifier ex) {
                throw ex;
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (NoLicense ex) {
                throw ex;
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Renews a usage session with a new expiry time.
     * 
     * @param usageID
     *            the id of the usage session.
     * @param expiryFunctionTime
     *            the new expiry time of the session in seconds.
     * @throws InvalidUsageIdentifier
     *             if usage ID is not valid.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws InvalidTimeSpan
     *             if the time span is not valid.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             on internal errors within the lime lib.
     */
    public void renewUsage(String usageID, int expiryFunctionTime) throws InvalidUsageIdentifier, NoLicense,
            ServerCommunicationException, ServerInternalError, InternalLimeError, InvalidTimeSpan {
        try {
            if (license == null) {
                throw new NoLicense();
            }
            license.renewUsage(usageID, expiryFunctionTime);
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (InvalidUsageIdentifier ex) {
                throw ex;
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (NoLicense ex) {
                throw ex;
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (InvalidTimeSpan ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Stops the usage session with failure.
     * 
     * @param usageID
     *            the id of the usage to stop.
     * @throws InvalidUsageIdentifier
     *             if session is unknown.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the lime lib.
     */
    public void failUsage(String usageID) throws InvalidUsageIdentifier, NoLicense, ServerCommunicationException,
            ServerInternalError, InternalLimeError {
        try {
            if (license == null) {
                throw new NoLicense();
            }
            license.failUsage(usageID);
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (InvalidUsageIdentifier ex) {
                throw ex;
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (NoLicense ex) {
                throw ex;
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Returns the usage session.
     * 
     * @param usageID
     *            the id of the usage to return.
     * @throws InvalidUsageIdentifier
     *             if session is unknown.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws InternalLimeError
     *             thrown on internal errors within the lime lib.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     */
    public void returnUsage(String usageID) throws InvalidUsageIdentifier, NoLicense, ServerCommunicationException,
            ServerInternalError, InternalLimeError {
        try {
            if (license == null) {
                throw new NoLicense();
            }
            license.returnUsage(usageID);
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (InvalidUsageIdentifier ex) {
                throw ex;
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (NoLicense ex) {
                throw ex;
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Retrieves the number of usage units left for the component of the current license.
     * 
     * @param componentID
     *            the component for which we get the remaining units.
     * @return the number of units left.
     * @throws NoLimit
     *             if no usage limit is set.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid.
     * @throws InvalidLicenseType
     *             if the license does not support usage tracking.
     * @throws NoLicense
     *             if the protection is not activated.
     * @throws InvalidSerial
     *             if the serial is not valid.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the lime lib.
     */
    public int getUsageLeft(String componentID) throws NoLimit, InvalidComponentIdentifier, NoLicense,
            InvalidLicenseType, InvalidSerial, ServerCommunicationException, ServerInternalError, InternalLimeError {
        // Errors are mapped to the declared exceptions. Any other exception, including unexpected
        // runtime ones, becomes InternalLimeError.
        try {
            if (license == null) {
                throw new NoLicense();
            }
            return license.getUsageLeft(componentID);
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (InvalidSerial ex) {
                throw ex;
            } catch (InvalidComponentIdentifier ex) {
                throw ex;
            } catch (NoLicense ex) {
                throw ex;
            } catch (InvalidLicenseType ex) {
                throw ex;
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (NoLimit ex) {
                throw ex;
            } catch (IllegalLicensingStateException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Gets the number of usage units left for a serial and component from the server.
     * 
     * @param serial
     *            the serial used for fetching the usage data.
     * @param componentID
     *            the component for which we get the remaining units.
     * @param useLocalServer
     *            if functionality uses local server or main server.
     * @return the number of units left.
     * @throws InvalidSerial
     *             if the serial is not valid.
     * @throws NoLimit
     *             if no limit exists for the component.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid.
     * @throws NoLicense
     *             declared for compatibility.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the lime lib.
     */
    public int getUsageLeft(String serial, String componentID, boolean useLocalServer) throws NoLimit,
            InvalidComponentIdentifier, NoLicense, InvalidSerial, ServerCommunicationException, ServerInternalError,
            InternalLimeError {
        // NoLicense is declared but never thrown directly here. The count comes only from the
        // chosen server.
        try {
            if (useLocalServer) {
                return getLocalServer().getInstance().getUsageLeft(serial, componentID);
            } else {
                return getMainServer().getInstance().getUsageLeft(serial, componentID);
            }
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (InvalidSerial ex) {
                throw ex;
            } catch (InvalidComponentIdentifier ex) {
                throw ex;
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (NoLimit ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Gets the version number of the API.
     * 
     * @return version string
     */
    public static String getVersionNumber() {
        return "3.7.0";
    }

    /**
     * Retrieves the value of a config tag for a serial from the local server. Only the local server is supported.
     * 
     * @param serial
     *            the serialkey.
     * @param tag
     *            the tag to get the value for.
     * @param useLocalServer
     *            must be true; otherwise an UnsupportedOperationException is thrown.
     * @return the tag value.
     * @throws InvalidSerial
     *             if the serial is not valid.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid.
     */
    public String getConfigTagValue(String serial, String tag, boolean useLocalServer) throws InvalidSerial,
            InvalidComponentIdentifier, ServerCommunicationException, ServerInternalError, InternalLimeError {
        // Only the local server is supported. The server config is wrapped in the client-side
        // Config so tags are looked up the same way as in getConfigTagValue(String).
        if (useLocalServer) {
            try {
                com.lorroro.soap.call.local.Config limeConf = LocalServerUtil.getConfiguration(
                        getLocalServer().getInstance(), serial);
                com.lorroro.lime.client.impl.Config config = new com.lorroro.lime.client.impl.Config(limeConf);
                return config.getTagValue(tag);
            } catch (Exception ex) {
                try {
                    ExceptionHandler.processException(ex);
                    throw new IllegalStateException("ExceptionHandler did not throw");
                } catch (ServerInternalError e) {
                    throw e;
                } catch (InvalidSerial e) {
                    throw e;
                } catch (InvalidComponentIdentifier e) {
                    throw e;
                } catch (ServerCommunicationException e) {
                    throw e;
                } catch (Exception e) {
                    throw new InternalLimeError(e);
                }
            }
        } else {
            // This exception is unchecked and is thrown outside the try, so it reaches the caller
            // as is and is never mapped to InternalLimeError.
            throw new UnsupportedOperationException(
                    "getConfigTagValue currently only supports communication with a local server.");
        }
    }

    /**
     * Retrieves the value of a config tag of the current license.
     * 
     * @param tag
     *            the tag to get the value for.
     * @return the tag value.
     * @throws NoLicense
     *             if the protection is not activated.
     */
    public String getConfigTagValue(String tag) throws NoLicense {
        // Reads the tag from the current license's config, without contacting a server.
        if (license == null) {
            throw new NoLicense();
        }
        com.lorroro.lime.client.impl.Config config = license.getConfig();
        return config.getTagValue(tag);
    }

    /**
     * Gets the config tag values of the current license.
     * 
     * @throws NoLicense
     *             if the protection is not activated.
     * @return the config tag values for the activation.
     */
    public HashMap getConfigTagValues() throws NoLicense {
        // The map comes from the license config as is. Whether it is a copy depends on Config.
        if (license == null) {
            throw new NoLicense();
        }
        return license.getConfig().getTagValues();
    }

    /**
     * Fetches the product configuration tag values from the main server.
     * 
     * @return the configuration tags for the product, an empty array if there are none.
     * @throws InvalidProductIdentifier
     *             if the product is not known to the server.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     */
    public TagValue[] getProductConfigurationTagValues() throws InvalidProductIdentifier,
            ServerCommunicationException, ServerInternalError, InternalLimeError {
        try {
            // Passes null as the serial to request the product-level configuration rather than
            // that of one serial.
            com.lorroro.soap.call.main.Config config = MainServerUtil.getConfiguration(getMainServer().getInstance(),
                    product.productIdentifier, null);
            com.lorroro.soap.call.main.TagValue[] serverTagValues = config.getTagValues();
            // A config without tag values yields an empty array, never null.
            if (serverTagValues == null) {
                return new TagValue[0];
            }
            TagValue[] tagValues = new TagValue[serverTagValues.length];
            // Copies each server TagValue into the client type, so callers never see the server
            // classes.
            for (int i = 0; i < tagValues.length; i++) {
                tagValues[i] = new TagValue(serverTagValues[i].getTag(), serverTagValues[i].getValue());
            }
            return tagValues;
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (InvalidProductIdentifier ex) {
                throw ex;
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Gets the expiry time of the current license.
     * 
     * @throws NoLimit
     *             thrown if the license has no expiry time.
     * @throws NoLicense
     *             if no license is installed.
     * @throws InternalLimeError
     *             on internal errors within the lime lib.
     * @return the date when the license expires.
     */
    public Date getExpiryTime() throws NoLimit, NoLicense, InternalLimeError {
        // getExpiryTime here covers the whole license. The per-component and per-serial forms
        // differ in which limit they report.
        try {
            if (license == null) {
                throw new NoLicense();
            }
            return license.getExpiryTime();
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (NoLimit ex) {
                throw ex;
            } catch (NoLicense ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Gets the expiry time for the given component of the current license.
     * 
     * @param componentID
     *            the component to get the expiry time for
     * @throws NoLimit
     *             if no limits are set for this component.
     * @throws NoLicense
     *             if no license is installed.
     * @throws InternalLimeError
     *             on internal errors within the lime lib.
     * @return the expiry date.
     */
    public Date getExpiryTimeForComponent(String componentID) throws NoLimit, NoLicense, InternalLimeError {
        try {
            if (license == null) {
                throw new NoLicense();
            }
            // Reports the component's own expiry from the current license, without contacting a
            // server.
            return license.getExpiryTime(componentID);
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (NoLimit ex) {
                throw ex;
            } catch (NoLicense ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Gets the expiry time of a serial and component from the server.
     * 
     * @param serial
     *            The serial to get the expiry time for.
     * @param componentID
     *            the component to get the expiry time for.
     * @param useLocalServer
     *            if functionality uses local server or main server.
     * @throws NoLimit
     *             thrown if no expiry date is set.
     * @throws InvalidComponentIdentifier
     *             if the component is not valid.
     * @throws InvalidSerial
     *             if the serial is not valid.
     * @throws ServerCommunicationException
     *             thrown if there is an error with the server communication.
     * @throws ServerInternalError
     *             when an internal error occurs at the server.
     * @throws InternalLimeError
     *             thrown on internal errors within the licensing implementation.
     * @return the expiry date.
     */
    public Date getExpiryTime(String serial, String componentID, boolean useLocalServer) throws NoLimit,
            ServerCommunicationException, InvalidSerial, InvalidComponentIdentifier, ServerInternalError,
            InternalLimeError {
        try {
            if (useLocalServer) {
                com.lorroro.soap.call.local.ComponentLicense cl = getLocalServer().getInstance().getComponentLicense(
                        serial, componentID);
                DateN date = cl.getExpiryDate();
                // A null expiry date from the local server means the component has no time limit.
                if (date == null) {
                    throw new NoLimit();
                }
                return date.getValue().getTime();
            } else {
                com.lorroro.soap.call.main.ComponentLicense cl = getMainServer().getInstance().getComponentLicense(
                        serial, componentID);
                Expire expiry = cl.getExpire();
                // The main server reports a missing limit at two levels: no Expire object, or an
                // Expire without a date. Both mean no expiry and become NoLimit.
                if (expiry == null) {
                    throw new NoLimit();
                }
                if (expiry.getDate() == null) {
                    throw new NoLimit();
                }
                return expiry.getDate().getValue().getTime();
            }
        } catch (NoLimit e) {
            throw e;
        } catch (Exception e) {
            try {
                ExceptionHandler.processException(e);
                // From here on only server-side errors are mapped; NoLimit was already handled
                // above.
                throw new IllegalStateException("ExceptionHandler did not throw");
            } catch (InvalidSerial ex) {
                throw ex;
            } catch (InvalidComponentIdentifier ex) {
                throw ex;
            } catch (ServerCommunicationException ex) {
                throw ex;
            } catch (ServerInternalError ex) {
                throw ex;
            } catch (Exception ex) {
                throw new InternalLimeError(ex);
            }
        }
    }

    /**
     * Retrieves the currently installed license.
     * 
     * @return a License instance.
     */
    License getLicense() {
        return license;
    }

    /**
     * Checks if the current license accepts this hardware.
     * 
     * @return true if this client can run on this machine, false if no license is installed.
     */
    public boolean checkHardwareIsOk() {
        // Returns false when no license is loaded instead of throwing NoLicense.
        if (license == null) {
            return false;
        }
        return license.checkHardware();
    }

    public boolean checkLockToken() {
        if (license == null) {
            return false;
        }
        // The stored license decides whether this instance's token matches. A null token is passed
        // on as is.
        return license.checkLockToken(lockToken);
    }

    /**
     * Package scoped access to the storage handler.
     * 
     * @return the storage handler.
     */
    StorageHandler getStorageHandler() {
        return storageHandler;
    }

    boolean readLicenseFile(Map clientProperties, boolean forceRefresh) throws XMLConfigurationException {
        try {
            // XMLConfigurationException is the only failure that escapes. All the others listed
            // below make this method return false. The license field is overwritten even when the
            // read returns null.
            license = storageHandler.readLicenseFile(clientProperties, forceRefresh);
            // Only a floating license gets a ping handler. getLicenseType reads the field assigned
            // on the line above, so the order of these two lines matters.
            if (null != license && LicenseType.FLOATING.equals(getLicenseType())) {
                pingHandler = new PingHandler(license);
            }
            // Returns true exactly when a license was read, and false for both "no license stored"
            // and a failed read.
            return license != null;
        } catch (StorageException e) {
            return false;
        } catch (FailedToOpenLicense e) {
            return false;
        } catch (RemoteException e) {
            return false;
        } catch (ServerCommunicationException e) {
            return false;
        } catch (FactoryConfigurationError e) {
            return false;
        } catch (TransformerException e) {
            return false;
        } catch (ParseException e) {
            return false;
        }

    }

    private LocalServerClientSettings getLocalServer() {
        return storageHandler.getLscs();
    }

    private MainServerClientSettings getMainServer() {
        return storageHandler.getMscs();
    }

    /**
     * Gets the main licensing server URL.
     * 
     * @return the main server url used.
     */
    public String getMainServerUrl() {
        // Reads the main server settings from the storage handler. No server is contacted.
        return getMainServer().getURL();
    }
}
