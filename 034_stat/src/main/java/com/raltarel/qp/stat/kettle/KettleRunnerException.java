package com.raltarel.qp.stat.kettle;

/**
 * Exception for running kettle
 */
public class KettleRunnerException extends Exception {

    /**
     * Only a message is kept; no cause is attached.
     */
    public KettleRunnerException(String message) {
        super(message);
    }
}
