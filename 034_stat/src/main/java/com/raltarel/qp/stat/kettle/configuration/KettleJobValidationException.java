/*
 * Checked exception for configuration and validation failures, carrying only a message.
 */
package com.raltarel.qp.stat.kettle.configuration;

public class KettleJobValidationException extends Exception{

    public KettleJobValidationException(String message) {
        super(message);
    }



}
