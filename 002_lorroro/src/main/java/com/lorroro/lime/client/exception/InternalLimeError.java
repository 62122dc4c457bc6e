package com.lorroro.lime.client.exception;

/**
 * This gets thrown when the LIME library encounters an error it cannot handle.
 */
public class InternalLimeError extends LorroroException {
    /**
     * No no-argument constructor; setOfflineMode wraps storage write failures in this with a
     * message only.
     */
    private static final long serialVersionUID = -3694373749321467378L;

    public InternalLimeError(Throwable cause) {
        super(cause);
    }

    public InternalLimeError(String msg) {
        super(msg);
    }

    public InternalLimeError(String msg, Throwable t) {
        super(msg, t);
    }
}
