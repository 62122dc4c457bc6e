/*
 * A static facade over Protection: most methods only forward to it or to the License it returns.
 * isInstalled and isComponentOptional search the array from getLicenseComponents by identifier.
 * validate runs the hardware and lock-token checks, then the license's expiry and clock checks,
 * then each installed component's check, and combines every failure into one int bit mask.
 * setOfflineMode changes the License's offline flag and then saves the whole License through the
 * StorageHandler.
 */
package com.lorroro.lime.client;

import com.lorroro.lime.client.exception.AlreadyTrial;
import com.lorroro.lime.client.exception.FailedToInitializeEncryption;
import com.lorroro.lime.client.exception.FailedToOpenDataFile;
import com.lorroro.lime.client.exception.FailedToOpenDefaultFile;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidInstallationIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseServer;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseLocked;
import com.lorroro.lime.client.exception.NeedsServerOK;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.TimeGoesBackwards;
import com.lorroro.lime.client.exception.TooManyFloatingFailed;
import com.lorroro.lime.client.exception.TrialNotAllowed;
import com.lorroro.lime.client.exception.XMLConfigurationException;
import com.lorroro.lime.client.impl.Config;
import com.lorroro.lime.client.impl.StorageException;
import com.lorroro.lime.client.impl.common.Product;
import com.lorroro.lime.client.impl.license.InstalledComponent;
import com.lorroro.lime.client.impl.license.License;
import com.lorroro.lime.client.impl.storage.StorageHandler;
import com.lorroro.lime.client.impl.utils.LimeLogger;

import java.rmi.RemoteException;
import java.util.Map;

import javax.naming.directory.InvalidAttributesException;

@SuppressWarnings("unchecked")
public class LimeInternal {
    public static final String LIME_TAG_FILE_ACTIVATED = "_fileActivated";

    /**
     * The class has only static methods, and the private constructor stops it from being
     * instantiated.
     */
    private LimeInternal() {
    }

    public static Product startProtectionButDontReadLicense(Protection protection, String mainServerPublicKey, String dataSourceName)
            throws FailedToOpenDefaultFile, InvalidPublicKeySent, FailedToOpenDataFile, FailedToInitializeEncryption {
        return protection.startProtectionButDontReadLicense(mainServerPublicKey, dataSourceName);
    }

    public static StorageHandler getStorageHandler(Protection protection) {
        return protection.getStorageHandler();
    }

    public static void activateLocalTrial(Protection protection) throws AlreadyTrial, TrialNotAllowed, InternalLimeError, StorageException {
        protection.activateLocalTrial();
    }

    public static void activateTrialOnServer(Protection protection) throws TrialNotAllowed, InternalLimeError, InvalidPublicKeySent, InvalidLicenseServer, RemoteException, ServerCommunicationException, AlreadyTrial, StorageException, NoLimit, InvalidAttributesException {
        protection.activateTrialOnServer();
    }

    public static License getLicense(Protection protection) {
        return protection.getLicense();
    }

    /**
     * Searches the components one by one for a matching identifier. A null component array counts
     * as not installed, so this returns false instead of throwing.
     */
    public static boolean isInstalled(Protection protection, String componentId) throws NoLicense {
        Component[] comps = protection.getLicenseComponents();
        if (comps != null)
            for (int i = 0; i < comps.length; i++)
                if (componentId.equals(comps[i].getIdentifier()))
                    return true;
        return false;
    }

    /**
     * Returns the optional flag of the first component whose identifier matches. Unlike
     * isInstalled, a missing identifier or a null array raises the unchecked
     * IllegalArgumentException, so check isInstalled first when the component may be absent.
     */
    public static boolean isComponentOptional(Protection protection, String componentId) throws NoLicense {
        Component[] comp = protection.getLicenseComponents();
        if (comp != null)
            for (int i = 0; i < comp.length; i++)
                if (componentId.equals(comp[i].getIdentifier())) return comp[i].isOptional();
        throw new IllegalArgumentException("Could not find " + componentId);
    }

