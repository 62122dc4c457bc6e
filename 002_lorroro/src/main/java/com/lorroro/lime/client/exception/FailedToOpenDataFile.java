/*
 * Declared by startProtectionButDontReadLicense. It is built either bare or with both a message
 * and a cause.
 */
package com.lorroro.lime.client.exception;

public class FailedToOpenDataFile extends LorroroException {

    private static final long serialVersionUID = 3278200745677373087L;

    public FailedToOpenDataFile() {
        super();
    }

    public FailedToOpenDataFile(String msg, Throwable cause) {
        super(msg, cause);
    }
}
