/*
 * Base for one licensed component inside a License: it holds installation and component IDs, an
 * optional expiry, a server lock flag and optional usage limits, and saves them as one storage
 * item. Subclasses supply check, startUsage and getUsageLeft, while ping defaults to success. Both
 * constructors go through init, and the shorter one passes null for both usage limits.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidInstallationIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseLocked;
import com.lorroro.lime.client.exception.NeedsServerOK;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.TooManyFloatingFailed;
import com.lorroro.lime.client.exception.TooManyUsages;
import com.lorroro.lime.client.impl.StorageException;
import com.lorroro.lime.client.impl.storage.StorageHandler;
import com.lorroro.lime.client.impl.utils.DateUtil;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * @exclude
 */
public abstract class InstalledComponent {

	/**
	 * Sent to the server by subclasses and AbstractLicense; AbstractLicense.stop sets it to null.
	 */
	public String installationIdentifier;
	public String componentIdentifier;
	protected Date expiryTime;
	/**
	 * Saved as "serverlocked"; FloatingInstalledComponent sets and clears it from server answers.
	 */
	public boolean serverLocked;
	/**
	 * Null leaves the "maxusages" entry out of storage; maxUsagesForce works the same way.
	 */
	public Integer maxUsages;
	public Integer maxUsagesForce;
	
	/**
	 * Owning license, which supplies the storage handler, config, serial and type.
	 */
	protected License license;
	
	protected InstalledComponent(License license,
			String installationIdentifier,
			String componentIdentifier,
			Date expiryTime,
			boolean serverLocked) {
		init(license, installationIdentifier, componentIdentifier, expiryTime, serverLocked,
				null, null);
	}
	
	protected InstalledComponent(License license,
			String installationIdentifier,
			String componentIdentifier,
			Date expiryTime,
			boolean serverLocked,
			Integer usages,
			Integer forceUsages) {
		init(license, installationIdentifier, componentIdentifier, expiryTime, serverLocked,
				usages, forceUsages);
	}
	
	private void init(License license,
			String installationIdentifier,
			String componentIdentifier,
			Date expiryTime,
			boolean serverLocked,
			Integer usages,
			Integer forceUsages) {
		this.license = license;
		this.installationIdentifier = installationIdentifier;
		this.componentIdentifier = componentIdentifier;
		this.expiryTime = expiryTime;
		this.serverLocked = serverLocked;
		this.maxUsages = usages;
		this.maxUsagesForce = forceUsages;		
	}
	
	/**
	 * Opens a child item named by the license type, so it must run inside an open item, as
	 * AbstractLicense.save provides. A null expiry and null limits are omitted, and serverlocked
	 * is always written as "true" or "false".
	 */
	public void save() throws StorageException {
		StorageHandler storage = license.getStorageHandler();
		storage.beginItem(license.getLicenseType());
		storage.addItem("installationidentifier", installationIdentifier);
		storage.addItem("componentidentifier", componentIdentifier);
		if (expiryTime!=null) {
			storage.addItem("expirytime", DateUtil.format(expiryTime));
		}
		if (maxUsages!=null) {
			storage.addItem("maxusages", String.valueOf(maxUsages));
		}
		if (maxUsagesForce!=null) {
			storage.addItem("maxusagesforce", String.valueOf(maxUsagesForce));
		}
		storage.addItem("serverlocked", Boolean.toString(serverLocked));
		storage.endItem();
	}

	public long getTimeLeft() throws NoLimit {
		if (expiryTime==null) {
			throw new NoLimit();
		}
		// Milliseconds left, negative once the expiry has passed.
		return expiryTime.getTime()-new Date().getTime();
	}
	
	public abstract void check() throws LicenseLocked,NeedsServerOK,LicenseHasExpired,TooManyFloatingFailed,ServerCommunicationException,InvalidInstallationIdentifier,InternalLimeError;
	
	/**
	 * Base components need no keep-alive, so AbstractLicense.ping treats them as answered.
	 */
	public boolean ping() {
		return true;
	}

	public boolean hasExpired() {
		if (expiryTime!=null) {
			Date now = new Date();
			// Strict comparison: at the exact expiry instant the component is not yet expired.
			return now.after(expiryTime);
		} else {
			return false;
		}
	}

	public abstract String startUsage(int expirySeconds, String functionName, boolean force) throws RemoteException,TooManyUsages,ServerCommunicationException,InvalidLicenseType, InternalLimeError;
	
	public abstract int getUsageLeft() throws RemoteException,NoLimit,ServerCommunicationException,InvalidLicenseType, InternalLimeError;
	
}
