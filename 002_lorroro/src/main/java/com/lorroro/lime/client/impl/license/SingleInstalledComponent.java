/*
 * Implements a full installed component whose usages are capped by maxUsages and, for forced
 * usages, by maxUsagesForce. check asks the server about the installation unless the license is
 * off-line, and sets or clears the inherited serverLocked flag from the answer. startUsage and
 * getUsageLeft take one of two paths. When the license config tag "_isolated" is "true", they
 * count usages locally through the license's IsolatedUsageCounter. Otherwise they call the server
 * with the license serial, which is refused in off-line mode.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidInstallationIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseLocked;
import com.lorroro.lime.client.exception.NeedsServerOK;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.TooManyUsages;
import com.lorroro.lime.client.impl.utils.LimeLogger;

import java.rmi.RemoteException;
import java.util.Date;

import org.apache.axis.AxisFault;

/**
 * InstalledComponent represents a previously activated and installed component, which can be checked
 * for usages and so on. 
 */
public class SingleInstalledComponent extends InstalledComponent {

	/**
	 * Constructor -- sets the fields
	 * @param license
	 * @param installationIdentifier
	 * @param componentIdentifier
	 * @param expiryTime
	 */
	public SingleInstalledComponent(
		License license,
		String installationIdentifier,
		String componentIdentifier,
		Date expiryTime,
		boolean serverLocked,
		Integer usages,
		Integer forceUsages) {
		super(
			license,
			installationIdentifier,
			componentIdentifier,
			expiryTime,
			serverLocked);
		// Either limit may be null, which the usage methods read as having no cap.
		this.maxUsages=usages;
		this.maxUsagesForce=forceUsages;
	}









	/**
	 * A full heartbeat check of the installed component
	 * @throws LicenseLocked If the license is locked, the server may decide to do so
	 * @throws NeedsServerOK *No* Internet connection, but the license needs one
	 * @throws LicenseHasExpired The license-expiry has arrived
	 * @throws InvalidInstallationIdentifier The IID is invalid
	 * @throws ServerCommunicationException Internet-communication has failed
	 * @throws InternalLimeError There was a fatal error in LIME
	 */
	public void check()
		throws
			LicenseLocked,
			NeedsServerOK,
			LicenseHasExpired,
			InvalidInstallationIdentifier,
			ServerCommunicationException,
			InternalLimeError {
		// if this is off-line, the check is ok
		if (license.isOffline()) {
			// no license check is necessary in the off-line mode
		} else {
			// Check with the server...
			try {
				// A normal return means the server accepted the installation identifier; every
				// failure arrives as an exception and is sorted out below.
				license.getStorageHandler().getMscs().getInstance().checkInstallation(installationIdentifier);
			} catch (AxisFault se) {
				LimeLogger.debug("This is the error we are getting: "+se);
				// The local part of the fault code chooses the outcome. The three known codes set
				// serverLocked before throwing. Any other code is treated as a communication
				// failure.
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
					throw new ServerCommunicationException();
				}
			
			} catch (RemoteException re) {
				// AxisFault is itself a RemoteException, so it has to be caught first; any
				// remaining RemoteException or other exception becomes a communication failure.
				throw new ServerCommunicationException();
			} catch (Exception e) {
				throw new ServerCommunicationException();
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
			// Fails while serverLocked is still set from an earlier server fault.
			throw new NeedsServerOK();
		}
	}

	/**
	 * This starts a usage
	 * @param expirySeconds The number of seconds before the server automatically releases the usage
	 * @param functionName A name (max 64 characters) for this usage
	 * @param force Can the amount of simultaneous usages get above the norm (for emergencies)
	 * @return The usage-identifier as a String
	 * @throws RemoteException 
	 * @throws TooManyUsages The maximum of simultaneous usages has been reached
	 * @throws ServerCommunicationException Internet-communication has failed
	 * @throws InvalidLicenseType Only 'normal' serial-full-licenses can use this method
	 * @throws InternalLimeError There was a fatal error in LIME
	 */
	public String startUsage(int expirySeconds, String functionName,
			boolean force) throws RemoteException, TooManyUsages, ServerCommunicationException,
			InvalidLicenseType, InternalLimeError,IllegalLicensingStateException {
			// The isolated path runs before the off-line test, so an isolated license can start
			// usages even when off-line.
			String tagValue=license.getConfig().getTagValue("_isolated");
			if (tagValue!=null && tagValue.equals("true")){
				// Counting also removes expired local usages, so the limits below compare only
				// against live ones.
				int runningusages = license.getIsolatedUsageCounter().getRunningUsages(this.componentIdentifier);
				
				// Forced usages are checked against maxUsagesForce and the others against
				// maxUsages. With maxUsages 3, a request made while 3 usages run throws
				// TooManyUsages, while one made at 2 succeeds.
				if(force) {
					if(this.maxUsagesForce != null) {
						int maxforceusages = this.maxUsagesForce.intValue();
						if(runningusages >= maxforceusages) {
							throw new TooManyUsages();
						}	
					}
				} else {
					if(this.maxUsages != null) {
						int maxusages = this.maxUsages.intValue();
						if(runningusages >= maxusages) {
							throw new TooManyUsages();
						}
					}
				}
				int nrOfUsages = 1;
				// Each local usage counts as 1 and expires after expirySeconds unless renewed;
				// functionName is not recorded on this path.
				return license.getIsolatedUsageCounter().addUsage(this.componentIdentifier, nrOfUsages, expirySeconds);
			}
			if (license.isOffline()){
				throw new IllegalLicensingStateException("Usages are not permitted in off-line mode unless the isolated flag is set on the license");
			}
			// On this path the server applies the limits; force selects startUsageForce, and the
			// String returned is the server's usage identifier.
			if(force) {
				return license.getStorageHandler().getMscs().getInstance().startUsageForce(
					license.getSerial(),
					this.componentIdentifier,
					functionName,
					expirySeconds);
			} else {
				return license.getStorageHandler().getMscs().getInstance().startUsage(
					license.getSerial(),
					this.componentIdentifier,
					functionName,
					expirySeconds);
			}
	}

	/**
	 * This checks how many usages there is left for use
	 * @return How many usages one can use at the moment
	 * @throws RemoteException
	 * @throws NoLimit There is no limit on the amount of running usages
	 * @throws ServerCommunicationException Internet-communication has failed
	 * @throws InvalidLicenseType Only 'normal' serial-full-licenses can use this method
	 * @throws InternalLimeError There was a fatal error in LIME
	 */
	public int getUsageLeft() throws  RemoteException, NoLimit, ServerCommunicationException, InvalidLicenseType, InternalLimeError
	{
		String tagValue=license.getConfig().getTagValue("_isolated");
		if (tagValue!=null && tagValue.equals("true")){
			// A null maxUsages means there is no cap, which is reported as NoLimit rather than as
			// a number.
			if(this.maxUsages == null) throw new NoLimit();
			int maxusages = this.maxUsages.intValue();
			int runningusages = license.getIsolatedUsageCounter().getRunningUsages(this.componentIdentifier);
			// Forced usages count toward runningusages as well, so the result can go negative:
			// maxUsages 3 with 4 running gives -1.
			return (maxusages - runningusages);
		}
		// if no off-line, do the normal thing
		if (license.isOffline()){
			throw new IllegalLicensingStateException("Usages are not permitted in off-line mode unless the isolated flag is set on the license");			
		}
		// Off-line licenses without the isolated tag were refused just above, so this server call
		// only runs on-line.
		return license.getStorageHandler().getMscs().getInstance().getUsageLeft(
				license.getSerial(),
				this.componentIdentifier);
	}

}
