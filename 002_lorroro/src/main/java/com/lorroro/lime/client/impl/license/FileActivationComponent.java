/*
 * Component for file activation that makes no server contact: check() does nothing and both usage
 * methods always throw InvalidLicenseType, while expiry and saving come from InstalledComponent.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.ServerCommunicationException;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * @exclude
 */
public class FileActivationComponent extends InstalledComponent {

	public FileActivationComponent(License license,
			String installationIdentifier,
			String componentIdentifier,
			Date expiryTime,
			boolean serverLocked) {
		super(license, installationIdentifier, componentIdentifier, expiryTime, serverLocked);
	}

	public void check() throws LicenseHasExpired {
		// Do nothing.
	}

	/**
	 * Usage counting is not supported for this component, whatever the arguments.
	 */
	public String startUsage(int expirySeconds, String functionName, boolean force) throws RemoteException,ServerCommunicationException,InvalidLicenseType {
		throw new InvalidLicenseType();
	}

	public int getUsageLeft() throws RemoteException, ServerCommunicationException, InvalidLicenseType {
		throw new InvalidLicenseType();
	}

}
