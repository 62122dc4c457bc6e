/*
 * Implements a trial installed component that never contacts a server. ping always reports success
 * and check does nothing, although check declares LicenseHasExpired. Starting or counting usages
 * always throws InvalidLicenseType.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.ServerCommunicationException;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * InstalledComponent represents a previously activated and installed component, which can be checked
 * for usages and so on. 
 */
public class TrialNoInternetInstalledComponent extends InstalledComponent {

	/**
	 * Constructor -- sets the fields
	 * @param license
	 * @param installationIdentifier
	 * @param componentIdentifier
	 * @param expiryTime
	 */
	public TrialNoInternetInstalledComponent(
		License license,
		String installationIdentifier,
		String componentIdentifier,
		Date expiryTime,
		boolean serverLocked) {
		// The parent constructor stores every argument, serverLocked included; no method here
		// reads them.
		super(license, installationIdentifier, componentIdentifier, expiryTime, serverLocked);
	}

	/** Server contact is never needed here, so this always succeeds (nop)
	 */
	public boolean ping() {
		// No server is consulted, so the answer depends neither on the network nor on
		// serverLocked.
		return true;
	}

	/**
	* A full heartbeat check of the installed component (nop)
	* @throws LicenseHasExpired The expiry has already arrived
	*/
	public void check() throws LicenseHasExpired {
	}

	/**
	 * This starts a usage, not permitted for Trial-usage
	 * @param expirySeconds The number of seconds before the server automatically releases the usage
	 * @param functionName A name (max 64 characters) for this usage
	 * @param force Can the amount of simultaneous usages get above the norm (for emergencies)
	 * @throws RemoteException
	 * @throws ServerCommunicationException Internet-communication has failed
	 * @throws InvalidLicenseType Only 'normal' serial-full-licenses can use this method
	 */
	public String startUsage(int expirySeconds, String functionName,
			boolean force) throws RemoteException, ServerCommunicationException, InvalidLicenseType {
		// Usages are refused for this license type, whatever expirySeconds, functionName or force
		// are.
		throw new InvalidLicenseType();
	}

	/**
	 * This checks how many usages there is left for use, not permitted for Trial-usage
	 * @throws RemoteException
	 * @throws ServerCommunicationException Internet-communication has failed
	 * @throws InvalidLicenseType Only 'normal' serial-full-licenses can use this method
	 */
	public int getUsageLeft() throws  RemoteException, ServerCommunicationException, InvalidLicenseType {
		// Always throws InvalidLicenseType, since no usage count exists for this license type.
		throw new InvalidLicenseType();
	}
}
