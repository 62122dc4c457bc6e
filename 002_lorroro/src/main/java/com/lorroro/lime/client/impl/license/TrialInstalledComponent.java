/*
 * Implements a trial installed component that is checked against the server but cannot start or
 * count usages. check asks the server about the installation unless the license is off-line. Three
 * known fault codes lock the component and throw. Any other fault or communication failure falls
 * back to checkWithoutInternet, which lets the check pass unless an earlier answer set
 * serverLocked. A full success clears serverLocked again.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidInstallationIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseLocked;
import com.lorroro.lime.client.exception.NeedsServerOK;
import com.lorroro.lime.client.exception.ServerCommunicationException;

import java.rmi.RemoteException;
import java.util.Date;

import org.apache.axis.AxisFault;

/**
 * InstalledComponent represents a previously activated and installed component, which can be checked
 * for usages and so on. 
 */
public class TrialInstalledComponent extends InstalledComponent {

	/**
	 * Constructor -- sets the fields
	 * @param license
	 * @param installationIdentifier
	 * @param componentIdentifier
	 * @param expiryTime
	 */
	public TrialInstalledComponent(
		License license,
		String installationIdentifier,
		String componentIdentifier,
		Date expiryTime,
		boolean serverLocked) {
		super(
			license,
			installationIdentifier,
			componentIdentifier,
			expiryTime,
			serverLocked);
	}

	/**
	* A full heartbeat check of the installed component
	 * @throws InternalLimeError 
	* @throws LicenseLocked If the license is locked, the server may decide to do so
	* @throws NeedsServerOK *No* Internet connection, but the license needs one
	* @throws LicenseHasExpired The license-expiry has arrived
	* @throws InvalidInstallationIdentifier The IID is invalid
	 */
	public void check()
		throws
			LicenseLocked,
			NeedsServerOK,
			LicenseHasExpired,
			InvalidInstallationIdentifier, InternalLimeError {

		if (license.isOffline()) {
			// no license check is necessary in the off-line mode
		} else {

			// Check with the server...
			try {
				license.getStorageHandler().getMscs().getInstance().checkInstallation(installationIdentifier);
			} catch (AxisFault se) {
				// Server.LCK, Server.EX and Server.III each set serverLocked before throwing, so a
				// later check that cannot reach the server fails with NeedsServerOK instead of
				// passing.
				String name = se.getFaultCode().getLocalPart();
				if (name.equals("Server.LCK")) {
					this.serverLocked = true;
					throw new LicenseLocked();
				} else if (name.equals("Server.EX")) {
					this.serverLocked = true;
					throw new LicenseHasExpired();
				} else if (name.equals("Server.III")) {
					this.serverLocked = true;
					throw new InvalidInstallationIdentifier();
				}
				else {
					// The program still function without a server-contact!
					checkWithoutInternet();
					// Returning here skips the reset at the end, so serverLocked keeps its earlier
					// value when the server could not answer.
					return; // yes, this is ok!
				}
			} catch (ServerCommunicationException ni) {
				// The program still function without a server-contact!
				checkWithoutInternet();
				// A ServerCommunicationException gets the same fallback as an unknown fault code.
				return; // yes, this is ok!
			} catch (RemoteException re) {
				// The program still function without a server-contact!
				checkWithoutInternet();
				return; // yes, this is ok!
			}

			// hey, we got here, so everything is ok!
			this.serverLocked = false;
		}
	}

	/**
	 * This does whatever is left to do if the Internet-connection fails
	 */
	private void checkWithoutInternet()
		throws
			NeedsServerOK,
			LicenseHasExpired
	{
		// Check if the server has locked this license!
		if (this.serverLocked) {
			// For example, a check that received Server.LCK set serverLocked, and the next check
			// without a connection ends here with NeedsServerOK.
			throw new NeedsServerOK();
		}
	}

	/**
	 * This starts a usage, not permitted for trial usage
	 * @param expirySeconds The number of seconds before the server automatically releases the usage
	 * @param functionName A name (max 64 characters) for this usage
	 * @param force Can the amount of simultaneous usages get above the norm (for emergencies)
	 * @throws RemoteException
	 * @throws ServerCommunicationException Internet-communication has failed
	 * @throws InvalidLicenseType Only 'normal' serial-full-licenses can use this method
	 */
	public String startUsage(int expirySeconds, String functionName,
			boolean force) throws RemoteException, ServerCommunicationException, InvalidLicenseType {
		// Trial licenses have no usage accounting, so this always throws InvalidLicenseType
		// whatever the arguments are.
		throw new InvalidLicenseType();
	}

	/**
	 * This checks how many usages there is left for use, not permitted for trial usage
	 * @throws RemoteException
	 * @throws ServerCommunicationException Internet-communication has failed
	 * @throws InvalidLicenseType Only 'normal' serial-full-licenses can use this method
	 */
	public int getUsageLeft() throws  RemoteException, ServerCommunicationException, InvalidLicenseType
	{
		// Always throws InvalidLicenseType, as startUsage does.
		throw new InvalidLicenseType();
	}

}
