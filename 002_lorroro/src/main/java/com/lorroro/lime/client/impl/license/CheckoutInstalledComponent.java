/*
 * Component of a checkout license that makes no server call in check() and forwards usage
 * requests, with its component ID and the license serial, to the service from getLscs(). Usage
 * counts are fetched from the server on every call.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidInstallationIdentifier;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseLocked;
import com.lorroro.lime.client.exception.NeedsServerOK;
import com.lorroro.lime.client.exception.ServerCommunicationException;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * @exclude
 */
public class CheckoutInstalledComponent extends InstalledComponent {

	public CheckoutInstalledComponent(License license,
			String installationIdentifier,
			String componentIdentifier,
			Date expiryTime,
			boolean serverLocked) {
		super(license, installationIdentifier, componentIdentifier, expiryTime, serverLocked);
	}

	/**
	 * Neither the server nor the local expiry is consulted here, so this component's expiry shows
	 * only through hasExpired or getTimeLeft.
	 */
	public void check() throws NeedsServerOK,ServerCommunicationException,LicenseHasExpired,InternalLimeError,LicenseLocked,InvalidInstallationIdentifier {
		// Do nothing.
	}

	private void checkWithoutInternet() throws NeedsServerOK,LicenseHasExpired {
		if (serverLocked) {
			throw new NeedsServerOK();
		}
	}
	
	/**
	 * When force is true startUsageForce is used; both calls pass serial, component ID, function
	 * name and expiry seconds and return the service's string unchanged.
	 */
	public String startUsage(int expirySeconds, String functionName, boolean force) throws RemoteException,ServerCommunicationException,InternalLimeError {
		if (force) {
			return license.getStorageHandler().getLscs().getInstance().startUsageForce(license.getSerial(), componentIdentifier, functionName, expirySeconds);
		} else {
			return license.getStorageHandler().getLscs().getInstance().startUsage(license.getSerial(), componentIdentifier, functionName, expirySeconds);
		}
	}

	public int getUsageLeft() throws RemoteException, ServerCommunicationException, InternalLimeError {
		return license.getStorageHandler().getLscs().getInstance().getUsageLeft(license.getSerial(), componentIdentifier);
	}
	
}
