package com.raltarel.qp.stat.kettle;

import java.util.Map;

/**
 * Interface for running a kettle operation, job or transformation.
 */
public interface KettleOperationExecutor {

    /**
     * Runs a kettle operation
     *
     * @param operationFileFullPath kettle operation to be started
     * @param parameters            Plain transformation parameters that is used to interact with the executable
     * @param timeoutInSeconds      in how many seconds operator get cancelled if still running
     * @return status code from the executable
     */
    int run(String operationFileFullPath, Map<String, String> parameters, Integer timeoutInSeconds)
            throws KettleRunnerException;

    /**
     * After {@link KettleOperationExecutor#run(String, java.util.Map, Integer)} method has completed executing, it sets this
     * result code
     * @return error code reflecting success or error
     */
    int getResultCode();

    /**
     * Marks that operation has finished running in Kettle
     */
    void notifyThatExecutionIsFinished();
}
