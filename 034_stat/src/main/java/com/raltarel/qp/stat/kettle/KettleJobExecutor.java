/*
 * Runs one Kettle job file and reports its outcome. run loads the job definition, passes the given
 * map in as variables and declared parameters, and registers a KettleOperationListener built with
 * this executor. It then starts the job and blocks in waitUntilFinished. Afterwards a job that is
 * still active counts as timed out and is stopped, and any error count fails the run. Otherwise
 * the exit status goes to resultCode and the result row count is returned. The job field is shared
 * with isKettleExecutionFinished, which the base class polls while waiting.
 */
package com.raltarel.qp.stat.kettle;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KettleJobExecutor extends KettleExecutor {


    private static final Logger log = LoggerFactory.getLogger(KettleJobExecutor.class);
    private Job job;

    /**
     * Runs the kettle job
     * @param operationFilePath the path to the job
     * @param parameters a map of kettle parameters
     * @param timeoutInSeconds the timeout for running the job
     * @return the number of result rows of the job
     * @throws KettleRunnerException if the job times out, has errors or cannot be run
     */
    @Override
    public int run(String operationFilePath, Map<String, String> parameters, Integer timeoutInSeconds) throws KettleRunnerException {
        try {
            // No repository is given, so the definition is read from the file path.
            JobMeta jobMeta = new JobMeta(operationFilePath, null);
            job = new Job(null, jobMeta);
            // Variables and the listener are attached before start so the job sees them from its
            // first step.
            addJobVariables(job, parameters);
            addJobListener(job);
            log.debug("Running kettle job: {} with parameters: {} and timeout: {}", operationFilePath, parameters, timeoutInSeconds);
            long startTime = System.currentTimeMillis();
            job.start();
            waitUntilFinished(timeoutInSeconds);
            long executionTime = System.currentTimeMillis() - startTime;
            logJobState(job, executionTime);
            // If the job is still active after the wait, the deadline has passed; the job is
            // stopped before the timeout is reported.
            if (job.isActive()) {
                log.debug("Job [{}] did not finish within defined timeout [{}]", job.getFilename(), timeoutInSeconds);
                // Try to stop running job
                job.stopAll();
                throw new KettleRunnerException("Job " + job.getFilename() + " timed out.");
            }
            if (job.getErrors() > 0) {
                log.debug("There were [{}] number of errors when executing job [{}]", job.getErrors(), job.getFilename());
                throw new KettleRunnerException("There were " + job.getErrors() + " errors while running the job");
            }

            // Reached only when there were no errors. For example, exit status 0 and three result
            // rows give resultCode 0 and a return value of 3.
            resultCode = job.getResult().getExitStatus();
            return job.getResult().getRows().size();
        } catch (KettleException e) {
            // KettleExceptions from loading or running the job are logged and rethrown as
            // KettleRunnerException.
            log.error("Error occurred while running kettle job [{}]. Error: {}", operationFilePath, e.getMessage());
            throw new KettleRunnerException("Exception occurred when running kettle job");
        }
    }

    private void addJobListener(Job job) {
        KettleOperationListener listener = new KettleOperationListener(this);
        job.addJobListener(listener);
    }

    /**
     * Every entry becomes a job variable. Only keys declared as parameters on the job or its meta
     * are also set as parameter values on both. A null map sets nothing, and an unknown-parameter
     * failure is logged and that key is skipped.
     */
    private void addJobVariables(Job job, Map<String, String> jobParameters) {
        if (jobParameters != null) {
            Set<String> jobParameterDefinitions = getParameterDefinitions(job);
            for (String key : jobParameters.keySet()) {
                String value = jobParameters.get(key);
                job.setVariable(key, value);
                if (jobParameterDefinitions.contains(key)) {
                    try {
                        job.getJobMeta().setParameterValue(key, value);
                        job.setParameterValue(key, value);
                    } catch (UnknownParamException e) {
                        log.warn("Cannot set transformation parameter {} to {} for job {}", key, value, job.getName());
                    }
                }
            }
        }
    }

    /**
     * Union of the parameter names declared on the job and on its meta; the set keeps one copy of
     * a name listed by both.
     */
    private Set<String> getParameterDefinitions(Job job) {
        Set<String> transformationParameterDefinitions = new HashSet<>();
        addDefinedJobParameters(job, transformationParameterDefinitions);
        addDefinedJobMetaParameters(job, transformationParameterDefinitions);
        return transformationParameterDefinitions;
    }

    private void addDefinedJobMetaParameters(Job job, Set<String> transformationParameterDefinitions) {
        if (job.getJobMeta() != null && job.getJobMeta().listParameters() != null) {
            for (String parameter : job.getJobMeta().listParameters()) {
                transformationParameterDefinitions.add(parameter);
            }
        }
    }

    private void addDefinedJobParameters(Job job, Set<String> transformationParameterDefinitions) {
        if (job.listParameters() != null) {
            for (String parameter : job.listParameters()) {
                transformationParameterDefinitions.add(parameter);
            }
        }
    }

    private void logJobState(Job job, long jobTime) {
        if (log.isDebugEnabled()) {
            // A null result is shown as unknown, and the duration is added only when trace logging
            // is on.
            log.debug("Kettle job [{}], errors [{}], exit status [{}], status [{}]{}",
                    job.getFilename(),
                    job.getErrors(),
                    (job.getResult() == null) ? "unknown" : job.getResult().getExitStatus(),
                    job.getStatus(),
                    ((log.isTraceEnabled()) ? ", duration [" + jobTime + " ms]" : ""));
        }
    }

    @Override
    public boolean isKettleExecutionFinished() {
        // False until run has created a job; true once that job is no longer active.
        return job != null && !job.isActive();
    }

    @Override
    public String getExecutionType() {
        return "job";
    }
}
