package com.raltarel.qp.stat.event;

/**
 * Base class for exceptions that have to do with invalid events.
 */
public abstract class InvalidEventException extends Exception {

    /**
     * Abstract, so callers throw the format or resource subclass instead.
     */
    public InvalidEventException(String message) {
        super(message);
    }
}
