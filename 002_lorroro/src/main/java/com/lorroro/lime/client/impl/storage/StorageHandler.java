/*
 * Stores a licensing client's state as XML text in string-backed storages and reads it back.
 * Construction opens only the default-values storage. readInfo or readInfoButDontReadLicense must
 * next verify and parse that signed data, which builds the product, main-server settings and
 * local-server settings. Only then can setStorages open the main, file-activation and trial-expire
 * storages keyed by the product identifier. writeInfo builds a fresh DOM through the shared cursor
 * fields, and readLicenseFile parses the same text into a License.
 */
package com.lorroro.lime.client.impl.storage;

import com.lorroro.lime.client.Component;
import com.lorroro.lime.client.LicenseType;
import com.lorroro.lime.client.TagValue;
import com.lorroro.lime.client.exception.FailedToInitializeEncryption;
import com.lorroro.lime.client.exception.FailedToOpenDataFile;
import com.lorroro.lime.client.exception.FailedToOpenDefaultFile;
import com.lorroro.lime.client.exception.FailedToOpenLicense;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.XMLConfigurationException;
import com.lorroro.lime.client.impl.Config;
import com.lorroro.lime.client.impl.HardwareBind;
import com.lorroro.lime.client.impl.ReadException;
import com.lorroro.lime.client.impl.StorageException;
import com.lorroro.lime.client.impl.common.LocalServerClientSettings;
import com.lorroro.lime.client.impl.common.MainServerClientSettings;
import com.lorroro.lime.client.impl.common.Product;
import com.lorroro.lime.client.impl.hardware.FileLocations;
import com.lorroro.lime.client.impl.license.CheckoutInstalledComponent;
import com.lorroro.lime.client.impl.license.FileActivationComponent;
import com.lorroro.lime.client.impl.license.FloatingInstalledComponent;
import com.lorroro.lime.client.impl.license.InstalledComponent;
import com.lorroro.lime.client.impl.license.License;
import com.lorroro.lime.client.impl.license.SingleInstalledComponent;
import com.lorroro.lime.client.impl.license.TrialInstalledComponent;
import com.lorroro.lime.client.impl.license.TrialNoInternetInstalledComponent;
import com.lorroro.lime.client.impl.utils.DateUtil;
import com.lorroro.lime.client.impl.utils.Encryption;
import com.lorroro.lime.client.impl.utils.LimeLogger;
import com.lorroro.lime.client.impl.utils.LocalServerUtil;
import com.lorroro.soap.call.local.Installation;
import com.lorroro.soap.call.local.LocalCommunicationPortSoapBindingStub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StorageHandler {
	/**
	 * Opened by setStorages as slot 2 for the product; stays null until readInfo or
	 * readInfoButDontReadLicense has run, which is why cleanup checks for null.
	 */
	private StringStorage fileActivationStorage;
	/**
	 * Slot 3 from setStorages; setTrialExpire and getTrialExpire depend on setStorages having run
	 * first.
	 */
	private StringStorage trialExpireStorage;
	/**
	 * Slot 1 from setStorages; receives the XML text built by writeInfo and is read back by
	 * readLicenseFile.
	 */
	private StringStorage mainStorage;
	/**
	 * Opened in the constructor and reopened in setStorages; holds the signed default values that
	 * loadFromStorage verifies and parses.
	 */
	private StringStorage defaultValueStorage;
	
	/**
	 * Write cursor: the element that addItem and beginItem append children to while writeInfo
	 * runs.
	 */
	private Element currentNode;
	/**
	 * Ancestors of currentNode pushed by beginItem so endItem can return to them; created lazily
	 * on the first nested beginItem.
	 */
	private Stack previousNodes;
	/**
	 * The DOM that writeInfo builds; beginItem and addItem create their elements from it, so they
	 * need writeInfo to have set it.
	 */
	private Document document;
	/**
	 * Key for verifying the default-values signature; must be set before readInfo,
	 * readInfoButDontReadLicense or cleanup, otherwise loadFromStorage throws
	 * InvalidPublicKeySent.
	 */
	private String mainServerPublicKey;
	/**
	 * Passed to every getStorage call in setStorages; the setter logs null as file storage and
	 * non-null as DB storage.
	 */
	private String dataSourceName;
	private FileLocations fileLocations;
	
	private Product product;
	private MainServerClientSettings mainServerClientSettings;
	private LocalServerClientSettings localServerClientSettings;
	/**
	 * Starts as the JVM user.name property; readLicenseFile replaces it with the stored name, and
	 * cleanup resets it to the property.
	 */
	private String userName = System.getProperty("user.name"); 
	
	/**
	 * Only the default-values storage is opened here; the product-specific storages wait for
	 * setStorages.
	 */
	public StorageHandler(String basePath, String fileName) throws FailedToOpenDefaultFile {
		fileLocations = new FileLocations(basePath, fileName);
		defaultValueStorage = fileLocations.getDefaultValuesStorage();
	}

	/**
	 * Same as the path-based constructor, but FileLocations takes the default data from a stream.
	 */
	public StorageHandler(String basePath, InputStream in) throws FailedToOpenDefaultFile {
		fileLocations = new FileLocations(basePath, in);
		defaultValueStorage = fileLocations.getDefaultValuesStorage();
	}
	
	public void setMainServerPublicKey(String key) {
		mainServerPublicKey = key;
	}
	
	public String getMainServerPublicKey() {
		return mainServerPublicKey;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
		LimeLogger.debug("Using " + ((dataSourceName != null)? "DB" : "file") + " storage");
	}
	
	public String getBasePath() {
		return fileLocations.getBasePath();
	}

	/**
	 * Formats the date with DateUtil so that getTrialExpire can parse it back with the same
	 * utility.
	 */
	public void setTrialExpire(Date expire) {
		trialExpireStorage.write(DateUtil.format(expire));
	}
	
	/**
	 * A null read means nothing was stored and becomes ReadException; text that DateUtil cannot
	 * parse raises ParseException instead.
	 */
	public Date getTrialExpire() throws ReadException, ParseException {
		String dateStr = this.trialExpireStorage.read();
		if(dateStr == null)
			throw new ReadException();
		return DateUtil.parse(dateStr);
	}
	
	/**
	 * Opens a nested element. When a cursor exists, the new element is attached under it and the
	 * old cursor is pushed. Example: writeInfo sets the cursor to limedata, so beginItem("user")
	 * appends user under limedata and pushes limedata. With no cursor, the element stays
	 * unattached and simply becomes the cursor.
	 */
	public void beginItem(String name) {
		Element newNode = document.createElement(name);
		if (currentNode != null) {
			currentNode.appendChild(newNode);
			if (previousNodes == null)
				previousNodes = new Stack();
			previousNodes.push(currentNode);
		}
		currentNode = newNode;
	}
	
	/**
	 * Returns the cursor to the parent saved by beginItem. If no stack was ever created, the
	 * cursor becomes null. Each call must pair with an earlier pushing beginItem, because
	 * Stack.pop on an empty stack throws EmptyStackException.
	 */
	public void endItem() {
		if (previousNodes == null)
			currentNode = null;
		else
			currentNode = (Element)previousNodes.pop();
	}
	
	/**
	 * Appends a leaf element holding the text under the cursor. Null data is stored as an empty
	 * text node. A null cursor raises StorageException.
	 */
	public void addItem(String tag, String data) throws StorageException {	
		if(data == null)
			data = "";

		if(currentNode == null)
			throw new StorageException();

		Element foo = document.createElement(tag);
		foo.appendChild(document.createTextNode(data));
		currentNode.appendChild(foo);
	}
	
	/**
	 * Serializes the client state in a fixed order: the limedata root, then user/name, then
	 * whatever the local-server settings and the license append through this handler's cursor
	 * methods. localServerClientSettings is only set by loadFromStorage or readLicenseFile, so one
	 * of those must have run first.
	 */
	public void writeInfo(License license) throws XMLConfigurationException, InternalLimeError, StorageException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new XMLConfigurationException(e);
		}
		Document document = builder.newDocument();  // Create from whole cloth
		Element root = document.createElement( "limedata" );
		document.appendChild( root );
		// Resetting the cursor and dropping the old stack keeps ancestors from an earlier write
		// out of this document.
		this.currentNode = root;
		this.previousNodes = null;
		this.document = document;
		
		beginItem("user");
		addItem("name", getUserName());
		endItem();
		
		// The settings receive this handler and write their elements through beginItem/addItem at
		// the root level.
		localServerClientSettings.save(this);
		
		// save takes no argument; readLicense hands this handler to the license through lic.set.
		if (license != null)
			license.save();
		
		// A failure to configure the serializer maps to XMLConfigurationException, while a failure
		// during the transform maps to InternalLimeError.
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// UTF-8 here matches the UTF-8 bytes that readLicenseFile builds before parsing.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		} catch (TransformerConfigurationException e) {
			throw new XMLConfigurationException(e);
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
		LimeLogger.debug(str);
		// The whole serialized document goes to the main storage in one write, which is the text
		// readLicenseFile later reads.
		this.mainStorage.write(str);
	}
	
	/**
	 * The order is required: loadFromStorage creates the product, setStorages needs its
	 * productIdentifier, and readLicenseFile needs the main storage that setStorages opens.
	 */
	public License readInfo(Map clientProperties, boolean force) throws StorageException, TransformerException, FailedToOpenLicense, ParserConfigurationException, ParseException, RemoteException, ServerCommunicationException, InvalidPublicKeySent, FailedToOpenDefaultFile, FailedToOpenDataFile, FailedToInitializeEncryption {		
		this.loadFromStorage(defaultValueStorage, mainServerPublicKey);
		this.setStorages();
		return readLicenseFile(clientProperties, force);
	}
	
	/**
	 * Performs the first two steps of readInfo, so the storages and settings are ready while the
	 * main storage stays unparsed.
	 */
	public void readInfoButDontReadLicense() throws InvalidPublicKeySent, FailedToOpenDefaultFile, FailedToOpenDataFile, FailedToInitializeEncryption {
		this.loadFromStorage(defaultValueStorage, mainServerPublicKey);
		this.setStorages();
	}
	
	/**
	 * The license flag clears both the file-activation and main storages, and the trial flag
	 * clears only the trial storage; unopened storages are skipped. Reloading the defaults
	 * rebuilds the product and resets the local-server settings, but the storages are not
	 * reopened.
	 */
	public void cleanup(boolean clearLicenseData, boolean clearTrialData) throws InvalidPublicKeySent, FailedToOpenDefaultFile {
		if(clearLicenseData && null != this.fileActivationStorage)
			this.fileActivationStorage.clear();
		if(clearTrialData && null != this.trialExpireStorage)
			this.trialExpireStorage.clear();
		if(clearLicenseData && null != this.mainStorage)
			this.mainStorage.clear();
		this.userName = System.getProperty("user.name");
		this.loadFromStorage(defaultValueStorage, mainServerPublicKey);
	}
	
	/**
	 * Slots 1, 2 and 3 select the main, file-activation and trial-expire storages for the current
	 * product identifier. product must therefore already be loaded.
	 */
	private void setStorages() throws FailedToOpenDefaultFile, FailedToOpenDataFile, FailedToInitializeEncryption {
		this.defaultValueStorage = fileLocations.getDefaultValuesStorage();
		this.mainStorage = fileLocations.getStorage(product.productIdentifier, dataSourceName, 1);
		this.fileActivationStorage = fileLocations.getStorage(product.productIdentifier, dataSourceName, 2);
		this.trialExpireStorage = fileLocations.getStorage(product.productIdentifier, dataSourceName, 3);
	}
	
	/**
	 * Returns null when there is no license element, so a missing license is not an error. Once
	 * the element exists, each required child that is absent or empty throws FailedToOpenLicense.
	 */
	private License readLicense(Map clientProperties, boolean force, Element root) throws TransformerException, FailedToOpenLicense, ParseException, RemoteException, ServerCommunicationException {		
		Node node = XPathAPI.selectSingleNode(root, "/limedata/license");
		if (node != null) {
			
			//
			// Read license
			//
			ArrayList ic = new ArrayList();
			Node licNode = XPathAPI.selectSingleNode(node, "serial");
			if(licNode == null || licNode.getFirstChild() == null)
				throw new FailedToOpenLicense();
			String serial = licNode.getFirstChild().getNodeValue();

			licNode = XPathAPI.selectSingleNode(node, "type");
			if(licNode == null || licNode.getFirstChild() == null)
				throw new FailedToOpenLicense();
			String type = licNode.getFirstChild().getNodeValue();

			// locktoken is optional. Text that Long.valueOf rejects, for example "abc", leaves
			// lockToken null without an error.
			licNode = XPathAPI.selectSingleNode(node, "locktoken");
			Long lockToken = null;
			if(licNode != null && licNode.getFirstChild() != null) {
				try {
					lockToken = Long.valueOf(licNode.getFirstChild().getNodeValue());
				} catch (Exception ignore) {				
				}
			}
			
			// The license-level expiry is optional and parse errors are ignored. For floating
			// licenses it is recomputed further down.
			Date licenseExpiry = null;
			licNode = XPathAPI.selectSingleNode(node, "expirytime");
			if(licNode != null) {
				String expiry = licNode.getFirstChild().getNodeValue();
				try  {
					licenseExpiry = DateUtil.parse(expiry);
				} catch (Exception exc) {
				}
			}

			licNode = XPathAPI.selectSingleNode(node, "lastknowntime");
			if(licNode == null || licNode.getFirstChild() == null)
				throw new FailedToOpenLicense();
			// lastknowntime is required. A value that DateUtil cannot parse raises ParseException
			// out of this method.
			Date lastKnownTime = DateUtil.parse(licNode.getFirstChild().getNodeValue());
			
			// Selects the child elements named by any of the six license types as one XPath union.
			// The first pass only counts them so that zero can fail early.
			NodeIterator nodes = XPathAPI.selectNodeIterator(node, LicenseType.AWAITING + " | " + LicenseType.CHECKOUT + " | " + LicenseType.FLOATING + " | " + LicenseType.SINGLE + " | " + LicenseType.TRIAL_NO_INTERNET + " | " + LicenseType.TRIAL);
			int numNodes = 0; 
			while((nodes.nextNode()) != null)
				numNodes++;
			if(numNodes == 0)
				throw new FailedToOpenLicense();
			
			// The iterator is selected again because the counting pass exhausted the first one.
			nodes = XPathAPI.selectNodeIterator(node, LicenseType.AWAITING + " | " + LicenseType.CHECKOUT + " | " +LicenseType.FLOATING + " | " + LicenseType.SINGLE + " | " + LicenseType.TRIAL_NO_INTERNET + " | " + LicenseType.TRIAL);
			Node license;
			// The License is created before the components so that each component can be
			// constructed with a reference to it.
			License lic = new License();
			while((license = nodes.nextNode()) != null) {
				// The element's own name, used below only to decide whether an empty installation
				// identifier is allowed.
				String licType = license.getNodeName();
				
				licNode = XPathAPI.selectSingleNode(license, "expirytime");
				Date expiryTime = null;
				if(licNode != null) {
					expiryTime = DateUtil.parse(licNode.getFirstChild().getNodeValue());
				}

				licNode = XPathAPI.selectSingleNode(license, "componentidentifier");
				if(licNode == null || licNode.getFirstChild() == null)
					throw new FailedToOpenLicense();
				String compID = licNode.getFirstChild().getNodeValue();
				
				licNode = XPathAPI.selectSingleNode(license, "maxusages");
				Integer maxusages = null;
				if(licNode != null) {
					maxusages = Integer.valueOf(licNode.getFirstChild().getNodeValue());
				}
				
				licNode = XPathAPI.selectSingleNode(license, "maxusagesforce");
				Integer maxusagesforce = null;
				if(licNode != null) {
					maxusagesforce = Integer.valueOf(licNode.getFirstChild().getNodeValue());
				}
				
				licNode = XPathAPI.selectSingleNode(license, "serverlocked");
				if(licNode == null || licNode.getFirstChild() == null)
					throw new FailedToOpenLicense();
				boolean slocked = Boolean.valueOf(licNode.getFirstChild().getNodeValue()).booleanValue();

				// The installationidentifier element must exist. It may be empty only under a
				// floating element, and those identifiers are filled in from the local server
				// further down.
				licNode = XPathAPI.selectSingleNode(license, "installationidentifier");
				if(licNode == null)
					throw new FailedToOpenLicense();
				
				String instID = "";
				if(licNode.getFirstChild() == null) {
					if(licType.equals(LicenseType.FLOATING) == false)
						throw new FailedToOpenLicense();
				} else {
					instID = licNode.getFirstChild().getNodeValue();
				}
				

				
				// The class is chosen by the license-level type, not by the element name. A type
				// matching none of the six leaves comp null, and null is then added to the list.
				InstalledComponent comp = null;
				if(type.equals(LicenseType.AWAITING)) {
					comp = new FileActivationComponent(lic, instID, compID, expiryTime, slocked);
				} else if(type.equals(LicenseType.CHECKOUT)) {
					comp = new CheckoutInstalledComponent(lic, instID, compID, expiryTime, slocked);
				} else if(type.equals(LicenseType.SINGLE)) {
					// Only single-install components receive the maxusages and maxusagesforce
					// values read above.
					comp = new SingleInstalledComponent(lic, instID, compID, expiryTime, slocked, maxusages, maxusagesforce);
				} else if(type.equals(LicenseType.TRIAL)) {
					comp = new TrialInstalledComponent(lic, instID, compID, expiryTime, slocked);
				} else if(type.equals(LicenseType.TRIAL_NO_INTERNET)) {
					comp = new TrialNoInternetInstalledComponent(lic, instID, compID, expiryTime, slocked);
				} else if(type.equals(LicenseType.FLOATING)) {
					comp = new FloatingInstalledComponent(lic,instID, compID, expiryTime, slocked);
				}
				ic.add(comp);
			}

			
			//
			// Read config
			//
			licNode = XPathAPI.selectSingleNode(node, "config");
			if(licNode == null)
				throw new FailedToOpenLicense();
			
			Node confNode = XPathAPI.selectSingleNode(licNode, "hardwarebind");
			String hardwareBind = confNode.getFirstChild().getNodeValue();

			confNode = XPathAPI.selectSingleNode(licNode, "numpingfailed");
			if(confNode == null)
				throw new FailedToOpenLicense();
			int numPingFailed = Integer.parseInt(confNode.getFirstChild().getNodeValue());

			confNode = XPathAPI.selectSingleNode(licNode, "pingfreq");
			if(confNode == null)
				throw new FailedToOpenLicense();
			int pingFreq = Integer.parseInt(confNode.getFirstChild().getNodeValue());

			confNode = XPathAPI.selectSingleNode(licNode, "showforcewarning");
			if(confNode == null)
				throw new FailedToOpenLicense();
			boolean showForceWarning = Boolean.valueOf(confNode.getFirstChild().getNodeValue()).booleanValue();
	
			// The tagvalue children are counted first to size the array, then selected again to
			// fill it.
			NodeIterator tagValueNodes = XPathAPI.selectNodeIterator(licNode, "tagvalue");
			int numTagValues = 0; 
			Node tagValue;
			while((tagValue = tagValueNodes.nextNode()) != null)
				numTagValues++;
			
			boolean offlineMode = false;
			TagValue[] tagValues = new TagValue[numTagValues];
			tagValueNodes = XPathAPI.selectNodeIterator(licNode, "tagvalue");
			int j = 0;
			while((tagValue = tagValueNodes.nextNode()) != null) {
				Node tagNode = XPathAPI.selectSingleNode(tagValue, "tag");
				if(tagNode == null)
					throw new FailedToOpenLicense();
				
				// The tag and value elements must exist, but an empty element yields an empty
				// string rather than an error.
				String tag = "";
				Node textNode = tagNode.getFirstChild();
				if (null != textNode) {
					tag = textNode.getNodeValue();
				}
				
				tagNode = XPathAPI.selectSingleNode(tagValue, "value");
				if (tagNode == null) {
					throw new FailedToOpenLicense();
				}
				
				String value = "";
				textNode = tagNode.getFirstChild();
				if (null != textNode) {
					value = textNode.getNodeValue();
				}
				
				tagValues[j] = new TagValue(tag, value);
				// Boolean.parseBoolean turns on offlineMode only for the text "true" in any case;
				// every other value leaves it false.
				if("_Lime_offlineMode".equals(tag)) {
					offlineMode = Boolean.parseBoolean(value);
				}
				
				j++;
			}
			// Built from the stored values; the floating branch replaces it with the local
			// server's configuration.
			Config config = new Config(HardwareBind.parse(hardwareBind), numPingFailed, pingFreq, showForceWarning, tagValues);

			
			// Read system info
			licNode = XPathAPI.selectSingleNode(node, "systeminfo");
			if(licNode == null)
				throw new FailedToOpenLicense();
			
			Node systemNode = XPathAPI.selectSingleNode(licNode, "system");
			if(systemNode == null)
				throw new FailedToOpenLicense();
			String system = systemNode.getFirstChild().getNodeValue();

			systemNode = XPathAPI.selectSingleNode(licNode, "cpu");
			if(systemNode == null)
				throw new FailedToOpenLicense();
			String cpu = systemNode.getFirstChild().getNodeValue();

			systemNode = XPathAPI.selectSingleNode(licNode, "nic");
			if(systemNode == null)
				throw new FailedToOpenLicense();
			String nic = systemNode.getFirstChild().getNodeValue();
			
			systemNode = XPathAPI.selectSingleNode(licNode, "mainboard");
			if(systemNode == null)
				throw new FailedToOpenLicense();
			String mainboard = systemNode.getFirstChild().getNodeValue();

			systemNode = XPathAPI.selectSingleNode(licNode, "os");
			if(systemNode == null)
				throw new FailedToOpenLicense();
			String os = systemNode.getFirstChild().getNodeValue();

			systemNode = XPathAPI.selectSingleNode(licNode, "hdd");
			if(systemNode == null)
				throw new FailedToOpenLicense();
			String hdd = systemNode.getFirstChild().getNodeValue();

			// Copied in document order, so index i lines up with componentIds[i] and with the
			// installations returned by the local server.
			InstalledComponent[] icomps = new InstalledComponent[ic.size()];
			for(int i = 0; i < icomps.length; i++)
				icomps[i] = (InstalledComponent)ic.get(i);			
			
			// Every read of a floating license contacts the local server to obtain fresh
			// installation identifiers for all components.
			if(type.equals(LicenseType.FLOATING)) {
				//
				// new InstallationID for each component check out
				//
				String[] componentIds = new String[ic.size()];
				for (int i = 0; i < componentIds.length; i++) {
					InstalledComponent instComp = (InstalledComponent)ic.get(i);
					componentIds[i] = instComp.componentIdentifier;
				}
				Installation[] instids = null;
				
				LocalCommunicationPortSoapBindingStub localCommunicationPort = getLscs().getInstance();
				// force chooses activateFloatingForce over activateFloating; both receive the
				// stored serial, the current user name and the client properties.
				if(force == false) {
					instids = LocalServerUtil.activateFloating(
							localCommunicationPort, serial, getUserName(), componentIds, clientProperties);
				} else {
					instids = LocalServerUtil.activateFloatingForce(
							localCommunicationPort, serial, getUserName(), componentIds, clientProperties);
				}
				
				// Identifiers are assigned by position, and the loop is bounded by the number of
				// installations the server returned.
				for(int i = 0; i < instids.length; i++) {
					icomps[i].installationIdentifier = instids[i].getInstallID();
				}

				//
				// Get config for floating from local server
				//
				com.lorroro.soap.call.local.Config serverConf = LocalServerUtil.getConfiguration(getLscs().getInstance(), serial);
				TagValue[] serverTagValues = new TagValue[0];
				if(serverConf.getTagValues() != null) {
					com.lorroro.soap.call.local.TagValue[] stags = serverConf.getTagValues();
					serverTagValues = new TagValue[serverConf.getTagValues().length];
					for(int i = 0; i < serverTagValues.length; i++) {
						serverTagValues[i] = new TagValue(stags[i].getTag(), stags[i].getValue());
					}
				}
				config = new Config(HardwareBind.parse(serverConf.getHardwareBind()), serverConf.getNumPingFailed(), serverConf.getPingFreq(), serverConf.isShowForceWarning(), serverTagValues);
				// The expiry becomes now plus numPingFailed times pingFreq minutes. Example: 3
				// allowed failures at a frequency of 10 give an expiry 30 minutes from now.
				licenseExpiry = DateUtil.addMinutes(new Date(), config.numPingFailed * config.pingFreq);
			}

			// The system-info fields are stored as decimal longs; Long.parseLong throws
			// NumberFormatException on any other text.
			lic.set(this, serial, licenseExpiry, icomps, Long.parseLong(system), Long.parseLong(cpu), Long.parseLong(hdd), Long.parseLong(nic), Long.parseLong(mainboard), Long.parseLong(os), lastKnownTime, config, type, lockToken, offlineMode);
			return lic;
		}
		return null;
	}
	
	/**
	 * Any exception from reading, or a null result, becomes StorageException. The text is encoded
	 * as UTF-8 to match writeInfo. The method then applies the stored user name and local-server
	 * overrides before handing the root to readLicense.
	 */
	public License readLicenseFile(Map clientProperties, boolean force) throws StorageException, FactoryConfigurationError, XMLConfigurationException, TransformerException, FailedToOpenLicense, ParseException, RemoteException, ServerCommunicationException {
		String str;
		try {
			str = this.mainStorage.read();
		} catch(Exception e) {
			throw new StorageException();
		}
		if(str == null)
			throw new StorageException();
		
		ByteArrayInputStream sr;
		try {
			sr = new ByteArrayInputStream(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) { 
			throw new StorageException();
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			// The stored license data must not pull in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new XMLConfigurationException(e);
		}
		
		Document document;
		try {
			// Parse and I/O errors print their stack trace and are reported as
			// FailedToOpenLicense.
			document = builder.parse(new InputSource(sr));
		} catch (SAXException e) {
			e.printStackTrace();
			throw new FailedToOpenLicense();
		} catch (IOException e) {
			e.printStackTrace();
			throw new FailedToOpenLicense();
		}
		
		Element root = document.getDocumentElement();
		
		//
		// Read username
		//
		Node node = XPathAPI.selectSingleNode(root, "/limedata/user/name");
		if(node != null && node.getFirstChild() != null) {
			this.setUserName(node.getFirstChild().getNodeValue());
		}

		// 
		// Read localserver
		//
		if(null == localServerClientSettings) {
			localServerClientSettings = new LocalServerClientSettings();
		}
		// Each stored local-server name, port or path overrides the value loaded from the
		// defaults; a field that is absent keeps its default.
		node = XPathAPI.selectSingleNode(root, "/limedata/localserver/name");
		if(node != null && node.getFirstChild() != null) {
			localServerClientSettings.name = node.getFirstChild().getNodeValue();
		}
		node = XPathAPI.selectSingleNode(root, "/limedata/localserver/port");
		if(node != null && node.getFirstChild() != null) {
			localServerClientSettings.port = Integer.parseInt(node.getFirstChild().getNodeValue());
		}
		node = XPathAPI.selectSingleNode(root, "/limedata/localserver/path");
		if(node != null && node.getFirstChild() != null) {
			localServerClientSettings.path = node.getFirstChild().getNodeValue();
		}
		
		// All XPaths in readLicense are absolute or relative to the license node, so root serves
		// only as the context.
		return this.readLicense(clientProperties, force, root);
	}
	
	public Product getProduct() {
		return product;
	}

	public MainServerClientSettings getMscs() {
		return mainServerClientSettings;
	}
	
	public LocalServerClientSettings getLscs() {
		return localServerClientSettings;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String name) {
		this.userName = name;
	}
	
	/**
	 * A null key is rejected with InvalidPublicKeySent before anything is read. All other
	 * failures, including the InternalLimeError thrown inside, are printed and collapse into
	 * FailedToOpenDefaultFile. Each call rebuilds the product and both server-settings objects
	 * from scratch.
	 */
	private void loadFromStorage(StringStorage defaultValueStorage, String publicKey) throws InvalidPublicKeySent, FailedToOpenDefaultFile {
		if(publicKey == null)
			throw new InvalidPublicKeySent();
		try {
			String encStr = defaultValueStorage.read();
			// The stored text passes through signature verification with the public key, and only
			// the verified result is parsed.
			String defStr = Encryption.readAndVerifySignature(encStr, publicKey);
			if(defStr == null || defStr == "")
				throw new FailedToOpenDefaultFile();

			ByteArrayInputStream sr = new ByteArrayInputStream(defStr.getBytes("UTF-8"));
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new InternalLimeError(e);
			}

			Document document;
			try {
				document = builder.parse(new InputSource(sr));
			} catch (SAXException e) {
				throw new InternalLimeError(e);
			} catch (IOException e) {
				throw new InternalLimeError(e);
			}
			
			// A new Product is created on each load, so values from an earlier load do not carry
			// over.
			this.product = new Product();
			Element root = document.getDocumentElement();
			Node node = XPathAPI.selectSingleNode(root, "/defaultValues/productID");
			if(node == null) {
				throw new FailedToOpenDefaultFile();
			}
			this.product.productIdentifier = node.getFirstChild().getNodeValue();

			node = XPathAPI.selectSingleNode(root, "/defaultValues/productName");
			if(node == null) {
				throw new FailedToOpenDefaultFile();
			}
			this.product.productName = node.getFirstChild().getNodeValue();
			
			node = XPathAPI.selectSingleNode(root, "/defaultValues/trialDays");
			if(node == null) {
				throw new FailedToOpenDefaultFile();
			}
			this.product.trialDays = Integer.parseInt(node.getFirstChild().getNodeValue());

			node = XPathAPI.selectSingleNode(root, "/defaultValues/fileActivationDays");
			if(node == null) {
				throw new FailedToOpenDefaultFile();
			}
			this.product.fileActivationDays = Integer.parseInt(node.getFirstChild().getNodeValue());
			
			// At least one component element is required; the count also sizes the components
			// array.
			NodeIterator nodes = XPathAPI.selectNodeIterator(root, "/defaultValues/component");
			int numNodes = 0; 
			while((nodes.nextNode()) != null)
				numNodes++;
			if(numNodes == 0)
				throw new FailedToOpenDefaultFile();

			nodes = XPathAPI.selectNodeIterator(root, "/defaultValues/component"); 
			Component[] components = new Component[numNodes]; 
			int index = 0;
			Node component;
			while((component = nodes.nextNode()) != null) {
				node = XPathAPI.selectSingleNode(component, "name");
				if(node == null) {
					throw new FailedToOpenDefaultFile();
				}
				String componentName = node.getFirstChild().getNodeValue();

				node = XPathAPI.selectSingleNode(component, "id");
				if(node == null) {
					throw new FailedToOpenDefaultFile();
				}
				String componentId = node.getFirstChild().getNodeValue();

				// The description is the only optional component field and defaults to an empty
				// string.
				node = XPathAPI.selectSingleNode(component, "description");
				String componentDescription;
				if(node != null && node.getFirstChild() != null)
					componentDescription = node.getFirstChild().getNodeValue();
				else
					componentDescription = "";
				
				node = XPathAPI.selectSingleNode(component, "optional");
				if(node == null) {
					throw new FailedToOpenDefaultFile();
				}
				boolean componentOptional = Boolean.valueOf(node.getFirstChild().getNodeValue()).booleanValue();

				node = XPathAPI.selectSingleNode(component, "allowTrial");
				if(node == null) {
					throw new FailedToOpenDefaultFile();
				}
				boolean allowTrial = Boolean.valueOf(node.getFirstChild().getNodeValue()).booleanValue();
				
				node = XPathAPI.selectSingleNode(component, "fileActivation");
				if(node == null) {
					throw new FailedToOpenDefaultFile();
				}
				boolean componentFileActivation = Boolean.valueOf(node.getFirstChild().getNodeValue()).booleanValue();
				
				components[index] = new Component(componentName, componentId, componentDescription, componentOptional, componentFileActivation, allowTrial);
				index++;
			}
			this.product.setComponents(components);
			
			// The main-server name, port and path elements are all required; the port is parsed
			// only when its text is non-null.
			this.mainServerClientSettings = new MainServerClientSettings();
			node = XPathAPI.selectSingleNode(root, "/defaultValues/mainServer/name");
			if(node == null) {
				throw new FailedToOpenDefaultFile();
			}
			this.mainServerClientSettings.name = node.getFirstChild().getNodeValue();

			node = XPathAPI.selectSingleNode(root, "/defaultValues/mainServer/port");
			if(node == null) {
				throw new FailedToOpenDefaultFile();
			}
			if(node.getFirstChild().getNodeValue() != null) {
				this.mainServerClientSettings.port = Integer.parseInt(node.getFirstChild().getNodeValue());
			}
			
			node = XPathAPI.selectSingleNode(root, "/defaultValues/mainServer/path");
			if(node == null) {
				throw new FailedToOpenDefaultFile();
			}
			this.mainServerClientSettings.path = node.getFirstChild().getNodeValue();
			
			// The local-server block is optional. Each value found is stored both as the current
			// value and as its default counterpart, and stored values from readLicenseFile later
			// change only the current value.
			this.localServerClientSettings = new LocalServerClientSettings();
			node = XPathAPI.selectSingleNode(root, "/defaultValues/localServer/name");
			if(node != null && node.getFirstChild() != null) {
				this.localServerClientSettings.name = node.getFirstChild().getNodeValue();
				this.localServerClientSettings.defaultName = node.getFirstChild().getNodeValue();
			}

			node = XPathAPI.selectSingleNode(root, "/defaultValues/localServer/port");
			if(node != null && node.getFirstChild() != null) {
				this.localServerClientSettings.port = Integer.parseInt(node.getFirstChild().getNodeValue());
				this.localServerClientSettings.defaultPort = Integer.parseInt(node.getFirstChild().getNodeValue());
			}

			node = XPathAPI.selectSingleNode(root, "/defaultValues/localServer/path");
			if(node != null && node.getFirstChild() != null) {
				this.localServerClientSettings.path = node.getFirstChild().getNodeValue();
				this.localServerClientSettings.defaultPath = node.getFirstChild().getNodeValue();
			}
		} catch(InvalidPublicKeySent e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new FailedToOpenDefaultFile();
		}
	}

}
