package com.lorroro.lime;

import com.lorroro.lime.client.LimeInternal;
import com.lorroro.lime.client.Protection;
import com.lorroro.lime.client.exception.FailedToInitializeEncryption;
import com.lorroro.lime.client.exception.FailedToOpenDataFile;
import com.lorroro.lime.client.exception.FailedToOpenDefaultFile;
import com.lorroro.lime.client.exception.FailedToSaveLicense;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;
import com.lorroro.lime.client.impl.hardware.JniHandlerFactory;
import com.lorroro.lime.client.impl.utils.LimeLogger;

import java.io.File;
import java.io.InputStream;

/**
 * Entry point for the Licensing API. Used to start the Lime API.
 * 
 */
public class Licensing {

    /** Protection singleton for this java process. */
    static Protection protection;

    /**
     * Checks if current call is valid.
     * 
     * @param prot
     *            the protection.
     * @throws IllegalLicensingStateException
     *             if the current call is not valid.
     */
    static void checkState(Protection prot) throws IllegalLicensingStateException {
        // A null field means Licensing was never started or has been stopped.
        if (protection == null) {
            throw new IllegalLicensingStateException("Lime not initialized");
        }
        // Comparison is by identity. An object is valid only while the Protection it was built
        // with is the one held here. Objects from before a stop, or from a start that installed a
        // different Protection, are rejected.
        if (prot != protection) {
            throw new IllegalLicensingStateException("Object is not valid");
        }
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Licensing() {
    }

    /**
     * Initiates the Product of this Application. This method should be called on startup of the Application.
     * 
     * 
     * @param productDefinition
     *            File of the Product Definition.
     * @param serverPublicKey
     *            the key of the public server key for encryptions.
     * @return a Product, used as model of this application. From this Product, License object and Component objects can
     *         be retrieved representing the licensing information associated with this Application.
     * @throws FailedToInitializeEncryption
     *             if the communication to the server can not be encrypted
     * @throws FailedToOpenDataFile
     *             if license storage can not be obtained
     * @throws InvalidPublicKeySent
     *             if server public key can not be decrypted
     * @throws FailedToOpenDefaultFile
     *             if Product definition can not be found.
     */
    public static Product start(File productDefinition, String serverPublicKey) throws FailedToOpenDefaultFile,
            InvalidPublicKeySent, FailedToOpenDataFile, FailedToInitializeEncryption {
        LimeLogger.simpleLog("");
        LimeLogger.debug("--- BEGIN ---");
        // no product definition file given
        if (productDefinition == null) {
            // Without a definition file, both the directory and the file name are passed as null.
            protection = Protection.getInstance((String) null, (String) null);
        } else {
            // created from local definition file
            protection = Protection.getInstance(productDefinition.getParent(), productDefinition.getName());
        }
        // Start protection but do not read license file
        LimeInternal.startProtectionButDontReadLicense(protection, serverPublicKey, null);
        // The field was already replaced above. If the start call throws, objects from an earlier
        // start are invalid anyway. This variant passes a null data source for configuration tags.
        return new Product(protection);
    }

    /**
     * Starts with a source where configuration tags can be fetched from.
     * 
     * @param productDefinition
     *            File of the Product Definition.
     * @param serverPublicKey
     *            is the key of the public server key for encryptions.
     * @param dataSourceName
     *            - the name of source for configuration tags. May not be null.
     * @return a Product, used as model of this application. From this product, License object and Component objects can
     *         be retrieved representing the license information associated with this application.
     * @throws FailedToInitializeEncryption
     *             if the communication to the server can not be encrypted
     * @throws FailedToOpenDataFile
     *             if license storage can not be obtained
     * @throws InvalidPublicKeySent
     *             if server public key can not be decrypted
     * @throws FailedToOpenDefaultFile
     *             if Product definition can not be found.
     */
    public static Product start(File productDefinition, String serverPublicKey, String dataSourceName)
            throws FailedToOpenDefaultFile, InvalidPublicKeySent, FailedToOpenDataFile, FailedToInitializeEncryption {
        // The data source is checked before logging or touching the field. On null input the
        // current Protection stays in place.
        if (dataSourceName == null) {
            throw new IllegalStateException("dataSourceName must not be null!");
        }

        LimeLogger.simpleLog("");
        LimeLogger.debug("--- BEGIN ---");

        // no product definition file given
        if (productDefinition == null) {
            protection = Protection.getInstance((String) null, (String) null);
        } else {
            // created from local definition file
            protection = Protection.getInstance(productDefinition.getParent(), productDefinition.getName());
        }

        // Start protection but do not read license file
        LimeInternal.startProtectionButDontReadLicense(protection, serverPublicKey, dataSourceName);
        return new Product(protection);
    }

    /**
     * Same as {@link #start(File, String, String)} but allows for control whether to use the generic platform handler instead of any native one or not.
     * 
     * @param productDefinition
     *            File of the Product Definition.
     * @param serverPublicKey
     *            is the key of the public server key for encryptions.
     * @param dataSourceName
     *            - the name of source for configuration tags. May not be null.
     * @param useGenericPlatformHandler true for setting the generic platform handler to be used, false for a 
     *       native implementation if available.
     * @return a Product, used as model of this application. From this product, License object and Component objects can
     *         be retrieved representing the license information associated with this application.
     * @throws FailedToInitializeEncryption
     *             if the communication to the server can not be encrypted
     * @throws FailedToOpenDataFile
     *             if license storage can not be obtained
     * @throws InvalidPublicKeySent
     *             if server public key can not be decrypted
     * @throws FailedToOpenDefaultFile
     *             if Product definition can not be found.
     */
    public static Product start(File productDefinition, String serverPublicKey, String dataSourceName, boolean useGenericPlatformHandler)
    	throws FailedToOpenDefaultFile, InvalidPublicKeySent, FailedToOpenDataFile, FailedToInitializeEncryption {
    	// The data source is checked before the handler choice is set or the current Protection is
    	// replaced.
    	if (dataSourceName == null) {
    		throw new IllegalStateException("dataSourceName must not be null!");
    	}

    	LimeLogger.simpleLog("");
    	LimeLogger.debug("--- BEGIN ---");

    	// set the platform handler usage
    	JniHandlerFactory.setUseGenericPlatformHandler(useGenericPlatformHandler);

    	// no product definition file given
    	if (productDefinition == null) {
    		// The Protection is created only after the platform handler choice above is set, so
    		// that choice is already in effect when it is built and started.
    		protection = Protection.getInstance((String) null, (String) null);
    	} else {
    		// created from local definition file
    		protection = Protection.getInstance(productDefinition.getParent(), productDefinition.getName());
    	}

    	// Start protection but do not read license file
    	LimeInternal.startProtectionButDontReadLicense(protection, serverPublicKey, dataSourceName);
    	return new Product(protection);
    }

    /**
     * Starts Lime using the product definition from the specified stream.
     * 
     * @param dataDir
     * A directory where Lime may store data.
     * 
     * @param productDefinition
     *            Any stream holding the Product Definition.
     * @param serverPublicKey
     *            The key of the public server key for encryptions.
     * @return a Product, used as model of this application. From this product, License object and Component objects can
     *         be retrieved representing the license information associated with this application.
     * @throws FailedToInitializeEncryption
     *             if the communication to the server can not be encrypted
     * @throws FailedToOpenDataFile
     *             if license storage can not be obtained
     * @throws InvalidPublicKeySent
     *             if server public key can not be decrypted
     * @throws FailedToOpenDefaultFile
     *             if Product definition can not be found.
     */
    public static Product start(File dataDir, InputStream productDefinition, String serverPublicKey)
            throws FailedToOpenDefaultFile, InvalidPublicKeySent, FailedToOpenDataFile, FailedToInitializeEncryption {

        LimeLogger.simpleLog("");
        LimeLogger.debug("--- BEGIN ---");
        // Created from the stream, with dataDir as the place for stored data. The data source for
        // tags is null in this variant.
        protection = Protection.getInstance(dataDir, productDefinition);

        // Start protection but do not read license file
        LimeInternal.startProtectionButDontReadLicense(protection, serverPublicKey, null);
        return new Product(protection);
    }

    /**
     * Starts with a source where configuration tags can be fetched from.
     * 
     * @param dataDir
     * A directory where Lime may store data.
     * 
     * @param productDefinition
     *            Any stream holding the Product Definition.
     * @param serverPublicKey
     *            is the key of the public server key for encryptions.
     * @param dataSourceName
     *            - the name of source for configuration tags. May not be null.
     * @return a Product, used as model of this application. From this product, License object and Component objects can
     *         be retrieved representing the license information associated with this application.
     * @throws FailedToInitializeEncryption
     *             if the communication to the server can not be encrypted
     * @throws FailedToOpenDataFile
     *             if license storage can not be obtained
     * @throws InvalidPublicKeySent
     *             if server public key can not be decrypted
     * @throws FailedToOpenDefaultFile
     *             if Product definition can not be found.
     */
    public static Product start(File dataDir, InputStream productDefinition, String serverPublicKey,
            String dataSourceName) throws FailedToOpenDefaultFile, InvalidPublicKeySent, FailedToOpenDataFile,
            FailedToInitializeEncryption {
        if (dataSourceName == null) {
            // The data source is checked before logging or touching the field. On null input the
            // current Protection stays in place.
            throw new IllegalStateException("dataSourceName must not be null");
        }

        LimeLogger.simpleLog("");
        LimeLogger.debug("--- BEGIN ---");
        protection = Protection.getInstance(dataDir, productDefinition);

        // Start protection but do not read license file
        LimeInternal.startProtectionButDontReadLicense(protection, serverPublicKey, dataSourceName);
        return new Product(protection);
    }

    /**
     * Same as {@link #start(File, InputStream, String, String)} but allows control of whether to use the generic Java platform library or a native library if available.
     * 
	 * @param dataDir
	 * A directory where Lime may store data.
	 * 
     * @param productDefinition
     *            Any stream holding the Product Definition.
     * @param serverPublicKey
     *            is the key of the public server key for encryptions.
     * @param dataSourceName
     *            - the name of source for configuration tags. May not be null.
	 * @param useGenericPlatformHandler true for setting the generic platform handler to be used, false for a 
	 *       native implementation if available.
     * @return a Product, used as model of this application. From this product, License object and Component objects can
     *         be retrieved representing the license information associated with this application.
     * @throws FailedToInitializeEncryption
     *             if the communication to the server can not be encrypted
     * @throws FailedToOpenDataFile
     *             if license storage can not be obtained
     * @throws InvalidPublicKeySent
     *             if server public key can not be decrypted
     * @throws FailedToOpenDefaultFile
     *             if Product definition can not be found.
     */
    public static Product start(File dataDir, InputStream productDefinition, String serverPublicKey,
            String dataSourceName, boolean useGenericPlatformHandler) throws FailedToOpenDefaultFile, InvalidPublicKeySent,
            FailedToOpenDataFile, FailedToInitializeEncryption {
        if (dataSourceName == null) {
            throw new IllegalStateException("dataSourceName must not be null");
        }

        LimeLogger.simpleLog("");
        LimeLogger.debug("--- BEGIN ---");
    	// set the platform handler usage
    	JniHandlerFactory.setUseGenericPlatformHandler(useGenericPlatformHandler);

        // Created only after the platform handler choice above is set, so that choice is already
        // in effect when it is built and started.
        protection = Protection.getInstance(dataDir, productDefinition);

        // Start protection but do not read license file
        LimeInternal.startProtectionButDontReadLicense(protection, serverPublicKey, dataSourceName);
        return new Product(protection);
    }

    /**
     * Stops the protection.
     * 
     * @throws IllegalLicensingStateException
     *             if Licensing is not started.
     * @throws FailedToSaveLicense
     *             if License can not be saved
     * @throws InternalLimeError
     *             if internal error was detected
     */
    public static void stop() throws IllegalLicensingStateException, FailedToSaveLicense, InternalLimeError {
        // Stop also requires a started Licensing, so a second stop throws.
        checkState(protection);
        protection.stopProtection();
        // The field is cleared only after stopProtection returns. If saving fails, Licensing stays
        // started and stop can be retried. Once cleared, every Product, License and Component
        // fails its state check.
        protection = null;
    }

    /**
     * Returns the version number of this API.
     * 
     * @return A String representing the version number of this API
     */
    public static String getVersion() {
        return Protection.getVersionNumber();
    }
}
