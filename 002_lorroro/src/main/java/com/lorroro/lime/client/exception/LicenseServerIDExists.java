/*
 * A checked LorroroException with only the implicit no-argument constructor.
 */
package com.lorroro.lime.client.exception;

public class LicenseServerIDExists extends LorroroException {
    private static final long serialVersionUID = 8989089057745622256L;
}
