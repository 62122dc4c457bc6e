package org.pentaho.di.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.parameters.UnknownParamException;

/**
 * Stand-in for Kettle's Job (see org.pentaho.di.core.KettleEnvironment). There is no engine to
 * run the job's entries, so start() ends the job at once with one error and a failed result.
 */
public class Job {

    private final JobMeta jobMeta;
    private final Map<String, String> variables = new HashMap<String, String>();
    private final List<JobListener> listeners = new ArrayList<JobListener>();
    private int errors;
    private Result result;
    private String status = "Waiting";

    public Job(Object repository, JobMeta jobMeta) {
        this.jobMeta = jobMeta;
    }

    public JobMeta getJobMeta() {
        return jobMeta;
    }

    public String getName() {
        return getFilename();
    }

    public String getFilename() {
        return jobMeta.getFilename();
    }

    public void setVariable(String key, String value) {
        variables.put(key, value);
    }

    public String[] listParameters() {
        return jobMeta.listParameters();
    }

    public void setParameterValue(String key, String value) throws UnknownParamException {
        jobMeta.setParameterValue(key, value);
    }

    public void addJobListener(JobListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs synchronously and always ends with one error, calling jobStarted then jobFinished on
     * each listener; Kettle's Job is a thread, and start() launches it.
     */
    public void start() {
        errors = 1;
        result = new Result(1);
        status = "Finished (with errors): no Kettle engine to run " + getFilename();
        for (JobListener listener : listeners) {
            try {
                listener.jobStarted(this);
                listener.jobFinished(this);
            } catch (KettleException e) {
                errors++;
            }
        }
    }

    /**
     * Always false here, since start() has already finished.
     */
    public boolean isActive() {
        return false;
    }

    public void stopAll() {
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
