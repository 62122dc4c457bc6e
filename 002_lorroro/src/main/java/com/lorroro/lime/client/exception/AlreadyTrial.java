package com.lorroro.lime.client.exception;

/**
 * Declared by both activateLocalTrial and activateTrialOnServer; checked, as it extends
 * LorroroException.
 */
public class AlreadyTrial extends LorroroException {
    private static final long serialVersionUID = 5374811086936156559L;

    public AlreadyTrial() {
        super();
    }

    public AlreadyTrial(String msg, Throwable cause) {
        super(msg, cause);
    }

    public AlreadyTrial(String msg) {
        super(msg);
    }

    public AlreadyTrial(Throwable cause) {
        super(cause);
    }
}
