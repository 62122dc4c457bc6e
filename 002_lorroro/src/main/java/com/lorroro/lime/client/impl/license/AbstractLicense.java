/*
 * Holds the state shared by every license kind (serial, type string, expiry, last known clock
 * time, hardware info, config tags and an array of installed components) and routes per-component
 * queries and usage calls. Component lookups scan installedComponents by componentIdentifier and
 * throw NoLicense or InvalidComponentIdentifier when nothing matches. Usage and deactivation calls
 * branch on the type string: CHECKOUT and FLOATING go to the service from getLscs(), and SINGLE
 * goes to the one from getMscs(), unless the "_isolated" config tag is "true", in which case the
 * local IsolatedUsageCounter handles them. check() advances lastKnownTime before checking
 * components and the license-wide expiry.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.LicenseType;
import com.lorroro.lime.client.exception.DeactivationBlocked;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidComponentIdentifier;
import com.lorroro.lime.client.exception.InvalidInstallationIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.InvalidTimeSpan;
import com.lorroro.lime.client.exception.InvalidUsageIdentifier;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseLocked;
import com.lorroro.lime.client.exception.NeedsServerOK;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.TimeGoesBackwards;
import com.lorroro.lime.client.exception.TooManyFloatingFailed;
import com.lorroro.lime.client.exception.TooManyUsages;
import com.lorroro.lime.client.impl.Config;
import com.lorroro.lime.client.impl.StorageException;
import com.lorroro.lime.client.impl.SystemInfo;
import com.lorroro.lime.client.impl.storage.StorageHandler;
import com.lorroro.lime.client.impl.utils.DateUtil;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * @exclude
 */
public abstract class AbstractLicense {

	/**
	 * Config tag name that setOffline writes, so the offline flag is stored with the other config
	 * tags.
	 */
	public static final String LIME_INTERNAL_TAG_OFFLINE_MODE="_Lime_offlineMode";
	
	// Common attributes in all license types.
	protected String serial;
	/**
	 * Latest wall-clock time seen; updateLastKnownTime only moves it forward and throws
	 * TimeGoesBackwards when the clock reads earlier, and save fills it with the current time if
	 * it is still null.
	 */
	protected Date lastKnownTime;
	/**
	 * Lookups by component ID take the first element whose componentIdentifier matches, so with
	 * duplicate IDs later entries are never reached.
	 */
	protected InstalledComponent[] installedComponents;
	protected SystemInfo hardware;
	/**
	 * Compared with LicenseType constants by equals; a type matching none of the branches makes
	 * deactivate and the usage methods do nothing.
	 */
	protected String type;
	protected Config config;
	/**
	 * Null means no license-wide limit: getExpiryTime and getTimeLeft then throw NoLimit and
	 * hasExpired returns false; a successful ping replaces it.
	 */
	protected Date expiryTime;
	protected StorageHandler storageHandler;
	protected IsolatedUsageCounter isolatedUsageCounter;
	/**
	 * Matched by checkLockToken, where null is a valid value that matches only a null token.
	 */
	protected Long lockToken;
	/**
	 * Kept in step with the LIME_INTERNAL_TAG_OFFLINE_MODE tag by setOffline;
	 * FloatingInstalledComponent skips its server check while it is true.
	 */
	protected boolean offlineMode;

	// Simple get & set methods
	public Config getConfig() {
		return config;
	}
	public String getLicenseType() {
		return type;
	}

	public Date getExpiryTime() throws NoLimit {
		if (expiryTime==null) {
			throw new NoLimit();
		}
		return expiryTime;
	}

	/**
	 * A matching component without its own expiry throws NoLimit, and no match throws NoLicense;
	 * the license-wide expiry is not used as a fallback.
	 */
	public Date getExpiryTime(String componentID) throws NoLimit, NoLicense {
		for (int i=0; i<installedComponents.length; i++) {
			if (installedComponents[i].componentIdentifier.equals(componentID)) {
				if (installedComponents[i].expiryTime==null) {
					throw new NoLimit();
				}
				return installedComponents[i].expiryTime;
			}
		}
		throw new NoLicense();
	}

