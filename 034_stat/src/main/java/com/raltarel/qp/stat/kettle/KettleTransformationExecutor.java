/*
 * Runs one Kettle transformation file synchronously with a timeout. run builds the transformation
 * from the path and copies the caller's parameters into it. It registers a listener that receives
 * this executor, starts the transformation, waits, and turns a timeout or a nonzero error count
 * into KettleRunnerException. On success it stores the exit status in the inherited resultCode and
 * returns the number of result rows. The last transformation stays in a field, so
 * isKettleExecutionFinished reports on the most recent run.
 */
package com.raltarel.qp.stat.kettle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KettleTransformationExecutor extends KettleExecutor {

    private static final Logger log = LoggerFactory.getLogger(KettleTransformationExecutor.class);

    /**
     * Null until the first run and replaced by each later run; isKettleExecutionFinished reads it.
     */
    private Trans transformation;

    /**
     * {@inheritDoc}
     */
    @Override
    public int run(String operationFilePath, Map<String, String> parameters, Integer timeoutInSeconds)
            throws KettleRunnerException {
        try {
            TransMeta transMeta = new TransMeta(operationFilePath);
            transformation = new Trans(transMeta);

            // Variables, parameters and the listener are all attached before execute, so they are
            // in place when the steps start.
            addTransformationVariables(transformation, parameters);
            addTransformationListener(transformation);

            log.debug("Running kettle transformation: {} with parameters: {} and timeout: {}",
                    operationFilePath, parameters, timeoutInSeconds);
            long startTime = System.currentTimeMillis();
            // Starts the transformation with no command-line arguments; completion is then awaited
            // by waitUntilFinished.
            transformation.execute(new String[]{});
            waitUntilFinished(timeoutInSeconds);
            // The measured time covers both the start call and the wait, so it is close to the
            // timeout when the run times out.
            long executionTime = System.currentTimeMillis() - startTime;
            this.logTransformationState(transformation, executionTime);
            // A transformation still running after the wait counts as timed out: it is stopped
            // first, then the exception is thrown, so no steps keep running after run returns.
            if (!transformation.isFinishedOrStopped()) {
                log.debug("Execution of transformation [{}] did not finish within defined timeout [{}]",
                        transformation.getFilename(), timeoutInSeconds);
                transformation.stopAll();
                throw new KettleRunnerException("Transformation " + transformation.getFilename() + " timed out.");
            }
            // Checked only once the run is complete; any error count above zero fails the call
            // even when rows were produced.
            if (transformation.getErrors() > 0) {
                log.debug("There were [{}] number of errors when executing transformation [{}]",
                        transformation.getErrors(), transformation.getFilename());
                throw new KettleRunnerException(
                        "There were " + transformation.getErrors() + " errors while running the transformation");
            }
            //return result
            resultCode = transformation.getResult().getExitStatus();
            // The caller gets the size of the result row list, for example 3 for three rows; the
            // exit status is available separately through resultCode.
            return transformation.getResult().getRows().size();
        } catch (KettleException e) {
            // Any KettleException from building, configuring or running is logged with its message
            // and reported as a KettleRunnerException with a generic text.
            log.error("Error occurred while running kettle transformation [{}]. Error: {}",
                    operationFilePath, e.getMessage());
            throw new KettleRunnerException("Exception occurred when running kettle transformation");
        }
    }

    private void addTransformationListener(Trans trans) {
        KettleOperationListener listener = new KettleOperationListener(this);
        trans.addTransListener(listener);
    }

    @Override
    public boolean isKettleExecutionFinished() {
        // False before any run has started, because the field is still null.
        return transformation != null && transformation.isFinishedOrStopped();
    }

    @Override
    public String getExecutionType() {
        return "transformation";
    }

    /**
     * A null map sets nothing. Each entry always becomes a variable, and it also becomes a
     * parameter when its key is among the declared parameters; an UnknownParamException is logged
     * and the remaining entries are still applied.
     */
    private void addTransformationVariables(Trans trans, Map<String, String> transformationParameters) {
        if (transformationParameters != null) {
            List<String> transformationParameterDefinitions = getParameterDefinitions(trans);
            for (String key : transformationParameters.keySet()) {
                String value = transformationParameters.get(key);
                trans.setVariable(key, value);
                // Also set as a parameter when the transformation declares one with this name
                if (transformationParameterDefinitions.contains(key)) {
                    try {
                        trans.setParameterValue(key, value);
                    } catch (UnknownParamException e) {
                        log.warn("Cannot set transformation parameter {} to {} for transformation {}",
                                key, value, trans.getName());
                    }
                }

            }
        }
    }

    /**
     * Copies the declared parameter names into a list; a null listing gives an empty list, so the
     * contains check in addTransformationVariables never sees null.
     */
    private List<String> getParameterDefinitions(Trans trans) {
        List<String> transformationParameterDefinitions = new ArrayList<String>();
        if (trans.listParameters() != null) {
            for (String parameter : trans.listParameters()) {
                transformationParameterDefinitions.add(parameter);
            }
        }
        return transformationParameterDefinitions;
    }

    private void logTransformationState(Trans trans, long jobTime) {
        if (log.isDebugEnabled()) {
            // The message is built only at debug level, and the duration part is appended only
            // when trace is also enabled.
            log.debug("Transformation [{}], errors [{}], exit status [{}], status [{}]{}",
                    trans.getFilename(),
                    trans.getErrors(),
                    trans.getResult().getExitStatus(),
                    trans.getStatus(),
                    log.isTraceEnabled() ? ", duration [" + jobTime + " ms]" : "");
        }
    }

}
