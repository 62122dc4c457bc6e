/*
 * Component of a floating license that checks its installation with the server on each check and
 * counts consecutive failed pings. A successful ping resets the count; once it passes the
 * configured numPingFailed, check throws TooManyFloatingFailed before anything else. Server
 * answers set or clear serverLocked, which decides whether later unreachable-server checks pass.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidInstallationIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.NeedsServerOK;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.TooManyFloatingFailed;

import java.rmi.RemoteException;
import java.util.Date;

import org.apache.axis.AxisFault;

/**
 * @exclude
 */
public class FloatingInstalledComponent extends InstalledComponent {

	/**
	 * Consecutive ping failures; reset to zero by a successful ping and not written by save.
	 */
	private int numPingFailed;

	public FloatingInstalledComponent(License license,
			String installationIdentifier,
			String componentIdentifier,
			Date expiryTime,
			boolean serverLocked) {
		super(license, installationIdentifier, componentIdentifier, expiryTime, serverLocked);
	}

	public void check() throws TooManyFloatingFailed,ServerCommunicationException,
	NeedsServerOK,InternalLimeError,LicenseHasExpired,InvalidInstallationIdentifier {
		// Strictly greater: with a limit of 3, the fourth consecutive failure is the first to fail
		// the check.
		if (numPingFailed>license.getConfig().numPingFailed) {
			throw new TooManyFloatingFailed();
		}
		// Offline mode skips the server call and leaves serverLocked as it is.
		if(license.isOffline()){
			return;
		}
		try {
			license.getStorageHandler().getLscs().getInstance().checkInstallation(new String[] { this.installationIdentifier });
		} catch (AxisFault fault) {
			// The fault codes "Server.EX" and "Server.III" lock the component and throw; any other
			// fault is treated like a lost connection.
			String name = fault.getFaultCode().getLocalPart();
			if (name.equals("Server.EX")) {
				serverLocked = true;
				throw new LicenseHasExpired();
			} else if (name.equals("Server.III")) {
				serverLocked = true;
				throw new InvalidInstallationIdentifier();
			} else {
				checkWithoutInternet();
			}
			return;
		} catch (ServerCommunicationException commException) {
			// When the server can't be reached, only a component already locked by the server
			// fails; an unlocked one passes.
			checkWithoutInternet();
			return;
		} catch (RemoteException e) {
			checkWithoutInternet();
			return;
		}
		// Reached only after a successful server check, which clears any earlier lock.
		serverLocked = false;
	}

	private void checkWithoutInternet() throws NeedsServerOK {
		if (serverLocked) {
			throw new NeedsServerOK();
		}
	}
	
	public boolean ping() {
		try {
			// Any exception counts as a failure and adds one to numPingFailed.
			license.getStorageHandler().getLscs().getInstance().ping(new String[] { this.installationIdentifier });
			numPingFailed = 0;
			return true;
		} catch (Exception e) {
			numPingFailed++;
			return false;
		}
	}

	public String startUsage(int expirySeconds, String functionName, boolean force) throws RemoteException,ServerCommunicationException, InvalidLicenseType, InternalLimeError {
		if (force) {
			return license.getStorageHandler().getLscs().getInstance().startUsageForce(license.getSerial(), componentIdentifier, functionName, expirySeconds);
		} else {
			return license.getStorageHandler().getLscs().getInstance().startUsage(license.getSerial(), componentIdentifier, functionName, expirySeconds);
		}
	}

	public int getUsageLeft() throws RemoteException, ServerCommunicationException, InvalidLicenseType, InternalLimeError {
		return license.getStorageHandler().getLscs().getInstance().getUsageLeft(license.getSerial(), componentIdentifier);
	}
	
}
