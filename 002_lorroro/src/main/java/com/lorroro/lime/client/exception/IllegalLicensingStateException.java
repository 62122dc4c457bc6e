/*
 * Unchecked, because it extends RuntimeException, so it can be thrown without being declared, and
 * catching LorroroException does not catch it. It offers the four standard constructors.
 */
package com.lorroro.lime.client.exception;

public class IllegalLicensingStateException extends RuntimeException {

    private static final long serialVersionUID = -2368201558883296515L;

    public IllegalLicensingStateException() {
        super();
    }

    public IllegalLicensingStateException(String message) {
        super(message);
    }

    public IllegalLicensingStateException(Throwable cause) {
        super(cause);
    }

    public IllegalLicensingStateException(String message, Throwable cause) {
        super(message, cause);
    }

}
