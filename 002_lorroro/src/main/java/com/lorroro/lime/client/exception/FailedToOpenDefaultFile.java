/*
 * Declared by startProtectionButDontReadLicense and clearData in LimeInternal. It is a checked
 * LorroroException that offers all four combinations of message and cause.
 */
package com.lorroro.lime.client.exception;

public class FailedToOpenDefaultFile extends LorroroException {
    private static final long serialVersionUID = -7593300866949309715L;

    public FailedToOpenDefaultFile(String msg) {
        super(msg);
    }

    public FailedToOpenDefaultFile(String msg, Throwable cause) {
        super(msg, cause);
    }

    public FailedToOpenDefaultFile(Throwable cause) {
        super(cause);
    }

    public FailedToOpenDefaultFile() {
        super();
    }
}
