/*
 * The abstract checked base for most exceptions in this package, so callers can catch them
 * together. Each subclass chooses which of the four constructors to expose.
 */
package com.lorroro.lime.client.exception;

public abstract class LorroroException extends Exception {

    public LorroroException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public LorroroException(Throwable cause) {
        super(cause);
    }

    public LorroroException(String msg) {
        super(msg);
    }

    public LorroroException() {
        super();
    }

}
