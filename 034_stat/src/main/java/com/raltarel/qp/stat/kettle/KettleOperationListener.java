/*
 * Passes kettle completion callbacks to the wrapped executor: when either a job or a
 * transformation finishes, it calls notifyThatExecutionIsFinished, and the start and active
 * callbacks do nothing. One listener type serves both kinds of operation.
 */
package com.raltarel.qp.stat.kettle;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobListener;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransListener;

public class KettleOperationListener implements TransListener, JobListener {

    /**
     * Receives the finish notification; it is set once in the constructor.
     */
    KettleOperationExecutor operationExecutor;

    public KettleOperationListener(KettleOperationExecutor operationExecutor) {
        this.operationExecutor = operationExecutor;
    }

    @Override
    public void jobFinished(Job job) throws KettleException {
        operationExecutor.notifyThatExecutionIsFinished();
    }

    @Override
    public void jobStarted(Job job) throws KettleException {
        // do nothing
    }

    @Override
    public void transFinished(Trans trans) throws KettleException {
        operationExecutor.notifyThatExecutionIsFinished();
    }

    @Override
    public void transActive(Trans trans) {
        // do nothing
    }

    @Override
    public void transStarted(Trans trans) throws KettleException {
        // do nothing
    }
}
