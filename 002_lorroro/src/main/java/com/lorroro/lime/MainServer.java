/*
 * Wraps a Protection so that an application can activate and query licenses against the server
 * whose URL getMainServerUrl gives. This covers single-serial activation, swapping one license for
 * another serial, trial activation, and queries on expiry, installation and usage limits and
 * product tags. Every public method first calls Licensing.checkState with the shared Protection
 * and then delegates to it, passing false as the boolean argument where LocalServer passes true.
 * Failures are mostly rethrown unchanged, while ServerInternalError, InvalidProductIdentifier and
 * lower-level errors are wrapped in InternalLimeError. The swap path depends on a fixed order:
 * deactivate the old license, activate the new serial, and on failure activate the old serial
 * again before reporting.
 */
package com.lorroro.lime;

import com.lorroro.lime.client.LimeInternal;
import com.lorroro.lime.client.Protection;
import com.lorroro.lime.client.TagValue;
import com.lorroro.lime.client.exception.AlreadyTrial;
import com.lorroro.lime.client.exception.FailedToSaveLicense;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidComponentIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseServer;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.InvalidProductIdentifier;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;
import com.lorroro.lime.client.exception.InvalidSerial;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseServerIDExists;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.LorroroException;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.ServerInternalError;
import com.lorroro.lime.client.exception.TooManyInstallations;
import com.lorroro.lime.client.exception.TrialNotAllowed;
import com.lorroro.lime.client.impl.StorageException;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.directory.InvalidAttributesException;

public class MainServer {
	/**
	 * Passed to every License this class creates, so all of them act through the same Protection.
	 */
	private final Protection prot;
	private final Product product;
	
	MainServer(Protection prot, Product product) {
		this.prot = prot;
		this.product = product;
	}
	
