/*
 * Keeps one licensing-library product and its current license inside a startup singleton EJB,
 * which the rest of the application calls to activate, deactivate and query licensing. At
 * deployment, start() starts the library with the product definition file and the public key, then
 * reloads and validates the stored license; stop() shuts the library down. The product and license
 * fields are shared state. Activation methods take the container's write lock and replace the
 * license, while query methods take the read lock and may run together; a caller that waits more
 * than 60 seconds for a lock fails with the container's timeout. Most library exceptions are
 * logged and rethrown as a LicenseManagerException whose cause names the failure, with the product
 * name attached.
 */
package com.raltarel.qp.sysadm.lic.singleton;

import com.raltarel.qp.core.About;
import com.raltarel.qp.core.lic.LicenseManagerException;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.lorroro.lime.Component;
import com.lorroro.lime.License;
import com.lorroro.lime.LicenseSwapException;
import com.lorroro.lime.Licensing;
import com.lorroro.lime.Product;
import com.lorroro.lime.client.exception.DeactivationBlocked;
import com.lorroro.lime.client.exception.FailedToInitializeEncryption;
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
import com.lorroro.lime.client.exception.InvalidSerial;
import com.lorroro.lime.client.exception.InvalidServerLicenseSignature;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseServerIDExists;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.TooManyInstallations;
import com.lorroro.lime.client.exception.XMLConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.AccessTimeout;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see LimeSingleton
 * @see License
 * @see Product
 */
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@AccessTimeout(unit = TimeUnit.SECONDS, value = 60L)
@Singleton
@Startup
public class LimeSingletonBean implements LimeSingleton {

    /**
     * Public key passed to Licensing.start as its second argument; the library is given it once,
     * at each start.
     */
    private static final String SERVER_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCoghtgl72Tnxu7n5unJlvtTxu1ZWXX6kONABq/Tw9uzzkESue3U5mdTNOBOdYRJ+evT17NMTzS3S0rN92YnuUFxuG/pk/La748IZNnQ4Fhtpt6dYAXgOg6un0WmOEgEJu7HRk1OpPIIz4kIOcbB9KGh4Gk70uSDZveNaZ1SAPb8QIDAQAB";

    private static final Logger log = LoggerFactory.getLogger(LimeSingletonBean.class);

    /**
     * Product handle returned by Licensing.start; null until initLicence succeeds, and
     * activateSingle replaces it when it re-runs initLicence. Methods that use it first check for
     * null and throw LICENSE_SYSTEM_NOT_STARTED.
     */
    private Product product;
    /**
     * Current license, or null when none is loaded or after a successful deactivate. Query methods
     * throw NO_LICENSE while it is null, and activation calls pick their library overload by
     * whether it is set.
     */
    private License license;

    /**
     * Serial stored by setSerial and read only by activateToFile, so setSerial must run first;
     * otherwise activateToFile passes null to the library.
     */
    private String serial;

    @PostConstruct
    void start() {
        log.info("Licensing starting");
        initLicence();
        loadLicense();
        log.info("Licensing started");
    }

    /**
     * Starts the library and keeps the returned product, then sets its client properties. Called
     * at startup and again by activateSingle when no license is loaded.
     */
    private void initLicence() {
        try {
            String name = "java:/jdbc/qp_central";

            // The path is built by plain concatenation with no separator added, so QP_HOME must
            // end with one: a QP_HOME of "/opt/qp/" gives
            // "/opt/qp/conf/license/license_product.txt". An unset property concatenates as
            // "null".
            File productDef = new File(System.getProperty("QP_HOME")
                    + "conf/license/license_product.txt");

            // The third argument is the JNDI name above; the fourth is passed as true.
            product = Licensing.start(productDef, SERVER_PUBLIC_KEY, name, true);
            // Runs after every Licensing.start, so a product re-created by activateSingle also
            // carries the property.
            setProductClientProperties();
        } catch (InvalidPublicKeySent | FailedToOpenDataFile | FailedToOpenDefaultFile | FailedToInitializeEncryption e) {
            // The four startup failures are logged, then rethrown unchecked with only their
            // message, which aborts start() or the activateSingle call that re-ran this method.
            log.error("Error starting licensing", ExceptionUtil.getQStackTrace(e));
            throw new RuntimeException(e.getMessage());
        }
    }

