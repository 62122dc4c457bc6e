package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.parameters.UnknownParamException;

/**
 * Stand-in for Kettle's Trans (see org.pentaho.di.core.KettleEnvironment). There is no engine to
 * run the steps, so execute() ends the transformation at once with one error and a failed result.
 */
public class Trans {

    private final TransMeta transMeta;
    private final Map<String, String> variables = new HashMap<String, String>();
    private final List<TransListener> listeners = new ArrayList<TransListener>();
    private int errors;
    private Result result;
    private String status = "Waiting";
    private boolean finished;

    public Trans(TransMeta transMeta) {
        this.transMeta = transMeta;
    }

    public String getName() {
        return getFilename();
    }

    public String getFilename() {
        return transMeta.getFilename();
    }

    public void setVariable(String key, String value) {
        variables.put(key, value);
    }

    public String[] listParameters() {
        return new String[0];
    }

    public void setParameterValue(String key, String value) throws UnknownParamException {
        throw new UnknownParamException("Parameter '" + key + "' is not declared in " + getFilename());
    }

    public void addTransListener(TransListener listener) {
        listeners.add(listener);
    }

    /**
     * Finishes before returning, with one error and a failed result, calling transStarted then
     * transFinished on every listener; Kettle's execute starts step threads and returns while they
     * run.
     */
    public void execute(String[] arguments) throws KettleException {
        for (TransListener listener : listeners) {
            listener.transStarted(this);
        }
        errors = 1;
        result = new Result(1);
        status = "Finished (with errors): no Kettle engine to run " + getFilename();
        finished = true;
        for (TransListener listener : listeners) {
            listener.transFinished(this);
        }
    }

    public boolean isFinishedOrStopped() {
        return finished;
    }

    public void stopAll() {
        finished = true;
    }

    public int getErrors() {
        return errors;
    }

    public Result getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }
}