	/**
	 * Activates the serial with the product's client properties and builds a License only if that
	 * call returns; InvalidProductIdentifier and ServerInternalError both reach callers as
	 * InternalLimeError.
	 */
	public License activateSingle(String serial) throws IllegalLicensingStateException, InvalidSerial, ServerCommunicationException, FailedToSaveLicense,  LicenseHasExpired, LicenseServerIDExists, TooManyInstallations, InternalLimeError {
		Licensing.checkState(prot);
		try {
			this.prot.activateSingle(serial, this.product.getClientProperties());
			return new License(this.prot, this.product, serial);
		} catch (InvalidSerial e) {
			throw e;
		} catch (InternalLimeError e) {
			throw e;
		} catch (TooManyInstallations e) {
			throw e;
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (FailedToSaveLicense e) {
			throw e;
		} catch (ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (LicenseServerIDExists e) {
			throw e;
		} catch (InvalidProductIdentifier e) {
			throw new InternalLimeError(e);
		} catch (LicenseHasExpired e) {
			throw e;
		}
	}
	
	/**
	 * Replaces an active license with a new serial. If deactivating the old license fails, nothing
	 * else happens. If the new activation fails, the old serial is activated again through
	 * doActivateSingle. The LicenseSwapException then carries the restored License, or null when
	 * reactivation also failed, together with both causes.
	 */
	public License activateSingle(License license, String serial) throws LicenseSwapException {
		String current_serial;
		License newlicense = null;
		Licensing.checkState(prot);
		
		
		// Only Single and Awaiting licenses may be swapped
		if (license.getState() == 3 || license.getState() == 0) {
			
			LorroroException lse;
			
			try {
				// Deactivate current serial
				current_serial = license.getSerial();
				// current_serial is read before deactivation so the rollback below can still
				// activate the old serial; true is passed to License.deactivate as is.
				license.deactivate(true);
				// Cleared so that, when the rollback also fails, the swap exception reports null
				// rather than the deactivated object.
				license = null;
				lse = null;
				
			} catch (LorroroException e) {
				// license is still the caller's object here, because the assignment to null only
				// runs after deactivate returns.
				throw new LicenseSwapException(license, e);
			}
			
			// A successful activation returns from inside this try, so the rollback below runs
			// only after one of the catch blocks has recorded its cause in lse.
			try {
				
				// Activate new serial
				this.prot.activateSingle(serial, this.product.getClientProperties());
				newlicense = new License(this.prot, this.product, serial);
				
				return newlicense;
				
			} catch (InvalidSerial e) {
				lse = e;
			} catch (ServerCommunicationException e) {
				lse = e;
			} catch (InternalLimeError e) {
				lse = e;
			} catch (TooManyInstallations e) {
				lse = e;
			} catch (FailedToSaveLicense e) {
				lse = e;
			} catch (ServerInternalError e) {
				// Uses the same wrapping as activateSingle(String), so lse holds a
				// LorroroException that the swap exception can carry.
				lse = new InternalLimeError(e);
			} catch (LicenseServerIDExists e) {
				lse = e;;
			} catch (InvalidProductIdentifier e) {
				lse = new InternalLimeError(e);
			} catch (LicenseHasExpired e) {
				lse = e;
			}
			
			// If activation of license has failed, revert to previous license
			LorroroException reactivateException = null;
			// A failure here is not thrown on its own; it is kept as reactivateException so the
			// caller learns both why the swap failed and whether the old license came back.
			try {
				
				license = doActivateSingle(current_serial);
				
			} catch (LorroroException e) {
				reactivateException = e;				
			}
			throw new LicenseSwapException(license, reactivateException, lse);
		} else {
			// Any other state is rejected before anything is deactivated, so the caller's license
			// is left as it was.
			throw new LicenseSwapException(license,new InvalidLicenseType("Swapping license is only permitted for Single and Awaiting licenses"));
		}
		
	}

	/**
	 * Activates a single license without checking the licensing state.
	 * Used to restore the previous license when a swap fails.
	 * 
	 * @param serial					The serial being activated.
	 * @return the new License object
	 * @throws IllegalLicensingStateException
	 * @throws InvalidSerial
	 * @throws ServerCommunicationException
	 * @throws FailedToSaveLicense
	 * @throws LicenseHasExpired
	 * @throws LicenseServerIDExists
	 * @throws TooManyInstallations
	 * @throws InternalLimeError
	 */
	private License doActivateSingle(String serial) throws IllegalLicensingStateException, InvalidSerial, ServerCommunicationException, FailedToSaveLicense,  LicenseHasExpired, LicenseServerIDExists, TooManyInstallations, InternalLimeError {
		// Uses the same exception mapping as activateSingle(String), so the swap rollback sees the
		// same failure types as a normal activation.
		try {
			this.prot.activateSingle(serial, this.product.getClientProperties());
			License newlicense = new License(this.prot, this.product, serial);
			return newlicense;
		} catch (InvalidSerial e) {
			throw e;
		} catch (InternalLimeError e) {
			throw e;
		} catch (TooManyInstallations e) {
			throw e;
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (FailedToSaveLicense e) {
			throw e;
		} catch (ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (LicenseServerIDExists e) {
			throw e;
		} catch (InvalidProductIdentifier e) {
			throw new InternalLimeError(e);
		} catch (LicenseHasExpired e) {
			throw e;
		}
	}
	
	/**
	 * Activates a trial through LimeInternal and returns a License with a null serial. Key,
	 * transport and storage errors, attribute errors and NoLimit are outside this method's
	 * contract, and all of them reach callers as InternalLimeError.
	 */
	public License activateTrial() throws IllegalLicensingStateException, InvalidLicenseServer, ServerCommunicationException, AlreadyTrial, TrialNotAllowed, InternalLimeError {
		Licensing.checkState(prot);
		try {
			LimeInternal.activateTrialOnServer(this.prot);
			License license = new License(this.prot, this.product, null);
			return license;
		} catch (TrialNotAllowed e) {
			throw e;
		} catch (InternalLimeError e) {
			throw e;
		} catch (InvalidPublicKeySent e) {
			throw new InternalLimeError(e);
		} catch (InvalidLicenseServer e) {
			throw e;
		} catch (RemoteException e) {
			throw new InternalLimeError(e);
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (AlreadyTrial e) {
			throw e;
		} catch (StorageException e) {
			throw new InternalLimeError(e);
		} catch (NoLimit e) {
			throw new InternalLimeError(e);
		} catch (InvalidAttributesException e) {
			throw new InternalLimeError(e);
		} 
	}
	
	/**
	 * Returns the Protection's trial day count widened to long, with no conversion to
	 * milliseconds.
	 */
	public long getTrialTime() throws IllegalLicensingStateException {
		Licensing.checkState(prot);
		return this.prot.getTrialDays();
	}
	
	public Date getExpiryTime(String serial) throws IllegalLicensingStateException, UnsupportedOperationException {
		Licensing.checkState(prot);
		throw new UnsupportedOperationException("Not in yet.");
	}
	
	/**
	 * Returns null when the component has no expiry limit, in place of the NoLimit exception.
	 */
	public Date getExpiryTime(String serial, String componentId) throws IllegalLicensingStateException, ServerCommunicationException, InvalidSerial, InvalidComponentIdentifier, InternalLimeError {
		Licensing.checkState(prot);
		try {
			return this.prot.getExpiryTime(serial, componentId, false);
		} catch (NoLimit e) {
			return null;
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (InvalidSerial e) {
			throw e;
		} catch (InvalidComponentIdentifier e) {
			throw e;
		} catch (ServerInternalError e){
			throw new InternalLimeError(e);
		} catch (InternalLimeError e) {
			throw e;
		}
	}
	
	/**
	 * Treats any returned count as limited and only NoLimit as unlimited; the count itself is
	 * discarded.
	 */
	public boolean isInstallationsLimited(String serial, String componentId) throws IllegalLicensingStateException, InvalidSerial, InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(prot);
		try {
			prot.getInstallationsLeft(serial, componentId, false);
			return true;
		} catch (InvalidSerial e) {
			throw e;
		} catch (InvalidComponentIdentifier e) {
			throw e;
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (InternalLimeError e){
			throw e;
		} catch (ServerInternalError e){
			throw new InternalLimeError(e);
		} catch (NoLimit e) {
			return false;
		}
	}
	
	/**
	 * Passes NoLimit on, because an unlimited component has no count to report.
	 */
	public int getInstallationsLeft(String serial, String componentId) throws IllegalLicensingStateException, InvalidSerial, InvalidComponentIdentifier, NoLimit, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(prot);
		try {
			return prot.getInstallationsLeft(serial, componentId, false);
		} catch (InvalidSerial e) {
			throw e;
		} catch (InvalidComponentIdentifier e) {
			throw e;
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (InternalLimeError e){
			throw e;
		} catch (ServerInternalError e){
			throw new InternalLimeError(e);
		} catch (NoLimit e) {
			throw e;
		}
	}

	/**
	 * Builds a raw HashMap from the product's configuration tags. A null tag array gives an empty
	 * map, and a tag that appears twice keeps the later value because put overwrites.
	 */
	public Map getProductTags() throws IllegalLicensingStateException, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(prot);
		try {
			TagValue[] tags = this.prot.getProductConfigurationTagValues();
			HashMap retval = new HashMap();
			
			if (tags != null) {
				for (int i=0; i < tags.length; i++) {
					retval.put(tags[i].tag, tags[i].val);
				}	
			}
			return retval;
		} catch (InvalidProductIdentifier e) {
			throw new InternalLimeError(e);
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (InternalLimeError e) {
			throw e;
		}
	}
	
	/**
	 * Checks for a limit by exception, as isInstallationsLimited does; NoLicense becomes
	 * IllegalLicensingStateException.
	 */
	public boolean isUsagesLimited(String serial, String componentId) throws IllegalLicensingStateException, InvalidSerial, InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(prot);
		try {
			this.prot.getUsageLeft(serial, componentId, false);
			return true;
		} catch (NoLimit e) {
			return false;
		} catch (InvalidComponentIdentifier e) {
			throw e;
		} catch (NoLicense e) {
			throw new IllegalLicensingStateException(e);
		} catch (InvalidSerial e) {
			throw e;
		} catch(ServerCommunicationException e) {
			throw e;
		} catch(ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (InternalLimeError e) {
			throw e;
		}

	}
	
	/**
	 * Returns the remaining usage count, with NoLimit rethrown for unlimited components.
	 */
	public int getUsagesLeft(String serial, String componentId) throws IllegalLicensingStateException, NoLimit, InvalidSerial, InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(prot);
		try {
			return this.prot.getUsageLeft(serial, componentId, false);
		} catch (NoLimit e) {
			throw e;
		} catch (InvalidComponentIdentifier e) {
			throw e;
		} catch (NoLicense e) {
			throw new IllegalLicensingStateException(e);
		} catch (InvalidSerial e) {
			throw e;
		} catch(ServerCommunicationException e) {
			throw e;
		} catch(ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (InternalLimeError e) {
			throw e;
		}
	}
	
	/**
	 * Returns the Protection's answer for the serial unchanged; InvalidProductIdentifier and
	 * ServerInternalError become InternalLimeError, and NoLicense becomes
	 * IllegalLicensingStateException.
	 */
	public boolean showForceWarning(String serial) throws IllegalLicensingStateException, InvalidSerial, InternalLimeError {
		Licensing.checkState(prot);
		try {
			return this.prot.showForceWarning(serial, false);
		} catch (InvalidSerial e) {
			throw e;
		} catch (InvalidProductIdentifier e) {
			throw new InternalLimeError(e);
		} catch (NoLicense e) {
			throw new IllegalLicensingStateException(e);
		} catch (ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (InternalError e) {
			throw e;
		}
	}
	
	/**
	 * Reads the main server URL from the same Protection whose getLocalServerUrl serves
	 * LocalServer.getUrl.
	 */
	public String getUrl() throws IllegalLicensingStateException {
		Licensing.checkState(prot);
		return this.prot.getMainServerUrl();
	}
	
}