    /*
     * Passes the application version to the licensing client as a client property
     */
    private void setProductClientProperties() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("ApplicationVersion", About.getBuildVersion());
        product.setClientProperties(properties);
    }

    /**
     * Runs when the container destroys the singleton at undeploy or shutdown.
     */
    @PreDestroy
    void stop() {
        log.info("Licensing stopping");
        try {
            Licensing.stop();
        } catch (Throwable e) {
            log.warn("Problem while stopping licensing system.", ExceptionUtil.getQStackTrace(e));
        }
        log.info("Licensing stopped");
    }

    /**
     * Write lock because the token changes state on the shared product. The value, null included,
     * is handed to the product unchanged.
     */
    @Lock(LockType.WRITE)
    @Override
    public void setLockToken(Long token) throws LicenseManagerException {
        if (product == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.LICENSE_SYSTEM_NOT_STARTED);
        }
        product.setLockToken(token);
    }

    /**
     * Read lock, so it can run alongside the other query methods; it fails only when startup did
     * not set product.
     */
    @Lock(LockType.READ)
    @Override
    public String getProductName() throws LicenseManagerException {
        if (product == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.LICENSE_SYSTEM_NOT_STARTED);
        }

        return product.getProductName();
    }

    /**
     * Produces the activation request as bytes for the caller to send offline, instead of
     * activating over the network. The library writes into an in-memory stream and returns the
     * license to keep; with an existing license that license is passed in, otherwise a fresh
     * request is made. Both forms use the serial from setSerial.
     */
    @Lock(LockType.WRITE)
    @Override
    public byte[] activateToFile() throws LicenseManagerException {
        if (product == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.LICENSE_SYSTEM_NOT_STARTED);
        }
        log.info("Generating license request file for product {}", product.getProductName());
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            // Choosing the overload by the current license lets a request be made for a product
            // that already holds a license.
            if (license != null) {
                license = product.activateToStream(license, output, serial);
            } else {
                license = product.activateToStream(output, serial);
            }
        } catch (InvalidLicenseType e) {
            log.error("Problem to generate activation data for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INVALID_LICENSE_TYPE, e.getMessage(), product.getProductName());
        } catch (IllegalLicensingStateException e) {
            log.error("Problem to generate activation data for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(), product.getProductName());
        } catch (FailedToSaveDataFile e) {
            log.error("Problem to generate activation data for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.FAILED_TO_SAVE_DATA_FILE, e.getMessage(), product.getProductName());
        } catch (FailedToSaveLicense e) {
            log.error("Problem to generate activation data for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.FAILED_TO_SAVE_LICENSE, e.getMessage(), product.getProductName());
        } catch (FileActivationNotAllowed e) {
            log.error("Problem to generate activation data for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.FILE_ACTIVATION_NOT_ALLOWED, e.getMessage(), product.getProductName());
        } catch (InternalLimeError e) {
            log.error("Problem to generate activation data for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INTERNAL_LIME_ERROR, e.getMessage(), product.getProductName());
        } catch (NoLicense e) {
            log.error("Problem to generate activation data for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(), product.getProductName());
        }
        // Reached only on success, and returns what the library wrote to the stream.
        return output.toByteArray();
    }

    /**
     * Applies a response file, given as bytes, to the product under the write lock. On success the
     * returned license replaces the current one and is put into offline mode.
     */
    @Override
    @Lock(LockType.WRITE)
    public void activateFromFile(byte[] input) throws LicenseManagerException {
        if (product == null) {
            // Unlike the other not-started checks, this one passes an explicit message and an
            // empty product name, since product is null here.
            throw new LicenseManagerException(LicenseManagerException.LicenseExceptionCause.LICENSE_SYSTEM_NOT_STARTED, "License system is not started", "");
        }
        log.info("Activating license from file for product {}", product.getProductName());
        ByteArrayInputStream is = new ByteArrayInputStream(input);
        try {
            // The current license is passed to the library only when its tags contain the
            // "Lime_awaitingSwapSerial" key. In every other case, including a null tag map, the
            // stream is activated as a fresh license.
            if (license != null) {
                Map<String, String> tags = license.getTags();
                if (tags != null && tags.containsKey("Lime_awaitingSwapSerial")) {
                    license = product.activateFromStream(license, is);
                } else {
                    license = product.activateFromStream(is);
                }
            } else {
                license = product.activateFromStream(is);
            }
            // Marks the license as activated from a file; activateSingle sets the opposite mode
            // after a network activation.
            license.setOfflineMode(true);
        } catch (LicenseSwapException e) {
            license = e.getLicense();
            log.error("Problem to activateFromFile for product: " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.getExceptionCause(e), e.getMessage(), product.getProductName());
        } catch (IllegalLicensingStateException e) {
            log.error("Problem to activateFromFile for product: " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(), product.getProductName());
        } catch (NoLicense e) {
            log.error("Problem to activateFromFile for product: " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(), product.getProductName());
        } catch (InternalLimeError e) {
            log.error("Problem to activateFromFile for product: " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INTERNAL_LIME_ERROR, e.getMessage(), product.getProductName());
        } catch (FailedToOpenDataFile e) {
            log.error("Problem to activateFromFile for product: " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.FAILED_TO_OPEN_DATA_FILE, e.getMessage(), product.getProductName());
        } catch (InvalidServerLicenseSignature e) {
            log.error("Problem to activateFromFile for product: " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INVALID_SERVER_LICENSE_SIGNATURE, e.getMessage(), product.getProductName());
        } catch (InvalidHardwareSignature e) {
            log.error("Problem to activateFromFile for product: " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INVALID_HARDWARE_SIGNATURE, e.getMessage(), product.getProductName());
        } catch (FailedToSaveLicense e) {
            log.error("Problem to activateFromFile for product: " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.FAILED_TO_SAVE_LICENSE, e.getMessage(), product.getProductName());
        }
    }

    /**
     * Only stores the value under the write lock, with no check that product is started and no
     * validation, so null or empty serials are kept as given.
     */
    @Override
    @Lock(LockType.WRITE)
    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Activates the given serial over the network through the product's main server. It updates
     * the current license when one exists, otherwise re-initialises the library and activates a
     * new one. On success the returned license replaces the field and is set to online mode.
     */
    @Override
    @Lock(LockType.WRITE)
    public void activateSingle(String serial) throws LicenseManagerException {
        if (product == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.LICENSE_SYSTEM_NOT_STARTED);
        }
        log.info("Activating license {} for product {}", serial, product.getProductName());
        // Only used in log messages, to tell a first activation from an update of an existing
        // license.
        String action = "activate";

        try {
            if (license != null) {
                action = "update";
                license = product.getMainServer().activateSingle(license, serial);
            } else {
                // Re-runs Licensing.start and replaces product before activating. A startup
                // failure here escapes as a RuntimeException, not as a LicenseManagerException.
                initLicence();
                license = product.getMainServer().activateSingle(serial);
            }

            license.setOfflineMode(false);
        } catch (LicenseSwapException e) {
            license = e.getLicense();
            log.error("Problem to " + action + " license on internet for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.getExceptionCause(e), e.getMessage(), product.getProductName());
        } catch (IllegalLicensingStateException e) {
            log.error("Problem to " + action + " license on internet for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(), product.getProductName());
        } catch (InvalidSerial e) {
            log.error("Problem to " + action + " license on internet for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INVALID_SERIAL, e.getMessage(), product.getProductName());
        } catch (ServerCommunicationException e) {
            log.error("Problem to " + action + " license on internet for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.SERVER_COMMUNICATION_EXCEPTION, e.getMessage(), product.getProductName());
        } catch (FailedToSaveLicense e) {
            log.error("Problem to " + action + " license on internet for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.FAILED_TO_SAVE_LICENSE, e.getMessage(), product.getProductName());
        } catch (LicenseHasExpired e) {
            log.error("Problem to " + action + " license on internet for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.LICENSE_HAS_EXPIRED, e.getMessage(), product.getProductName());
        } catch (LicenseServerIDExists e) {
            log.error("Problem to " + action + " license on internet for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.LICENSE_SERVER_ID_EXISTS, e.getMessage(), product.getProductName());
        } catch (TooManyInstallations e) {
            log.error("Problem to " + action + " license on internet for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.TO_MANY_INSTALLATIONS, e.getMessage(), product.getProductName());
        } catch (InternalLimeError e) {
            log.error("Problem to " + action + " license on internet for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INTERNAL_LIME_ERROR, e.getMessage(), product.getProductName());
        }
    }

    /**
     * Takes both the container write lock and the object monitor. It reloads the stored license
     * first, so it always works on the persisted license rather than on whatever is in memory.
     */
    @Override
    @Lock(LockType.WRITE)
    public synchronized void deactivate() throws LicenseManagerException {
        // Replaces the field with the reloaded license, which is validated first; a stored license
        // that fails validation makes loadLicense throw a RuntimeException instead of a
        // LicenseManagerException.
        loadLicense();
        // A null here means no license is stored, not just that none was in memory.
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        log.info("Deactivating license {} for product {}", license.getSerial(), license.getProduct().getProductName());
        try {
            // The library call that releases the license; each of its failures below is logged and
            // rethrown with the matching cause, and the reloaded license is kept.
            license.deactivate();
        } catch (IllegalLicensingStateException e) {
            log.error("Problem to deactivate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(), license.getProduct()
                    .getProductName());
        } catch (ServerCommunicationException e) {
            log.error("Problem to deactivate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.SERVER_COMMUNICATION_EXCEPTION, e.getMessage(), license.getProduct()
                    .getProductName());
        } catch (DeactivationBlocked e) {
            log.error("Problem to deactivate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.DEACTIVATEION_BLOCKED, e.getMessage(), license.getProduct()
                    .getProductName());
        } catch (NoLicense e) {
            log.error("Problem to deactivate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(), license.getProduct()
                    .getProductName());
        } catch (InternalLimeError e) {
            log.error("Problem to deactivate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INTERNAL_LIME_ERROR, e.getMessage(), license.getProduct()
                    .getProductName());
        }

        // Cleared only after a successful deactivate, so later query methods throw NO_LICENSE
        // until a new activation.
        license = null;
    }

    /**
     * Unlike the other query methods, this returns null instead of throwing when no license is
     * loaded.
     */
    @Lock(LockType.READ)
    @Override
    public String getSerial() throws LicenseManagerException {
        log.debug("LimeSingletonBean getSerial()");
        if (license != null) {
            try {
                return license.getSerial();
            } catch (IllegalLicensingStateException e) {
                log.error("Problem to getSerial for product: " + product.getProductName(),
                        ExceptionUtil.getQStackTrace(e));
                throw new LicenseManagerException(
                        LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(), product.getProductName());
            }
        }
        return null;
    }

    /**
     * Returns the library's int validation result unchanged. It is also called directly from
     * loadLicense; that internal call does not go through the container, so it takes no second
     * lock.
     */
    @Lock(LockType.READ)
    @Override
    public int validate() throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        // The guard avoids calling getSerial on the license when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Validating license {}", license.getSerial());
        }
        try {
            return license.validate();
        } catch (IllegalLicensingStateException e) {
            log.error("Problem to validate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(),
                    product.getProductName());
        } catch (InternalLimeError e) {
            log.error("Problem to validate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.LicenseExceptionCause.INTERNAL_LIME_ERROR, e.getMessage(),
                    product.getProductName());
        } catch (IllegalStateException e) {
            log.error("Problem to validate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(), product.getProductName());
        }
    }

    /**
     * Returns the library's state value unchanged, with no exception translation.
     */
    @Lock(LockType.READ)
    @Override
    public int getState() throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        log.debug("LimeSingletonBean getState()");
        return license.getState();
    }

    /**
     * Requires a loaded license; library failures are logged and rethrown as
     * LicenseManagerException.
     */
    @Lock(LockType.READ)
    @Override
    public Date getExpiryTime() throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        log.debug("LimeSingletonBean getExpiryTime()");
        try {
            return license.getExpiryTime();
        } catch (IllegalLicensingStateException e) {
            log.error("Problem to getExpiryTime for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(),
                    product.getProductName());
        } catch (NoLicense e) {
            log.error("Problem to getExpiryTime for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(),
                    product.getProductName());
        } catch (InternalLimeError e) {
            log.error("Problem to getExpiryTime for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(), product.getProductName());
        }
    }

    /**
     * Returns the tag map the library gives back; the same tags decide the branch taken in
     * activateFromFile.
     */
    @Lock(LockType.READ)
    @Override
    public Map<String, String> getTags() throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        log.debug("LimeSingletonBean getTags()");
        try {
            return license.getTags();
        } catch (IllegalLicensingStateException e) {
            log.error("Problem to getTags for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(),
                    product.getProductName());
        } catch (NoLicense e) {
            log.error("Problem to getTags for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(), product.getProductName());
        }
    }

    /**
     * Builds a parallel array of component ids in the library's order; a license with no
     * components yields an empty array.
     */
    @Lock(LockType.READ)
    @Override
    public String[] getComponentIds() throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        Component[] components = license.getComponents();
        String[] ids = new String[components.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = components[i].getId();
        }
        return ids;
    }

    /**
     * Returns null when the license has no component with the given id.
     */
    @Lock(LockType.READ)
    @Override
    public String getComponentName(String compId) throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        log.debug("LimeSingletonBean getComponentName()");

        Component comp = license.getComponent(compId);
        return comp != null ? comp.getName() : null;
    }

    /**
     * Returns how many usages of a component remain. An unknown id yields 0, and a component with
     * no limit yields Integer.MAX_VALUE. For example, an unlimited component reports 2147483647,
     * so a caller that checks for a count above zero treats it as available.
     */
    @Lock(LockType.READ)
    @Override
    public int getComponentUsages(String compId) throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        log.debug("LimeSingletonBean getComponentUsages()");

        Component comp = license.getComponent(compId);
        try {
            // getUsagesLeft can fail with a server communication error, so this lookup may depend
            // on reaching the licensing server.
            return comp == null ? 0 : comp.getUsagesLeft();
        } catch (IllegalLicensingStateException e) {
            log.error("Problem getting usages for component [" + compId + "] : " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(), product.getProductName());
        } catch (NoLicense e) {
            log.error("Problem getting usages for component [" + compId + "] : " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(), product.getProductName());
        } catch (NoLimit e) {
            return Integer.MAX_VALUE;
        } catch (InvalidLicenseType e) {
            log.error("Problem getting usages for component [" + compId + "] : " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INVALID_LICENSE_TYPE, e.getMessage(), product.getProductName());
        } catch (ServerCommunicationException e) {
            log.error("Problem getting usages for component [" + compId + "] : " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.SERVER_COMMUNICATION_EXCEPTION, e.getMessage(), product.getProductName());
        } catch (InternalLimeError e) {
            log.error("Problem getting usages for component [" + compId + "] : " + product.getProductName(), ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.INTERNAL_LIME_ERROR, e.getMessage(), product.getProductName());
        }
    }

    /**
     * Returns the component array from the license directly to the caller.
     */
    @Lock(LockType.READ)
    @Override
    public Component[] getComponents() throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        log.debug("LimeSingletonBean getComponents()");

        Component[] components = license.getComponents();
        return components;
    }

    /**
     * True only when the component exists in the license and the library reports it as installed;
     * an unknown id gives false, not an exception.
     */
    @Lock(LockType.READ)
    @Override
    public boolean isComponentLicensed(String compId) throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }
        log.debug("LimeSingletonBean isComponentLicensed()");
        try {
            Component comp = license.getComponent(compId);
            return comp != null && comp.isInstalled();
        } catch (IllegalLicensingStateException e) {
            log.error("Problem checking if component installed: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(),
                    product.getProductName());
        } catch (NoLicense e) {
            log.error("Problem checking if component installed: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(),
                    product.getProductName());
        }

    }

    /**
     * Like validate, maps an IllegalStateException from the library to NO_LICENSE.
     */
    @Lock(LockType.READ)
    @Override
    public boolean isExpired() throws LicenseManagerException {
        if (license == null) {
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE);
        }

        log.debug("LimeSingletonBean isExpired()");
        try {
            return license.isExpired();
        } catch (IllegalLicensingStateException e) {
            log.error("Problem to validate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(LicenseManagerException.LicenseExceptionCause.ILLEGAL_LICENSING_STATE, e.getMessage(),
                    product.getProductName());
        } catch (IllegalStateException e) {
            log.error("Problem to validate license for product: " + product.getProductName(),
                    ExceptionUtil.getQStackTrace(e));
            throw new LicenseManagerException(
                    LicenseManagerException.LicenseExceptionCause.NO_LICENSE, e.getMessage(), product.getProductName());
        }
    }

    /**
     * Called from start() at deployment and from deactivate(). When no license is stored the field
     * stays null and the bean still starts, with every query method throwing NO_LICENSE until an
     * activation succeeds.
     */
    private void loadLicense() throws IllegalLicensingStateException, XMLConfigurationException {
        // Reload the stored license of the product
        license = product.loadLicense(false);

        // A license that fails validation is unset and startup fails
        if (license != null) {
            try {
                // Called directly, not through the container, so it runs under whatever lock the
                // caller already holds; at startup no other caller can reach the bean yet.
                validate();
            } catch (LicenseManagerException e) {
                license = null;
                log.error("Problem loading license", ExceptionUtil.getQStackTrace(e));
                // Wrapping the failure unchecked makes start() fail the deployment, and makes
                // deactivate() end without reaching the library.
                throw new RuntimeException(e.getMessage());
            }
        }

        if (license == null) {
            log.info("License not loaded");
        } else {
            log.info("License {} loaded", license.getSerial());
        }
    }

}