	/**
	 * Delegates to the matching component, which reports false when it has no expiry time.
	 */
	public boolean hasExpired(String componentID) throws NoLicense {
		for (int i=0; i<installedComponents.length; i++) {
			if (installedComponents[i].componentIdentifier.equals(componentID)) {
				return installedComponents[i].hasExpired();
			}
		}
		throw new NoLicense();
	}
	
	/* Saving and stopping */
	public void save() throws StorageException {
		// Writes one nested "license" item; each component opens and closes its own child item
		// inside it, then hardware and config add theirs, so endItem must come last. Optional
		// entries such as locktoken and expirytime are left out when null.
		storageHandler.beginItem("license");
		storageHandler.addItem("serial",serial);
		storageHandler.addItem("type",type);
		if (lockToken!=null) {
			storageHandler.addItem("locktoken",lockToken.toString());
		}
		if (expiryTime!=null) {
			storageHandler.addItem("expirytime",DateUtil.format(expiryTime));
		}
		// Filling a missing value with now ensures "lastknowntime" is always written, and it also
		// changes the in-memory state.
		if (lastKnownTime==null) {
			lastKnownTime = new Date();
		}
		storageHandler.addItem("lastknowntime",DateUtil.format(lastKnownTime));
		for (int i=0; i<installedComponents.length; i++) {
			InstalledComponent component = installedComponents[i];
			component.save();
		}
		hardware.save(storageHandler);
		config.save(storageHandler);
		storageHandler.endItem();
	}

