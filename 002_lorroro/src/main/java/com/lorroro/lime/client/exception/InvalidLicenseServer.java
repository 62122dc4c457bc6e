/*
 * Declared by activateTrialOnServer, and built only through the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class InvalidLicenseServer extends LorroroException {
    private static final long serialVersionUID = 5333035756506539462L;
}
