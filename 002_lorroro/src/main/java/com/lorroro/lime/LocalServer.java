/*
 * Wraps a Protection instance so that an application can activate and query licenses held on a
 * local license server, through either a checkout activation that takes a time span or a floating
 * activation. Every public method first passes the shared Protection to Licensing.checkState and
 * then delegates to it. For the same queries, it passes true as the boolean argument where
 * MainServer passes false. Most failures are rethrown as they are, while ServerInternalError
 * becomes InternalLimeError and NoLicense becomes IllegalLicensingStateException. NoLimit is
 * turned into null or false wherever a method reports "no limit" as a value. Successful
 * activations return a License built from the same Protection, Product and serial.
 */
package com.lorroro.lime;

import com.lorroro.lime.client.Protection;
import com.lorroro.lime.client.exception.FailedToSaveLicense;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidComponentIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseServer;
import com.lorroro.lime.client.exception.InvalidProductIdentifier;
import com.lorroro.lime.client.exception.InvalidSerial;
import com.lorroro.lime.client.exception.InvalidServerLicenseSignature;
import com.lorroro.lime.client.exception.InvalidTimeSpan;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.ServerInternalError;
import com.lorroro.lime.client.exception.ServerNotSynced;
import com.lorroro.lime.client.exception.TooManyInstallations;

import java.util.Date;

public class LocalServer {
	/**
	 * Passed on to every License and Component this class creates, so they all work through the
	 * same Protection.
	 */
	private Protection protection;
	/**
	 * Supplies the client properties sent with each activation and is handed to each new License.
	 */
	private Product product;
	
	/**
	 * Package-private, so only code in com.lorroro.lime can build instances; of the arguments,
	 * only prot and product are stored.
	 */
	LocalServer(Protection prot, Product product, String host, String uri, int timeoutInSeconds) {
		this.protection = prot;
		this.product = product;
	}
	
