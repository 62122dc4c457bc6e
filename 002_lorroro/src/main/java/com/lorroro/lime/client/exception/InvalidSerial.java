package com.lorroro.lime.client.exception;

/**
 * This gets thrown when the key string used for the activation is invalid.
 */
public class InvalidSerial extends LorroroException {
    /**
     * Accepts a message or nothing; no cause can be chained.
     */
    private static final long serialVersionUID = -6337033086973268328L;

    public InvalidSerial() {
        super();
    }

    public InvalidSerial(String msg) {
        super(msg);
    }
}
