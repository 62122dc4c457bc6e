/*
 * Builds license objects for several activation paths: online activation against the main server
 * (single and trial), leases from the local server (floating and checkout), an offline trial made
 * from product data, and file activation, where a request file is written and a signed reply file
 * is later read back. Each factory calls a server stub, verifies the main-server license signature
 * where one is returned, computes expiry dates, and wraps each returned installation in a
 * component that points back at the new License. It then calls init to fill the inherited fields.
 * Single, floating and checkout ask the same server to uninstall created components when a listed
 * exception escapes.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.Component;
import com.lorroro.lime.client.LicenseType;
import com.lorroro.lime.client.TagValue;
import com.lorroro.lime.client.exception.FailedToOpenDataFile;
import com.lorroro.lime.client.exception.FailedToSaveDataFile;
import com.lorroro.lime.client.exception.FileActivationNotAllowed;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidHardwareSignature;
import com.lorroro.lime.client.exception.InvalidLicenseServer;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;
import com.lorroro.lime.client.exception.InvalidSerial;
import com.lorroro.lime.client.exception.InvalidServerLicenseSignature;
import com.lorroro.lime.client.exception.InvalidVersion;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.TrialNotAllowed;
import com.lorroro.lime.client.impl.Config;
import com.lorroro.lime.client.impl.HardwareBind;
import com.lorroro.lime.client.impl.SystemInfo;
import com.lorroro.lime.client.impl.common.Product;
import com.lorroro.lime.client.impl.storage.StorageHandler;
import com.lorroro.lime.client.impl.utils.DateUtil;
import com.lorroro.lime.client.impl.utils.Encryption;
import com.lorroro.lime.client.impl.utils.FileVersion;
import com.lorroro.lime.client.impl.utils.LimeLogger;
import com.lorroro.lime.client.impl.utils.LocalServerUtil;
import com.lorroro.lime.client.impl.utils.MainServerUtil;
import com.lorroro.soap.call.local.Installation;
import com.lorroro.soap.call.local.LocalCommunicationPortSoapBindingStub;
import com.lorroro.soap.call.main.LimeCommunicationPortSoapBindingStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.Base64;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class License extends AbstractLicense {
    /**
     * Fills every field from values supplied by the caller. Unlike init, the hardware signature
     * comes from the six given numbers and the last known time is not set to now.
     */
    public void set(StorageHandler sh, String serial, Date expiry,
            InstalledComponent[] icomps, long system, long cpu, long hdd,
            long nic, long mainboard, long os, Date lastKnownTime,
            Config config, String type, Long lockToken, boolean offline) {
        
        this.storageHandler = sh;
        this.serial = serial;
        this.expiryTime = expiry;
        this.installedComponents = icomps;
        this.hardware = new SystemInfo(system, cpu, hdd, nic, mainboard, os);
        this.lastKnownTime = lastKnownTime;
        this.config = config;
        this.type = type;
        this.lockToken = lockToken;
        this.offlineMode = offline;
    }
    
    /**
     * Every static factory in this class calls this as its last step, after the components exist.
     * It measures the current hardware with a fresh SystemInfo and stamps lastKnownTime with the
     * current time.
     */
    private void init(StorageHandler sh, String serial, Date expiry,
            InstalledComponent[] icomps, Config config, String type, Long lockToken, boolean offline) {
     
        this.storageHandler = sh;
        this.serial = serial;
        this.expiryTime = expiry;
        this.installedComponents = icomps;
        this.hardware = new SystemInfo();
        this.lastKnownTime = new Date();
        this.config = config;
        this.type = type;
        this.lockToken = lockToken;
        this.offlineMode = offline;
    }
    
    /**
     * Best-effort rollback: useLocal picks the local-server stub (floating and checkout) or the
     * main-server stub (single). A null array means activation failed before any component
     * existed, so nothing is sent. Exceptions are swallowed so that the caller's original
     * exception is the one that propagates.
     */
    private static void uninstall(StorageHandler sh, InstalledComponent[] comps, boolean useLocal) {
        if (comps != null) {
            try {
                if (useLocal) {
                    sh.getLscs().getInstance().uninstall(getComponentIdents(comps));
                } else {
                    sh.getMscs().getInstance().uninstall(getComponentIdents(comps));
                }
            } catch (Exception ignore) {
                //don't bother about this exception, as it does not matter
            }
        }
    }

    /**
     * If this is a Normal (Single) License
     */
    public static License createSingle(StorageHandler sh, Product product, String serial,  Long lockToken, Map clientProperties) throws ServerCommunicationException,
            RemoteException, InternalLimeError, InvalidPublicKeySent, InvalidLicenseServer {
        // Declared outside the try so the catch blocks can pass it to uninstall. It stays null if
        // activateFull or the signature check fails.
        InstalledComponent[] comps = null;
        try {
            LimeCommunicationPortSoapBindingStub mainServerStub = sh.getMscs().getInstance();
            // The system signature is sent as hex, as is the lock token when present (255 becomes
            // "ff"). An absent token is sent as an empty string.
            com.lorroro.soap.call.main.License limesLic = MainServerUtil.activateFull(mainServerStub, product.productIdentifier, serial, Long.toHexString(new SystemInfo().systemSignature),
                    lockToken != null ? Long.toHexString(lockToken.longValue()) : "", clientProperties);
            
            // Runs before any dates or components are built. A bad signature throws
            // InvalidLicenseServer, which the catch below handles with comps still null.
            verifyMainServerLicense(sh, limesLic);
    
            Date licenseExpiry = null;
            try {
                // The server reports whole days left. For example, 30 gives now plus 30 days,
                // moved to the end of that day in UTC. Any failure leaves licenseExpiry null
                // instead of aborting activation.
                int daysLeft = mainServerStub.getExpiryDaysLeft(limesLic.getSerial());
                licenseExpiry = DateUtil.addDays(new Date(), daysLeft);
                licenseExpiry = DateUtil.toEndOfDayUtc(licenseExpiry);
            } catch (Exception ignore) {
            }
    
            // Created before the components because each component keeps a reference to this
            // object; its fields are filled later by init.
            License license = new License();
            comps = new SingleInstalledComponent[limesLic.getInstallations().length];
            for (int i = 0; i < limesLic.getInstallations().length; i++) {
                Date componentExpiry = null;
                try {
                    // Each component's expiry is looked up separately and rounded to the end of
                    // the UTC day like the license expiry. A failed lookup leaves only that
                    // component's expiry null.
                    int daysLeft = mainServerStub.getExpiryDaysLeftForComponent(limesLic.getSerial(), limesLic.getInstallations()[i].getComponentID());
                    componentExpiry = DateUtil.addDays(new Date(), daysLeft);
                    componentExpiry = DateUtil.toEndOfDayUtc(componentExpiry);
                } catch (Exception ignore) {
    
                }
                // Usage limits start as null here and are filled only by setComponentUsages when
                // the configuration asks for it.
                comps[i] = new SingleInstalledComponent(license, limesLic.getInstallations()[i].getInstallID(), limesLic.getInstallations()[i].getComponentID(),
                        componentExpiry, false, null, null);
            }
    
            // Begins from the dummy configuration and overwrites only the hardware binding and tag
            // values with what the main server returns for this product and serial.
            Config config = Config.getDummyConfig();
            com.lorroro.soap.call.main.Config limesConf = MainServerUtil.getConfiguration(mainServerStub, product.productIdentifier, serial);
            config.hardwareBind = HardwareBind.parse(limesConf.getHardwareBind());
            config.setTagValues(limesConf.getTagValues());
    
            // Must come after setTagValues, because setComponentUsages decides from the
            // "_isolated" tag whether to query usages.
            comps = setComponentUsages(serial, comps, mainServerStub, config);
    
            license.init(sh, serial, licenseExpiry, comps, config, LicenseType.SINGLE, lockToken, false);
    
            return license;
        } catch (ServerCommunicationException ni) {
            uninstall(sh, comps, false);
            throw ni;
        } catch (RemoteException re) {
            uninstall(sh, comps, false);
            throw re;
        } catch (InternalLimeError ile) {
            uninstall(sh, comps, false);
            throw ile;
        } catch (InvalidPublicKeySent ipks) {
            uninstall(sh, comps, false);
            throw ipks;
        } catch (InvalidLicenseServer ils) {
            uninstall(sh, comps, false);
            throw ils;
        }
    }

    /** Set the component usages from the server if the _isolated setting is set
     */
    private static InstalledComponent[] setComponentUsages(String serial, InstalledComponent[] comps,
            LimeCommunicationPortSoapBindingStub mainServerStub, Config config) {
        // Only the exact string "true" enables the lookups; a missing tag or any other value
        // returns the array unchanged.
        String isolatedValue = config.getTagValue("_isolated");
        if (isolatedValue != null && isolatedValue.equals("true")) {
            for (int i = 0; i < comps.length; i++) {
                try {
                    // The two lookups are separate, so a failing maxUsages query does not prevent
                    // the maxUsagesForce query for the same component.
                    comps[i].maxUsages = new Integer(mainServerStub.getLicenseUsages(serial, comps[i].componentIdentifier));
                } catch (Exception ignore) {
                    //if this fails we continue with the usages set to null
                }
                try {
                    comps[i].maxUsagesForce = new Integer(mainServerStub.getLicenseUsagesForce(serial, comps[i].componentIdentifier));
                } catch (Exception ignore) {
                    //if this fails we continue with the usages set to null
                }
            }
        }
        // Returns the same array it was given, with its entries changed in place.
        return comps;
    }

    public static License createFloating(StorageHandler sh, String serial, String[] componentIDs, Map clientProperties,
            boolean force, Long lockToken) throws RemoteException, ServerCommunicationException, InternalLimeError {

        Installation[] insts = null;
        // The user name from the storage handler is sent with the activation so the local server
        // can record who holds the floating seat.
        String userName = sh.getUserName();
        InstalledComponent[] comps = null;
        try {
            LocalCommunicationPortSoapBindingStub localCommunicationPort = sh.getLscs().getInstance();
            // force picks the forcing variant of the local-server activation. Both variants take
            // the same arguments and return the installations.
            if (!force) {
                insts = LocalServerUtil.activateFloating(localCommunicationPort, serial, userName, componentIDs, clientProperties);
            } else {
                insts = LocalServerUtil.activateFloatingForce(localCommunicationPort, serial, userName, componentIDs, clientProperties);
            }
            com.lorroro.soap.call.local.Config limeConf = LocalServerUtil.getConfiguration(localCommunicationPort, serial);
            // The local-server configuration is fetched before the expiry is computed, because the
            // expiry depends on its ping settings.
            Config config = new Config(limeConf);

            // The lease lasts numPingFailed ping intervals. For example, 3 allowed failures with a
            // 10-minute frequency gives now plus 30 minutes, and it is not rounded to the end of a
            // day.
            Date licenseExpiry = DateUtil.addMinutes(new Date(), config.numPingFailed * config.pingFreq);

            License license = new License();
            comps = new FloatingInstalledComponent[insts.length];
            for (int i = 0; i < insts.length; i++) {
                Date componentExpiry = null;
                try {
                    // Component expiries come from the local server, rounded to the end of the UTC
                    // day, and stay null if the query fails.
                    int daysLeft = sh.getLscs().getInstance().getExpiryDaysLeftForComponent(serial, insts[i].getComponentID());
                    componentExpiry = DateUtil.addDays(new Date(), daysLeft);
                    componentExpiry = DateUtil.toEndOfDayUtc(componentExpiry);
                } catch (Exception ignore) {

                }
                comps[i] = new FloatingInstalledComponent(license, insts[i].getInstallID(), insts[i].getComponentID(), componentExpiry, false);
            }

            license.init(sh, serial, licenseExpiry, comps, config, LicenseType.FLOATING, lockToken, false);

            return license;
        } catch (ServerCommunicationException ni) {
            uninstall(sh, comps, true);
            throw ni;
        } catch (RemoteException re) {
            uninstall(sh, comps, true);
            throw re;
        }
    }

    /**
     * If this is a Normal (Checkout) License
     */
    public static License createCheckout(StorageHandler sh, String serial, String[] componentIDs, int timeSpan,
            Map clientProperties, boolean force, Long lockToken) throws RemoteException, ServerCommunicationException, InternalLimeError {

        Installation[] insts = null;
        String userName = sh.getUserName();
        InstalledComponent[] comps = null;
        try {
            LocalCommunicationPortSoapBindingStub localCommunicationStub = sh.getLscs().getInstance();
            // force chooses checkoutForce over checkout. Both take the requested span in hours and
            // the same identifying data.
            if (!force) {
                insts = LocalServerUtil.checkout(localCommunicationStub, serial, userName, timeSpan, componentIDs, clientProperties);
            } else {
                insts = LocalServerUtil.checkoutForce(localCommunicationStub, serial, userName, timeSpan, componentIDs, clientProperties);
            }
            // The checkout lasts timeSpan hours from now; for example, 8 gives now plus 8 hours,
            // with no end-of-day rounding.
            Date licenseExpiry = DateUtil.addHours(new Date(), timeSpan);

            License license = new License();
            comps = new CheckoutInstalledComponent[insts.length];
            for (int i = 0; i < insts.length; i++) {
                Date componentExpiry = null;
                try {
                    // Same per-component expiry lookup as the floating path, with null kept on
                    // failure.
                    int daysLeft = sh.getLscs().getInstance().getExpiryDaysLeftForComponent(serial, insts[i].getComponentID());
                    componentExpiry = DateUtil.addDays(new Date(), daysLeft);
                    componentExpiry = DateUtil.toEndOfDayUtc(componentExpiry);
                } catch (Exception ignore) {
                }
                comps[i] = new CheckoutInstalledComponent(license, insts[i].getInstallID(), insts[i].getComponentID(), componentExpiry, false);
            }

            // Unlike createFloating, the configuration is fetched after the components are built,
            // since the expiry here does not depend on it.
            com.lorroro.soap.call.local.Config limeConf = LocalServerUtil.getConfiguration(sh.getLscs().getInstance(), serial);
            Config config = new Config(limeConf);

            license.init(sh, serial, licenseExpiry, comps, config, LicenseType.CHECKOUT, lockToken, false);

            return license;
        } catch (ServerCommunicationException ni) {
            // Rollback goes to the local server because that is where checkout installations were
            // made.
            uninstall(sh, comps, true);
            throw ni;
        } catch (RemoteException re) {
            uninstall(sh, comps, true);
            throw re;
        }
    }

    /**
     * If this is a Trial License
     * @throws TrialNotAllowed
     * @throws InternalLimeError
     * @throws InvalidPublicKeySent
     * @see #createTrialNoInternet(StorageHandler, Product, Date, Long)
     * @see #createTrial(StorageHandler, Product, Date, boolean, Long)
     */
    public static License createTrial(StorageHandler sh, Product product, Date oldExpieryTime, Long lockToken) throws TrialNotAllowed,
            InternalLimeError, InvalidPublicKeySent, InvalidLicenseServer, RemoteException, ServerCommunicationException {
        // Delegates with notLocal false, so any failure to reach the main server falls back to an
        // offline trial.
        return createTrial(sh, product, oldExpieryTime, false, lockToken);
    }

    /**
     * If this is a Trial License
     * @throws TrialNotAllowed
     * @throws InternalLimeError
     * @throws InvalidPublicKeySent
     * @see #createTrialNoInternet(StorageHandler, Product, Date, Long)
     * @see #createTrial(StorageHandler, Product, Date, Long)
     */
    public static License createTrial(StorageHandler sh, Product product, Date oldExpieryTime, boolean notLocal, Long lockToken) throws TrialNotAllowed,
    InternalLimeError, InvalidPublicKeySent, InvalidLicenseServer, RemoteException, ServerCommunicationException {
        com.lorroro.soap.call.main.License limesLic = null;
        try {
            // Any exception from the trial activation is caught here. With notLocal false, the
            // method returns an offline trial built from the product definition.
            limesLic = sh.getMscs().getInstance().activateTrial(product.productIdentifier);
        } catch (Exception e) {
            if (!notLocal) {
                return createTrialNoInternet(sh, product, oldExpieryTime, lockToken);
            }
        }
        verifyMainServerLicense(sh, limesLic);
        
        // A verified license with no installations means the server granted no trial components.
        if (limesLic.getInstallations().length == 0) {
            throw new TrialNotAllowed();
        }
        
        // The trial length comes from the main server here, whereas the offline path reads it from
        // the product.
        int trialdays = sh.getMscs().getInstance().getTrialDays(product.productIdentifier);
        
        Config config = Config.getDummyConfig();
        com.lorroro.soap.call.main.Config limesConf = MainServerUtil.getConfiguration(sh.getMscs().getInstance(), product.productIdentifier, limesLic.getSerial());
        config.hardwareBind = HardwareBind.parse(limesConf.getHardwareBind());
        config.setTagValues(limesConf.getTagValues());
        
        // For example, 14 trial days gives the end of the UTC day 14 days from now. An earlier old
        // expiry, say 5 days away, replaces it, so a repeated trial never runs past the first one.
        Date expieryTime = DateUtil.addDays(new Date(), trialdays);
        expieryTime = DateUtil.toEndOfDayUtc(expieryTime);
        if (null != oldExpieryTime && oldExpieryTime.before(expieryTime)) {
            expieryTime = oldExpieryTime;
        }
        
        License license = new License();
        InstalledComponent[] comps = new TrialInstalledComponent[limesLic.getInstallations().length];
        for (int i = 0; i < limesLic.getInstallations().length; i++) {
            // Trial components carry no expiry of their own; the license expiry governs them.
            comps[i] = new TrialInstalledComponent(license, limesLic.getInstallations()[i].getInstallID(), limesLic.getInstallations()[i].getComponentID(), null, false);
        }
        
        // The serial is taken from the server's license, because a trial is requested without one.
        license.init(sh, limesLic.getSerial(), expieryTime, comps, config, LicenseType.TRIAL, lockToken, false);
        
        return license;
    }

    /**
     * This is a Trial, that does not need access to the main-server
     * @see #createTrial(StorageHandler, Product, Date, Long)
     * @see #createTrial(StorageHandler, Product, Date, boolean, Long)
     */
    public static License createTrialNoInternet(StorageHandler sh, Product product, Date oldExpieryTime, Long lockToken) throws TrialNotAllowed {
        
        // A product with zero trial days, or with no trial components, rejects the offline trial
        // outright.
        int trialdays = product.trialDays;
        if (trialdays == 0) {
            throw new TrialNotAllowed();
        }
        
        Component[] trialComponents = product.getTrialComponents();
        if (trialComponents.length == 0) {
            throw new TrialNotAllowed();
        }
        
        License license = new License();
        
        Date expieryTime = DateUtil.addDays(new Date(), trialdays);
        expieryTime = DateUtil.toEndOfDayUtc(expieryTime);
        if (null != oldExpieryTime && oldExpieryTime.before(expieryTime)) {
            expieryTime = oldExpieryTime;
        }

        // No server assigns identifiers here, so every component gets installation id "0" and the
        // license serial is "0".
        InstalledComponent[] comps = new TrialInstalledComponent[trialComponents.length];
        for (int i = 0; i < trialComponents.length; i++) {
            comps[i] = new TrialInstalledComponent(license, "0", trialComponents[i].getIdentifier(), null, false);
        }
        
        // Uses the dedicated no-internet trial configuration rather than one fetched from a
        // server.
        license.init(sh, "0", expieryTime, comps, Config.getTrialNoInternetConfig(), LicenseType.TRIAL_NO_INTERNET, lockToken, false);
        
        return license;
    }

    /**
     * Smallest read chunk, in bytes, for reading an activation file.
     */
    private static final int MAX_BUFFER = 1024;

    /**
     * Reads a signed activation reply, either plain XML or a UTF-16LE envelope with an encrypted
     * payload. It parses and verifies the file, then checks the lock token and hardware signature
     * according to a configuration tag. This instance's fields are assigned only after every check
     * passes, so any thrown exception leaves the object unchanged.
     */
    public void createFromFile(InputStream input, String expected_serial,
            Long protectionToken) throws FailedToOpenDataFile,
            InvalidHardwareSignature, InvalidServerLicenseSignature, InvalidSerial {

        String fileData = null;
        String fileDataType = null;
        String fileDataVersion = null;
        // Set only for the envelope format; it later selects the hex form of the hardware
        // signature for comparison.
        boolean usingEnvelope = false;

        try {
            
            // read the whole stream into memory
            int chunkSize = input.available() < MAX_BUFFER ? MAX_BUFFER : input.available();
            // The chunk is at least MAX_BUFFER bytes, or the available() estimate if larger. The
            // loop keeps reading until read returns -1, so the estimate only sizes the buffer.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(chunkSize);
            byte[] buf = new byte[chunkSize];

            int cnt = input.read(buf);
            while (cnt > -1) {
                bout.write(buf, 0, cnt);
                cnt = input.read(buf);
            }
            byte[] bytes = bout.toByteArray();
            // UTF-8 is tried first. If the text does not begin with an XML declaration, the same
            // bytes are decoded again as UTF-16LE, the envelope's encoding.
            fileData = new String(bytes, "UTF-8");
            if (!isValidXml(fileData)) {
                fileData = new String(bytes, "UTF-16LE");

                // Envelope format (UTF-16LE):
                // "--lime--#TTT#VVVENVELOPE_DATA" where TTT is the 3-character file type and VVV the 3-character file version
                // ENVELOPE_DATA = activation data encrypted by BCencryptAES and Base64 encoded

                if (fileData.length() > 16) {
                    // The length test above guarantees the 16-character header exists. The
                    // nine-character marker is followed by the type at 9–11, a separator at 12,
                    // the version at 13–15, and the Base64 payload from 16.
                    if ("--lime--#".equals(fileData.substring(0, 9))) {
                        usingEnvelope = true;

                        fileDataType = fileData.substring(9, 12);
                        fileDataVersion = fileData.substring(13, 16);

                        // The AES key text is the product identifier, a colon, and the expected
                        // serial. A file therefore decrypts only for the serial the caller
                        // expects, and the result is read as UTF-8.
                        fileData = new String(
                                Encryption.BCdecryptAES(
                                        Encryption.base64decode(fileData.substring(16)),
                                        (storageHandler.getProduct().productIdentifier + ":" + expected_serial)), "UTF-8");
                    }
                }

                // Whether the text came from a plain UTF-16LE file or from decryption, it must now
                // start with an XML declaration.
                if (!isValidXml(fileData)) {
                    throw new FailedToOpenDataFile();
                }
            }
        } catch (InternalLimeError e) {
            throw new FailedToOpenDataFile();
        } catch (IOException e) {
            throw new FailedToOpenDataFile();
        }
        String serial = null;
        String hardwareData = null;
        Long lockToken = null;
        String hardwareBind = null;
        String productID = null;
        FileVersion version = null;
        String serverSignature = null;
        // These five lists are filled in step, one entry per installation element, so index i
        // describes the same installation in each.
        ArrayList installations = new ArrayList();
        ArrayList components = new ArrayList();
        ArrayList usages = new ArrayList();
        ArrayList usageForces = new ArrayList();
        ArrayList componentExpiries = new ArrayList();
        ArrayList tagValues = new ArrayList();

        // Stays null when the file has no expiry date or it cannot be parsed.
        Date expiryDate = null;

        try {
            // The text is re-encoded as UTF-8 whatever its source encoding, which is why the input
            // source declares utf-8 below.
            ByteArrayInputStream sr = new ByteArrayInputStream(fileData.getBytes("utf-8"));

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            try {
                // the file comes from outside, so external entities are not resolved
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw new InternalLimeError(e);
            }

            Document document;
            try {
                InputSource is = new InputSource(sr);
                is.setEncoding("utf-8");
                document = builder.parse(is);
            } catch (SAXException e) {
                throw new InternalLimeError(e);
            } catch (IOException e) {
                throw new InternalLimeError(e);
            }

            Element root = document.getDocumentElement();
            // The version attribute is required. Text FileVersion rejects becomes
            // FailedToOpenDataFile, and versions below 1.2 are refused.
            Node node = XPathAPI.selectSingleNode(root, "/activationLicense/@version");
            if (node == null) {
                throw new InvalidVersion();
            } else {
                String strVersion = node.getNodeValue();
                try {
                     version = new FileVersion(strVersion);
                } catch (IllegalArgumentException ex) {
                    throw new FailedToOpenDataFile();
                }

                if (version.compareTo(new FileVersion (1, 2)) < 0) {
                    throw new InvalidVersion();
                }
            }
            node = XPathAPI.selectSingleNode(root, "/activationLicense/serial");
            // A null expected_serial skips this comparison; otherwise any mismatch throws
            // InvalidSerial with both values.
            serial = node.getFirstChild().getNodeValue();
            if (expected_serial != null && (serial == null || !serial.equals(expected_serial))) {
                System.out.println("Was expecting: " + expected_serial + " Got: " + (serial != null ? serial : "NO SERIAL"));
                throw new InvalidSerial("Was expecting: " + expected_serial + " Got: " + (serial != null ? serial : "NO SERIAL"));
            }

            node = XPathAPI.selectSingleNode(root, "/activationLicense/hardwareData");
            // Kept as text and compared later against the hardware signature in the form matching
            // the file format.
            hardwareData = node.getFirstChild().getNodeValue();

            node = XPathAPI.selectSingleNode(root, "/activationLicense/token");
            if (node != null) {
                // The token is hexadecimal, so "1f" becomes 31. Text that is not hex raises
                // InternalLimeError.
                String hexLockToken = node.getFirstChild().getNodeValue();
                try {
                	lockToken = new Long(Long.parseLong(hexLockToken, 16));
                } catch (NumberFormatException nfe) {
                    throw new InternalLimeError(nfe);
                }
            }

            // The XML date format is tried first, then the plain format. Any other failure,
            // including an element with no text, is swallowed and the expiry stays null.
            node = XPathAPI.selectSingleNode(root, "/activationLicense/expiryDate");
            try {
	            if (node != null) {
	                String dateStr = node.getFirstChild().getNodeValue();
	                try {
	                    expiryDate = DateUtil.parseXML(dateStr);
	                } catch (ParseException x) {
	                    //fall back to the plain date format
	                    expiryDate = DateUtil.parse(dateStr);
	                }
	            }
            } catch (Exception ignore) {}

            node = XPathAPI.selectSingleNode(root, "/activationLicense/productID");
            productID = node.getFirstChild().getNodeValue();

            NodeIterator nodes = XPathAPI.selectNodeIterator(root, "/activationLicense/installation");
            Node installationNode;
            while ((installationNode = nodes.nextNode()) != null) {
                node = XPathAPI.selectSingleNode(installationNode, "installID");
                String iid = node.getFirstChild().getNodeValue();
                node = XPathAPI.selectSingleNode(installationNode, "componentID");
                String cid = node.getFirstChild().getNodeValue();
                // The usage limits are optional per installation and stay null when their elements
                // are absent.
                node = XPathAPI.selectSingleNode(installationNode, "maxusages");
                Integer maxUsages = null;
                if (node != null) {
                    maxUsages = Integer.valueOf(node.getFirstChild().getNodeValue());
                }
                node = XPathAPI.selectSingleNode(installationNode, "maxusagesforce");
                Integer maxUsagesForce = null;
                if (node != null) {
                    maxUsagesForce = Integer.valueOf(node.getFirstChild().getNodeValue());
                }
                // The per-component expiry uses the same two-format parse and falls back to null
                // on any failure.
                node = XPathAPI.selectSingleNode(installationNode, "expiryDate");
                Date componentExpiry = null;
                try {
	                if (node != null) {
	                    String dateStr = node.getFirstChild().getNodeValue();
	                    try {
	                        componentExpiry = DateUtil.parseXML(dateStr);
	                    } catch (ParseException x) {
	                        //fall back to the plain date format
	                        componentExpiry = DateUtil.parse(dateStr);
	                    }
	                }
                } catch (Exception ignore) {
                	
                }
                // All five lists are appended together, even with null values, to keep the indexes
                // aligned for the loop that builds components.
                installations.add(iid);
                components.add(cid);
                usages.add(maxUsages);
                usageForces.add(maxUsagesForce);
                componentExpiries.add(componentExpiry);
            }

            // Without a hardwareBind element the binding is parsed from "none".
            node = XPathAPI.selectSingleNode(root, "/activationLicense/configuration/hardwareBind");
            if (node != null) {
                hardwareBind = node.getFirstChild().getNodeValue();
            } else {
                hardwareBind = "none";
            }
            NodeIterator tagvaluenodes = XPathAPI.selectNodeIterator(root, "/activationLicense/configuration/configTagValue");
            Node tagvalueNode;
            while ((tagvalueNode = tagvaluenodes.nextNode()) != null) {
                node = XPathAPI.selectSingleNode(tagvalueNode, "tag");
                String tag = node.getFirstChild().getNodeValue();
                node = XPathAPI.selectSingleNode(tagvalueNode, "value");
                String value = node.getFirstChild().getNodeValue();
                TagValue tagvalue = new TagValue(tag, value);
                tagValues.add(tagvalue);
            }

            // Added to the tag list rather than the document, so it is not part of the signed
            // content but marks the resulting configuration as file-activated.
            TagValue tagvalue = new TagValue("_fileActivated", "true");
            tagValues.add(tagvalue);

            node = XPathAPI.selectSingleNode(root, "/activationLicense/serverSignature");
            serverSignature = node.getFirstChild().getNodeValue();

            // A file lacking a serial, installations, hardware data or product id is rejected,
            // even if its signature would verify.
            if (serial == null || installations.size() == 0 || hardwareData == null || productID == null) {
                throw new FailedToOpenDataFile();
            }
            if (serverSignature == null) {
                throw new FailedToOpenDataFile();
            }
            
            // The signed form is the whole serialized document with every whitespace character
            // removed and the serverSignature element cut out. For example, "<a> <b>x</b></a>"
            // becomes "<a><b>x</b></a>" before those UTF-8 bytes are checked against the
            // main-server public key.
            String signedXML = getXMLString(document);
            signedXML = signedXML.replaceAll("\\p{Space}", "");
            signedXML = signedXML.replaceAll("<serverSignature>.*</serverSignature>", "");

            if (!Encryption.verifySignature(signedXML.getBytes("UTF-8"), Base64.decode(serverSignature), storageHandler.getMainServerPublicKey())) {
                throw new InvalidServerLicenseSignature();
            }

        } catch (InvalidServerLicenseSignature e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new FailedToOpenDataFile();
        }

        TagValue[] tagvals;
        if (tagValues.size() == 0) {
            tagvals = new TagValue[0];
        } else {
            tagvals = (TagValue[])
                    tagValues.toArray(new TagValue[tagValues.size()]);
        }
        // The configuration is built from the file's hardware binding and tags, with the marker
        // tag added above.
        Config cfg = new Config(HardwareBind.parse(hardwareBind), 0, 0, true, tagvals);
        // With no tag, the hardware is checked, and so is the token for file versions 2.0 and up.
        // "HWID" checks hardware only. "TOKEN" skips hardware but, from 2.0, requires the token.
        // For example, "TOKEN" with a 2.0 file that has no token element throws here. Any other
        // value disables both checks.
        String v = cfg.getTagValue("Lime_fileActivationSignatureCheck");
        boolean checkHardware = v == null || v.equals("HWID");
        boolean sliToken = "TOKEN".equals(v);
        boolean checkToken = version.compareTo(new FileVersion (2, 0)) >= 0 && (v == null || sliToken);
        if (checkToken && (!checkLockToken(lockToken) || (lockToken == null && sliToken))) {
            throw new InvalidHardwareSignature();
        }

        if (checkHardware) {
            // Envelope files carry the hex form of the signature, and plain XML files carry the
            // form returned by getHardwareSignature.
            if (usingEnvelope) {
                if (!hardwareData.equals(getHardwareSignatureHex())) {
                    throw new InvalidHardwareSignature();
                }
            } else {
                if (!hardwareData.equals(getHardwareSignature())) {
                    throw new InvalidHardwareSignature();
                }
            }
        }
        // Reached only after all parsing and checks succeed, so the previous state survives any
        // failure above.
        this.config = cfg;
        this.lastKnownTime = new Date();
        this.serial = serial;
        // May be null when the file has no readable expiry date.
        this.expiryTime = expiryDate;
        this.type = LicenseType.SINGLE;
        InstalledComponent[] comps = new SingleInstalledComponent[installations.size()];
        for (int i = 0; i < installations.size(); i++) {
        	// Rebuilds the components from the aligned lists, passing each installation's own
        	// expiry and usage limits.
        	comps[i] = new SingleInstalledComponent(this, (String) installations.get(i), (String) components.get(i), (Date) componentExpiries.get(i), false, (Integer) usages.get(i), (Integer) usageForces.get(i));
        }
        this.installedComponents = comps;
        this.hardware = new SystemInfo();
        // The stored lock token is the caller's protectionToken. The token read from the file is
        // used only for the check above.
        this.lockToken = protectionToken;
    }

    /**
     * Serializes the node with a default identity transformer. Failures in creating or running it
     * are raised as java.lang.InternalError.
     */
    public static String getXMLString(Node node) throws AxisFault {

        //create output stream
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            transformer = tFactory.newTransformer();
        } catch (TransformerConfigurationException e3) {
            throw new InternalError();
        }
        StringWriter sw = new StringWriter();

        //write xml out to stream
        DOMSource source = new DOMSource(node);
        StreamResult result = new StreamResult(sw);

        try {
            transformer.transform(source, result);
        } catch (TransformerException e4) {
            throw new InternalError();
        }
        String toReturn = sw.toString();
        return toReturn;
    }

    /**
     * Creates an AWAITING license for the file-activation components and writes the request
     * document to output. A null formatVersion means "2.0". For any value other than "2.0" or
     * "1.3", the license is still returned but nothing is written.
     */
    public static License createAwaiting(StorageHandler sh, Product product, String serial, OutputStream output, Long lockToken, String formatVersion, 
                                         License currentLicense, Map clientProperties) throws FileActivationNotAllowed, FailedToSaveDataFile {
        // A product with no file-activation components cannot produce a request.
        String[] cmps = product.getFileActivationComponentIDs();
        if (cmps.length == 0) {
            throw new FileActivationNotAllowed();
        }

        License license = new License();

        // The waiting license lasts the product's file-activation days, moved to the end of the
        // last UTC day.
        Date licenseExpiry = DateUtil.addDays(new Date(), product.getFileActivationDays());
        licenseExpiry = DateUtil.toEndOfDayUtc(licenseExpiry);

        FileActivationComponent[] comps = new FileActivationComponent[cmps.length];
        for (int i = 0; i < cmps.length; i++) {
        	comps[i] = new FileActivationComponent(license, "0", cmps[i], null, false);
        }

        // init must run before the XML is built, because the hwid element reads the hardware it
        // measures and the token element reads the lock token it stores.
        license.init(sh, serial, licenseExpiry, comps, Config.getFileActivationConfig(), LicenseType.AWAITING, lockToken, false);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw new InternalLimeError(e);
            }

            Document document = builder.newDocument();

            String version = formatVersion == null ? "2.0" : formatVersion;
            if ("2.0".equals(version)) {

                //create root-node
                Element root = document.createElement("activationData"); //root-element
                root.setAttribute("version", "2.0");
                document.appendChild(root);

                //1. generate keyparam - random 8 bytes
                SecureRandom random = new SecureRandom();
                byte[] key_bytes = new byte[8];
                random.nextBytes(key_bytes);

                //2. encrypt keyparam with the main server public key --> lime1
                addTextNode(document, root, "lime1", Encryption.base64encode(Encryption.encryptRSA(key_bytes, sh.getMainServerPublicKey())));

                //3. build activation-request xml, encrypted later into lime3
                Document inner_doc = builder.newDocument();

                //create activation-element
                Element inner_root = inner_doc.createElement("lime_license_activation"); //root-element
                inner_doc.appendChild(inner_root);

                Element activation_root = inner_doc.createElement("activate");
                inner_root.appendChild(activation_root);

                // The inner request carries the serial, the product identifier, the install-time
                // system signature in hex, and the lock token in hex when present.
                addTextNode(inner_doc, activation_root, "serial", serial);
                addTextNode(inner_doc, activation_root, "prodid", product.productIdentifier);
                addTextNode(inner_doc, activation_root, "hwid", Long.toHexString(license.hardware.installSystemSignature));
                if (license.lockToken != null) {
                    addTextNode(inner_doc, activation_root, "token", Long.toHexString(license.lockToken));
                }

                // client properties
                if (clientProperties != null) {
                    Element client_props_root = inner_doc.createElement("client_properties");
                    activation_root.appendChild(client_props_root);

                    for (Iterator it = clientProperties.entrySet().iterator(); it.hasNext();) {
                        Map.Entry entry = (Map.Entry) it.next();

                        Element client_prop_element = inner_doc.createElement("client_property");
                        client_props_root.appendChild(client_prop_element);

                        String key = (String) entry.getKey();
                        addTextNode(inner_doc, client_prop_element, "key", key);

                        // append value
                        addTextNode(inner_doc, client_prop_element, "value", entry.getValue().toString());
                    }
                }

                // When a current license is passed, its installation ids are listed under a
                // deactivate element, so one request both activates and deactivates.
                if (currentLicense != null) {

                    //the current license is deactivated together with the activation
                    Element deactivation_root = inner_doc.createElement("deactivate");
                    inner_root.appendChild(deactivation_root);

                    for (int i = 0; i < currentLicense.installedComponents.length; i++) {
                        addTextNode(inner_doc, deactivation_root, "installationid", currentLicense.installedComponents[i].installationIdentifier);
                    }
                }

                // create the full XML-output in sw var
                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer;
                try {
                    transformer = tFactory.newTransformer();
                } catch (TransformerConfigurationException e) {
                    throw new InternalLimeError(e);
                }
                // The inner document is serialized first, because its text is what gets encrypted
                // into lime3.
                StringWriter sw = new StringWriter();
                DOMSource source = new DOMSource(inner_doc);
                StreamResult result = new StreamResult(sw);
                try {
                    transformer.transform(source, result);
                } catch (TransformerException e) {
                    throw new InternalLimeError(e);
                }

                String salt = "limelime";
                // The salt is RSA-encrypted into lime2 and also used as the AES salt for lime3.
                addTextNode(document, root, "lime2", Encryption.base64encode(Encryption.encryptRSA(salt.getBytes(), sh.getMainServerPublicKey())));
                LimeLogger.TRACE("lime3 before encryption: " + sw.toString().length() + " characters");
                // lime3 is the Base64 of the AES-encrypted inner XML, keyed by the random bytes
                // from step 1 and the salt.
                addTextNode(document, root, "lime3", Encryption.base64encode(Encryption.BCencryptAES(sw.toString().getBytes(), new String(key_bytes, "UTF-8").toCharArray(), salt)));

                // create the RSA, AES and modified XML-output in sw var
                try {
                    // A second pass serializes the outer document, which now holds lime1, lime2
                    // and lime3, and writes it as UTF-8.
                    transformer = tFactory.newTransformer();
                } catch (TransformerConfigurationException e) {
                    throw new InternalLimeError(e);
                }
                sw = new StringWriter();
                source = new DOMSource(document);
                result = new StreamResult(sw);
                try {
                    transformer.transform(source, result);
                } catch (TransformerException e) {
                    throw new InternalLimeError(e);
                }

                String str = sw.toString();
                byte[] bytes = str.getBytes("utf-8");
                output.write(bytes);
            } else if ("1.3".equals(version)) {
            //create root-node
                Element root = document.createElement("activationData"); //root-element
                root.setAttribute("version", "1.3");
                document.appendChild(root);

                addTextNode(document, root, "serial", serial);
                addTextNode(document, root, "hardwareData", Long.toString(license.hardware.installSystemSignature));
                addTextNode(document, root, "productID", product.productIdentifier);

                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer;
                try {
                    transformer = tFactory.newTransformer();
                } catch (TransformerConfigurationException e) {
                    throw new InternalLimeError(e);
                }
                StringWriter sw = new StringWriter();
                DOMSource source = new DOMSource(document);
                StreamResult result = new StreamResult(sw);
                try {
                    transformer.transform(source, result);
                } catch (TransformerException e) {
                    throw new InternalLimeError(e);
                }

                String str = sw.toString();
                byte[] bytes = str.getBytes("utf-8");
                output.write(bytes);
            }
        } catch (Exception e) {
            System.out.println("Fauled to save data file: " + e);
            e.printStackTrace();
            throw new FailedToSaveDataFile("Failed to save data file: " + e.toString());
        }

        return license;
    }

    /**
     * Appends a child element named tag under licElem, holding a single text node with str.
     */
    private static void addTextNode(Document document, Element licElem, String tag, String str) {
        Element foo = document.createElement(tag);
        licElem.appendChild(foo);
        foo.appendChild(document.createTextNode(str));
    }
    
    /**
     * Only the serial's UTF-8 bytes are signed. The Base64 signature is checked with the
     * main-server public key, a mismatch throws InvalidLicenseServer, and an encoding failure
     * becomes InternalLimeError.
     */
    private static void verifyMainServerLicense(StorageHandler sh, com.lorroro.soap.call.main.License limesLic) throws InternalLimeError, InvalidPublicKeySent, InvalidLicenseServer {
        try {
            byte[] serialBytes = limesLic.getSerial().getBytes("UTF-8");
            String key = sh.getMainServerPublicKey();
            byte[] signature = Base64.decode(limesLic.getSignature());
            if (!Encryption.verifySignature(serialBytes, signature, key)) {
                throw new InvalidLicenseServer();
            }
        } catch (UnsupportedEncodingException uee) {
            throw new InternalLimeError(uee);
        }        
    }

    /**
     * Only the prefix is tested. Any text with something before the declaration, such as
     * whitespace, counts as not XML.
     */
    private boolean isValidXml(String text) {
        return text.startsWith("<?xml");
    }

}
