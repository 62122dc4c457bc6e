package org.pentaho.di.core.exception;

/**
 * Stand-in for Kettle's KettleException (see org.pentaho.di.core.KettleEnvironment).
 */
public class KettleException extends Exception {

    public KettleException(String message) {
        super(message);
    }
}
