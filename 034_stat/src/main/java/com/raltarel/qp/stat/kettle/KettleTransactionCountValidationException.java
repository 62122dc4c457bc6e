package com.raltarel.qp.stat.kettle;

/**
 * Thrown when validation of the transaction count fails
 */
public class KettleTransactionCountValidationException extends Exception {

    /**
     * The message is always the same, however the exception was raised.
     */
    @Override
    public String getMessage() {
        return "Failed to validate transaction count.";
    }
}
