/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class InvalidServerLicenseSignature extends LorroroException {
    private static final long serialVersionUID = 4289414689638131391L;
}