	/**
	 * Only FLOATING licenses release their installations: the IDs are sent to uninstall and then
	 * cleared locally. Any exception is caught and ignored, so stop never throws, and if uninstall
	 * fails the identifiers are kept.
	 */
	public void stop() {
		try {
			if (type.equals(LicenseType.FLOATING)) {
				String[] iids = getInstallationIdents();
				storageHandler.getLscs().getInstance().uninstall(iids);
				for (int i=0; i<installedComponents.length; i++) {
					installedComponents[i].installationIdentifier = null;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a parallel array where cids[i] is comps[i].componentIdentifier; an empty input gives
	 * an empty array.
	 */
	public static String[] getComponentIdents(InstalledComponent[] comps) {
		String[] cids = new String[comps.length];
		for (int i = 0; i<cids.length; i++) {
			cids[i] = comps[i].componentIdentifier;
		}
		return cids;
	}

	/**
	 * Same order as installedComponents; entries can be null after stop has cleared them.
	 */
	private String[] getInstallationIdents() {
		String[] iids = new String[installedComponents.length];
		for (int i = 0; i<iids.length; i++) {
			iids[i] = installedComponents[i].installationIdentifier;
		}
		return iids;
	}

	public String[] getComponentIdents() {
		return getComponentIdents(installedComponents);
	}

	/**
	 * Milliseconds until expiry, negative once passed; e.g. expiry at 10:00:00 and now 09:59:30
	 * gives 30000.
	 */
	public long getTimeLeft() throws NoLimit {
		if (expiryTime==null) {
			throw new NoLimit();
		}
		return expiryTime.getTime()-new Date().getTime();
	}

	public long getTimeLeft(String componentID) throws NoLimit, NoLicense {
		for (int i=0; i<installedComponents.length; i++) {
			if (installedComponents[i].componentIdentifier.equals(componentID)) {
				return installedComponents[i].getTimeLeft();
			}
		}
		throw new NoLicense();
	}

	/**
	 * AWAITING and TRIAL send nothing; CHECKOUT and FLOATING uninstall through getLscs(); SINGLE
	 * runs deactivationBlockedCheck unless force is true and then uninstalls through getMscs().
	 * Local installation identifiers are not changed here.
	 */
	public void deactivate(boolean force) throws DeactivationBlocked,RemoteException,
	ServerCommunicationException,InternalLimeError {
		String[] iids = getInstallationIdents();
		if (type.equals(LicenseType.AWAITING) || type.equals(LicenseType.TRIAL)) {
			// Do nothing.
		} else if (type.equals(LicenseType.CHECKOUT) || type.equals(LicenseType.FLOATING)) {
			storageHandler.getLscs().getInstance().uninstall(iids);
		} else if (type.equals(LicenseType.SINGLE)) {
			if (!force) {
				deactivationBlockedCheck();
			}
			storageHandler.getMscs().getInstance().uninstall(iids);
		}
	}

	/**
	 * A tag counts only when its value is exactly "true", and null or any other value counts as
	 * false. Throws when "_deactivationBlocked" is set, or when both "_fileActivated" and
	 * "_deactivationBlockedAfterFileActivation" are set.
	 */
	public void deactivationBlockedCheck() throws DeactivationBlocked {
		String tagValue = getConfig().getTagValue("_deactivationBlocked");
		if(tagValue != null && tagValue.equals("true")){
			throw new DeactivationBlocked("Deactivation not allowed for this product.");
		}
		tagValue = getConfig().getTagValue("_deactivationBlockedAfterFileActivation");
		String  tagValueFileActivated = getConfig().getTagValue("_fileActivated");
		if(tagValueFileActivated != null && tagValueFileActivated.equals("true") && tagValue != null && tagValue.equals("true")){
			throw new DeactivationBlocked("Deactivation not allowed for this product when activated via file.");
		}
	}

	public void check() throws TimeGoesBackwards,NeedsServerOK,LicenseHasExpired,TooManyFloatingFailed,ServerCommunicationException,
	InternalLimeError,LicenseLocked,InvalidInstallationIdentifier {
		// The clock check runs first, so a clock set back fails before any component is contacted;
		// components are checked in array order, and the first exception skips the rest and the
		// license-wide expiry test.
		updateLastKnownTime();
		for (int i=0; i<installedComponents.length; i++) {
			installedComponents[i].check();
		}
		if (expiryTime!=null) {
			Date now = new Date();
			// Date.after is strict, so the license is still valid at exactly expiryTime.
			if (now.after(expiryTime)) {
				throw new LicenseHasExpired();
			}
		}
	}

	public boolean hasExpired() {
		if (expiryTime==null) {
			return false;
		} else {
			Date now = new Date();
			if (now.after(expiryTime)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public Date getLastKnownTime() {
		return lastKnownTime;
	}

	/**
	 * Stops at the first component whose ping fails and leaves expiryTime unchanged. On success
	 * the expiry moves to now plus numPingFailed times pingFreq minutes; e.g. 3 and 10 give an
	 * expiry 30 minutes ahead.
	 */
	public boolean ping() {
		for (int i=0; i<installedComponents.length; i++) {
			if (!installedComponents[i].ping()) {
				return false;
			}
		}
		expiryTime = DateUtil.addMinutes(new Date(), config.numPingFailed*config.pingFreq);
		return true;
	}

	public boolean checkHardware() {
		return hardware.check(config);
	}

	/**
	 * True when both are null or both hold the same long value.
	 */
	public boolean checkLockToken(Long token) {
		return (token != null && token.equals(lockToken)) || (token == null && lockToken==null);
	}

	public String getSerial() {
		return serial;
	}

	public String getHardwareSignature() { return Long.toString(hardware.systemSignature); }

	/**
	 * Long.toHexString treats the value as unsigned, so -1 becomes ffffffffffffffff.
	 */
	public String getHardwareSignatureHex() { return Long.toHexString(hardware.systemSignature); }

	/**
	 * Forwards to the first component with this ID; the component class decides what happens, e.g.
	 * FileActivationComponent always throws InvalidLicenseType.
	 */
	public String startUsage(String componentID, int expirySeconds, String functionName, boolean force) throws TooManyUsages,InvalidComponentIdentifier,RemoteException,InvalidLicenseType,ServerCommunicationException,InternalLimeError {
		for (int i=0; i<installedComponents.length; i++) {
			if (installedComponents[i].componentIdentifier.equals(componentID)) {
				return installedComponents[i].startUsage(expirySeconds, functionName, force);
			}
		}
		throw new InvalidComponentIdentifier();
	}

	public int getUsageLeft(String componentID) throws NoLimit,InvalidComponentIdentifier,RemoteException,InvalidLicenseType,ServerCommunicationException,InternalLimeError {
		for (int i=0; i<installedComponents.length; i++) {
			if (installedComponents[i].componentIdentifier.equals(componentID)) {
				return installedComponents[i].getUsageLeft();
			}
		}
		throw new InvalidComponentIdentifier();
	}

	/**
	 * Isolated SINGLE licenses refuse to stop a usage and point callers to returning it instead;
	 * types other than CHECKOUT, FLOATING and SINGLE are ignored.
	 */
	public void stopUsage(String usageID) throws RemoteException,ServerCommunicationException,InvalidLicenseType,InternalLimeError {
		if (type.equals(LicenseType.CHECKOUT) || type.equals(LicenseType.FLOATING)) {
			storageHandler.getLscs().getInstance().stopUsage(usageID);
		} else if (type.equals(LicenseType.SINGLE)) {
			String tagValue = getConfig().getTagValue("_isolated");
			if(tagValue != null && tagValue.equals("true")){
				throw new InvalidLicenseType("Isolated standard usages can not be stopped, only returned.");
			} else {
				storageHandler.getMscs().getInstance().stopUsage(usageID);
			}
		}
	}

	/**
	 * In isolated mode the renewal goes to the isolatedUsageCounter field directly, not through
	 * getIsolatedUsageCounter, so that counter must already exist.
	 */
	public void renewUsage(String usageID, int expirySeconds) throws RemoteException,ServerCommunicationException,InvalidTimeSpan,InvalidLicenseType,InvalidUsageIdentifier,InternalLimeError {
		if (type.equals(LicenseType.CHECKOUT) || type.equals(LicenseType.FLOATING)) {
			storageHandler.getLscs().getInstance().renewUsage(usageID, expirySeconds);
		} else if (type.equals(LicenseType.SINGLE)) {
			String tagValue = getConfig().getTagValue("_isolated");
			if (tagValue != null && tagValue.equals("true")){
				isolatedUsageCounter.renewUsage(usageID, expirySeconds);
			} else {
				storageHandler.getMscs().getInstance().renewUsage(usageID, expirySeconds);
			}
		}
	}

	/**
	 * In isolated mode a failed usage is just removed from the local counter, the same as
	 * returnUsage does.
	 */
	public void failUsage(String usageID) throws RemoteException,ServerCommunicationException,InvalidUsageIdentifier,InternalLimeError {
		if (type.equals(LicenseType.CHECKOUT) || type.equals(LicenseType.FLOATING)) {
			storageHandler.getLscs().getInstance().failUsage(usageID);
		} else if (type.equals(LicenseType.SINGLE)) {
			String tagValue = getConfig().getTagValue("_isolated");
			if (tagValue != null && tagValue.equals("true")){
				isolatedUsageCounter.removeUsage(usageID);
			} else {
				storageHandler.getMscs().getInstance().failUsage(usageID);
			}
		}
	}

	public void returnUsage(String usageID) throws RemoteException,InvalidUsageIdentifier,ServerCommunicationException,InternalLimeError {
		if (type.equals(LicenseType.CHECKOUT) || type.equals(LicenseType.FLOATING)) {
			storageHandler.getLscs().getInstance().returnUsage(usageID);
		} else if (type.equals(LicenseType.SINGLE)) {
			String tagValue = getConfig().getTagValue("_isolated");
			if (tagValue != null && tagValue.equals("true")){
				isolatedUsageCounter.removeUsage(usageID);
			} else {
				storageHandler.getMscs().getInstance().returnUsage(usageID);
			}
		}
	}

	/**
	 * Equal times leave the field alone; only a strictly later now advances it. lastKnownTime must
	 * be non-null here.
	 */
	public void updateLastKnownTime() throws TimeGoesBackwards {
		Date now = new Date();
		if (now.before(lastKnownTime)) {
			throw new TimeGoesBackwards();
		} else {
			if (now.after(lastKnownTime)) {
				lastKnownTime = now;
			}
		}
	}

	public StorageHandler getStorageHandler() {
		return storageHandler;
	}
	
	/**
	 * Creates the counter lazily on the first call and returns the same instance afterwards.
	 */
	public IsolatedUsageCounter getIsolatedUsageCounter(){
		if (isolatedUsageCounter == null){
			isolatedUsageCounter = new IsolatedUsageCounter();
		}
		return isolatedUsageCounter;
	}

	public InstalledComponent[] getComponents() {
		return installedComponents;
	}
	
	public boolean isOffline() {
		return offlineMode;
	}

	/**
	 * Mirrors the flag into config as "true" or "false", so config.save stores it with the other
	 * tags.
	 */
	public void setOffline(boolean mode) {
		this.offlineMode = mode;
		config.setTagValue(LIME_INTERNAL_TAG_OFFLINE_MODE, Boolean.toString(mode));
	}
	
}
