/*
 * A checked LorroroException built either bare or with a message; no constructor takes a cause.
 */
package com.lorroro.lime.client.exception;

public class InvalidLicenseType extends LorroroException {
    private static final long serialVersionUID = 863626673369161673L;

    public InvalidLicenseType(String msg) {
        super(msg);
    }

    public InvalidLicenseType() {
        super();
    }
}