    // Returns a bit mask of the problems found; 0 means everything is valid.
    public static int validate(Protection protection) throws InternalLimeError {
        // The bits are 0x10 for hardware, 0x80 for the lock token, 8 for expiry, 2 for a clock
        // that moved back, and 0x40 for locked, needs server approval or a bad installation
        // identifier. 0x20 is for floating failures and 4 for server communication. 1 means server
        // communication failed although every local check passed.
        int retval = 0;

        LimeLogger.debug("LimeInternal.validate()");

        if (!protection.checkHardwareIsOk())
            retval |= 0x10;

        if (!protection.checkLockToken())
            retval |= 0x80;

        // getLicense is used without a null test, so a license must be present before validate is
        // called.
        License license = protection.getLicense();
        InstalledComponent[] comps = license.getComponents();

        // With no component array, the expiry, clock and component checks are all skipped, so only
        // bits 0x10 and 0x80 can be set.
        if (comps != null) {
            if (license.hasExpired())
                retval |= 8;

            // This runs after hasExpired, so expiry is judged before the last known time is
            // updated. A clock that moved back sets bit 2, and validation continues.
            try {
                license.updateLastKnownTime();
            } catch (TimeGoesBackwards e) {
                retval |= 2;
            }

            // Taken before any component check. It is true only if no hardware, lock-token, expiry
            // or clock bit is set, and it decides bit 1 at the end.
            boolean locallyOK = (retval == 0);

            for (int i = 0; i < comps.length; i++) {
                LimeLogger.debug("Checking component: " + comps[i].componentIdentifier);

                // Mask 0x44 is bits 4 and 0x40: once either is set, the remaining components are
                // not checked, while bits 8 and 0x20 let the loop go on. Example: if component 0
                // throws ServerCommunicationException, retval becomes 4 and components 1 onward
                // are skipped.
                if ((retval & 0x44) > 0) {
                    LimeLogger.debug("Already checked, continuing");
                } else {
                    try {
                        comps[i].check();
                    } catch (LicenseLocked e) {
                        retval |= 0x40;
                    } catch (NeedsServerOK e) {
                        retval |= 0x40;
                    } catch (LicenseHasExpired e) {
                        retval |= 8;
                    } catch (TooManyFloatingFailed e) {
                        retval |= 0x20;
                    } catch (ServerCommunicationException e) {
                        retval |= 4;
                    } catch (InvalidInstallationIdentifier e) {
                        retval |= 0x40;
                    }

                    LimeLogger.debug("After round[" + i + "] - " + retval);
                }
            }
            // Example: all local checks pass, so retval is 0 and locallyOK is true. A component
            // then fails to reach the server, so retval becomes 4, and this step makes it 5. If
            // the license had also expired, retval would be 8 before the loop and locallyOK false,
            // and the result would be 12 without bit 1.
            if (locallyOK && (retval & 4) > 0)
                retval |= 1;
        }

        return retval;
    }

    public static boolean readLicenseFile(Protection protection, Map clientProperties, boolean force) throws XMLConfigurationException {
        return protection.readLicenseFile(clientProperties, force);
    }

    public static void clearData(Protection protection, boolean clearLicenseData, boolean clearTrialData) throws InvalidPublicKeySent, FailedToOpenDefaultFile {
        protection.clearData(clearLicenseData, clearTrialData);
    }


    /**
     * The flag is set in memory first, so if the write fails the in-memory License keeps the new
     * value while storage keeps the old one.
     */
    public static void setOfflineMode(Protection protection, boolean offline) throws InternalLimeError {
        protection.getLicense().setOffline(offline);
        // Both storage failures are rethrown as InternalLimeError with the same message, and the
        // caught exception is not attached as the cause.
        try {
            protection.getStorageHandler().writeInfo(protection.getLicense());
        } catch (XMLConfigurationException e) {
            throw new InternalLimeError("Failed to save License Data");
        } catch (StorageException e) {
            throw new InternalLimeError("Failed to save License Data");
        }
    }

    public static boolean isOffline(Protection protection) {
        return protection.getLicense().isOffline();
    }

    public static Config getConfig(Protection protection) {
        return protection.getLicense().getConfig();
    }
}
