package org.pentaho.di.job;

import org.pentaho.di.core.exception.KettleException;

/**
 * Stand-in for Kettle's JobListener (see org.pentaho.di.core.KettleEnvironment).
 */
public interface JobListener {

    void jobFinished(Job job) throws KettleException;

    void jobStarted(Job job) throws KettleException;
}
