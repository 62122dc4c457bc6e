/*
 * Declared by startProtectionButDontReadLicense, activateTrialOnServer and clearData in
 * LimeInternal.
 */
package com.lorroro.lime.client.exception;

public class InvalidPublicKeySent extends LorroroException {
    private static final long serialVersionUID = 1680596303885372065L;
}
