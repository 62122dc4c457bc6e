package org.pentaho.di.trans;

import org.pentaho.di.core.exception.KettleException;

/**
 * Stand-in for Kettle's TransListener (see org.pentaho.di.core.KettleEnvironment).
 */
public interface TransListener {

    void transFinished(Trans trans) throws KettleException;

    void transActive(Trans trans);

    void transStarted(Trans trans) throws KettleException;
}
