package com.raltarel.qp.stat.event;

/**
 * Class that is an specification of InvalidEventException.
 * This exception is thrown when an the incoming event contains mandatory data that is in the wrong format.
 * (Not a number etc.)
 */
public class InvalidEventFormatException extends InvalidEventException {

    /**
     * The message is passed unchanged to Exception and returned by getMessage.
     */
    public InvalidEventFormatException(String message) {
        super(message);
    }
}