	/**
	 * Converts the components to identifier strings and asks for a checkout of ms milliseconds,
	 * converted to whole hours. A License object exists only if the Protection call returns
	 * normally.
	 */
	public License activateCheckout(String serial, Component[] components, long ms, boolean force) throws IllegalLicensingStateException, InvalidTimeSpan, InvalidSerial, InvalidComponentIdentifier, ServerNotSynced, LicenseHasExpired, InvalidLicenseServer, InvalidServerLicenseSignature, ServerCommunicationException, FailedToSaveLicense, TooManyInstallations, InternalLimeError {
		Licensing.checkState(protection);
		try {
			// A null components array yields an empty id array rather than a NullPointerException;
			// a null element inside the array still fails at getId.
			String[] ids = new String[components == null ? 0 : components.length];
			for (int i=0; i < ids.length; i++) { ids[i] = components[i].getId(); }
			
			// Integer division truncates: 5,400,000 ms (1.5 h) becomes 1 hour, and anything under
			// 3,600,000 ms becomes 0.
			protection.activateCheckout(serial, ids, (int)(ms / 3600000), product.getClientProperties(), force);
			
			return new License(protection, product, serial);
		} catch (InvalidSerial e) {
			throw e;
		} catch (ServerNotSynced e) {
			throw e;
		} catch (TooManyInstallations e) {
			throw e;
		} catch (LicenseHasExpired e) {
			throw e;
		} catch (InvalidServerLicenseSignature e) {
			throw e;
		} catch (InvalidComponentIdentifier e) {
			throw e;
		} catch (InvalidLicenseServer e) {
			throw e;
		} catch (InvalidTimeSpan e) {
			throw e;
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (FailedToSaveLicense e) {
			throw e;
		} catch (ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (InternalLimeError e) {
			throw e;
		}
	}
	
	/**
	 * Uses the same id conversion and error mapping as activateCheckout, but without a time span,
	 * so InvalidTimeSpan is not part of this method's contract.
	 */
	public License activateFloating(String serial, Component[] components, boolean force) throws IllegalLicensingStateException, InvalidSerial, InvalidComponentIdentifier, ServerNotSynced, LicenseHasExpired, InvalidLicenseServer, InvalidServerLicenseSignature, ServerCommunicationException, TooManyInstallations, FailedToSaveLicense, InternalLimeError {
		Licensing.checkState(protection);
		try {
			String[] ids = new String[components == null ? 0 : components.length];
			for (int i=0; i < ids.length; i++) { ids[i] = components[i].getId(); }
			
			protection.activateFloating(serial, ids, product.getClientProperties(), force);
			
			return new License(protection, product, serial);
		} catch (InvalidSerial e) {
			throw e;
		} catch (ServerNotSynced e) {
			throw e;
		} catch (TooManyInstallations e) {
			throw e;
		} catch (InvalidServerLicenseSignature e) {
			throw e;
		} catch (LicenseHasExpired e) {
			throw e;
		} catch (InvalidComponentIdentifier e) {
			throw e;
		} catch (InvalidLicenseServer e) {
			throw e;
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (FailedToSaveLicense e) {
			throw e;
		} catch (ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (InternalLimeError e) {
			throw e;
		}
		

	}
	
	/**
	 * Returns the largest checkout alternative the Protection reports for the serial, converted
	 * from hours to milliseconds; a null or empty list, or one holding only non-positive values,
	 * gives 0.
	 */
	public long getMaximumCheckoutTime(String serial) throws IllegalLicensingStateException, InvalidSerial, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(protection);
		try {
			int[] alts = this.protection.getCheckoutAlternatives(serial);
			
			int max = 0;
			
			if (alts != null) {
				for (int i=0; i < alts.length;i++) {
					if (max < alts[i]) {
						max = alts[i];
					}
				}
			}
			
			// The long literals make the product long before it could overflow int: max 8 gives 8
			// * 60 * 60 * 1000 = 28,800,000 ms.
			return max * 60l * 60l * 1000l;
		} catch (InternalLimeError e ) {
			throw e;
		} catch (InvalidSerial e) {
			throw e;
		} catch (ServerCommunicationException e){
			throw e;
		} catch (ServerInternalError e){
			throw new InternalLimeError(e);
		}
	}
	
	/**
	 * Copies each client-side component of the serial into this package's Component, bound to the
	 * same Protection but with a null License; a null result from the Protection becomes an empty
	 * array.
	 */
	public Component[] getComponents(String serial) throws IllegalLicensingStateException, InvalidSerial, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(protection);
		try {
			com.lorroro.lime.client.Component[] com1 = this.protection.getSerialComponents(serial);
			
			Component[] components = new Component[com1 == null ? 0 : com1.length];
			for (int i=0; i < components.length; i++) {
				components[i] = new Component(protection, com1[i].getIdentifier(), com1[i].getName(), com1[i].getDescription(), com1[i].isOptional(), (License)null);
			}
			
			return components;
		} catch (InvalidSerial e) {
			throw e;
		} catch (ServerCommunicationException e){
			throw e;
		} catch (ServerInternalError e){
			throw new InternalLimeError(e);
		} catch (InternalLimeError e) {
			throw e;
		} 
	}
	
	/**
	 * A component with no expiry limit is reported as null instead of as an exception, so callers
	 * must check for null.
	 */
	public Date getExpiryTime(String serial, String componentId) throws IllegalLicensingStateException, InvalidSerial, InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(protection);
		try {
			return protection.getExpiryTime(serial, componentId, true);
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
	 * Asks for the installations left only to see whether the call throws NoLimit; the count is
	 * discarded, so any returned value, including 0, gives true.
	 */
	public boolean isInstallationsLimited(String serial, String componentId) throws IllegalLicensingStateException, InvalidSerial, InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(protection);
		try {
			protection.getInstallationsLeft(serial, componentId, true);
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
	 * Unlike isInstallationsLimited, NoLimit is passed on to the caller here, because an unlimited
	 * component has no count to return.
	 */
	public int getInstallationsLeft(String serial, String componentId) throws IllegalLicensingStateException, NoLimit, InvalidSerial, InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(protection);
		try {
			return protection.getInstallationsLeft(serial, componentId, true);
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
	 * Lists the serials held by the local server; InvalidProductIdentifier is also turned into
	 * InternalLimeError, as this method declares neither it nor ServerInternalError.
	 */
	public String[] getSerials() throws IllegalLicensingStateException, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(protection);
		try {
			return protection.getSerialsFromLocalServer();
		} catch (ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (ServerCommunicationException e) {
			throw e;
		} catch (InternalLimeError e) {
			throw e;
		} catch (InvalidProductIdentifier e) {
			throw new InternalLimeError(e);
		}
	}
	
	public String getUrl() throws IllegalLicensingStateException {
		Licensing.checkState(protection);
		
		return this.protection.getLocalServerUrl();
	}
	
	/**
	 * Detects a usage limit the same way isInstallationsLimited does, by whether getUsageLeft
	 * throws NoLimit; a NoLicense failure becomes IllegalLicensingStateException.
	 */
	public boolean isUsagesLimited(String serial, String componentId) throws IllegalLicensingStateException, InvalidSerial, InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(protection);
		try {
			protection.getUsageLeft(serial, componentId, true);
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
	 * Returns the remaining usage count, passing NoLimit through for unlimited components.
	 */
	public int getUsagesLeft(String serial, String component) throws IllegalLicensingStateException, NoLimit, InvalidSerial, InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError {
		Licensing.checkState(protection);
		try {
			return this.protection.getUsageLeft(serial, component, true);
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
		Licensing.checkState(protection);
		try {
			return this.protection.showForceWarning(serial, true);
		} catch (InvalidSerial e) {
			throw e;
		} catch (InvalidProductIdentifier e) {
			throw new InternalLimeError(e);
		} catch (NoLicense e) {
			throw new IllegalLicensingStateException(e);
		} catch (ServerInternalError e) {
			throw new InternalLimeError(e);
		} catch (InternalLimeError e) {
			throw e;
		}
	}

	/**
	 * Unlike the other queries, no exceptions are remapped here: ServerInternalError reaches the
	 * caller directly, which is why it is declared.
	 */
	public String getTagValue(String serial, String key) throws IllegalLicensingStateException, InvalidSerial, InvalidComponentIdentifier, ServerCommunicationException, InternalLimeError, ServerInternalError {
		Licensing.checkState(protection);
		return this.protection.getConfigTagValue(serial, key, true);
	}

}
