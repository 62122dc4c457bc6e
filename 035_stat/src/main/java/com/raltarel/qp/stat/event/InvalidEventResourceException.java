package com.raltarel.qp.stat.event;

/**
 * Class that is an specification of InvalidEventException.
 * This exception is thrown when the incoming event contains a reference to an entity that does not exist in the global context.
 */
public class InvalidEventResourceException extends InvalidEventException {

    /**
     * As a checked exception, every caller must catch it or declare it.
     */
    public InvalidEventResourceException(String message) {
        super(message);
    }
}
