package org.pentaho.di.core.parameters;

import org.pentaho.di.core.exception.KettleException;

/**
 * Stand-in for Kettle's UnknownParamException (see org.pentaho.di.core.KettleEnvironment).
 */
public class UnknownParamException extends KettleException {

    public UnknownParamException(String message) {
        super(message);
    }
}
