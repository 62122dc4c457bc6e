/*
 * Consumes JMS messages whose string property "payload" holds JSON for a KettleJobData, and runs
 * the Kettle job it names through KettleRunner at the job folder path plus the job filename. init
 * must run first: it resolves the folder, creates the runner and loads the job configuration.
 * Per-path semaphores in static maps, shared by every instance, let one run per path at a time.
 * Batch messages must first take a second, two-permit semaphore, so a third concurrent batch
 * message for a path is dropped. A static map of processed-event counts decides whether a batch
 * trigger without events is worth running. Failed messages carrying exactly one event are handed
 * to FailedJobManager.
 */
package com.raltarel.qp.stat.kettle;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.kettle.configuration.KettleJob;
import com.raltarel.qp.stat.kettle.configuration.KettleJobConfiguration;
import com.raltarel.qp.stat.kettle.configuration.KettleJobValidationException;
import com.raltarel.qp.stat.kettle.configuration.KettlePathUtil;
import com.raltarel.qp.stat.kettle.jms.KettleJobData;
import com.raltarel.qp.stat.messages.MessageListenerErrorHandler;
import com.raltarel.qp.stat.messages.StatMessageListenerController;
import com.raltarel.qp.stat.shared.FailedJobManager;
import com.raltarel.qp.stat.util.DatabaseLimitUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.annotation.PostConstruct;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
public class KettleJobMessageListener extends MessageListenerErrorHandler implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(KettleJobMessageListener.class);
    /**
     * Names of the Kettle parameters filled from KettleJobData for single-event jobs; batch_limit
     * is set for jobs that have a batch limit.
     */
    public static final String PARAMETER_SERVICE_POINT_TRANSACTION_ID = "servicepoint_transaction_id";
    public static final String PARAMETER_VISIT_TRANSACTION_ID = "visit_transaction_id";
    public static final String PARAMETER_STAFF_TRANSACTION_ID = "staff_transaction_id";
    public static final String PARAMETER_BRANCH_ID = "branch_id";
    public static final String PARAMETER_EVENT_ID = "event_id";
    public static final String PARAMETER_BATCH_LIMIT = "batch_limit";

    // if timeout not defined in kettle job configuration, use a default of 10 minutes.
    public static final Integer DEFAULT_JOB_TIMEOUT = 600;

    /**
     * Permits of the per-path semaphore that batch messages must take first: one for the running
     * message and one for a waiting message.
     */
    public static final Integer NO_OF_THREADS_PER_BATCH_JOB = 2;

    /**
     * Permits of the per-path running lock, so one job per file path runs at a time.
     */
    public static final Integer NO_OF_CONCURRENT_JOBS = 1;

    private FailedJobManager failedJobManager;
    private DefaultMessageListenerContainer kettleJobJmsContainer;

    @Autowired
    private StatMessageListenerController statMessageListenerController;

    @Autowired
    private DatabaseLimitUtil databaseLimitUtil;

    /**
     * Events processed by the last run of each job path, read by isJobOkToRun; static, so shared
     * by every instance.
     */
    private static Map<String, Integer> numberOfProcessedEventsPerJob = new ConcurrentHashMap<>();
    /**
     * Per-path semaphores, created lazily by ensureLockExists and never removed.
     */
    private static Map<String, Semaphore> jobQueueingAndRunningLocks = new ConcurrentHashMap<>();
    private static Map<String, Semaphore> jobRunningLocks = new ConcurrentHashMap<>();

    private KettleRunner kettleRunner;
    private String kettleJobPathFolder;
    private KettleJobConfiguration kettleJobConfiguration;

    @PostConstruct
    public void init() {
        try {
            kettleJobPathFolder = new KettlePathUtil().getKettleJobFolderPath();
            kettleRunner = new KettleRunner();
            loadKettleJobConfiguration();
        } catch (KettleJobValidationException e) {
            throw new RuntimeException("Failed to load kettle configuration during startup.", e);
        }
    }

    private void loadKettleJobConfiguration() throws KettleJobValidationException {
        kettleJobConfiguration = new KettleJobConfiguration(kettleJobPathFolder);
        kettleJobConfiguration.load();
    }

    @Override
    public void onMessage(Message message) {
        // Starts true so that a payload which cannot be read or converted is still saved as a
        // failed job; it turns false once the data shows anything other than exactly one event.
        boolean shouldBeResent = true;
        String payload = "";
        try {
            // The JSON travels in a string property rather than in the message body.
            payload = message.getStringProperty("payload");

            // A message without payload is only logged; it is not processed or saved.
            if (payload != null) {
                KettleJobData kettleJobData = JsonUtil.convert(payload, KettleJobData.class);
                if (!shouldBeResent(kettleJobData)) {
                    shouldBeResent = false;
                }
                log.debug("Kettle job message received: " + kettleJobData.toString());
                processKettleMessage(message, kettleJobData);

            } else {
                log.warn("Received message {} without payload", message);
            }

        } catch (Exception e) {
            log.error("Error getting message: " + payload, QException.getQPStackTrace(e));
            if (shouldBeResent) {
                log.error("Attempting to store failed job to table failed_job " + message, QException.getQPStackTrace(e));
                // Saved without KettleJobData because the failure may have happened before the
                // payload was converted.
                failedJobManager.saveFailedMessage(message, null, e, kettleJobJmsContainer);
            }
        }
    }

    /**
     * Only save failing jobs that are intended to run immediately to the failed_job table.
     * @param kettleJobData The KettleJobData to check numberOfEvents for.
     * @return true if received KettleJobData has 1 event.
     */
    private boolean shouldBeResent(KettleJobData kettleJobData) {
        // A null event count counts as not one, so such messages are not saved.
        return kettleJobData.getNumberOfEvents() != null && kettleJobData.getNumberOfEvents() == 1;
    }

    /**
     * Processes a kettle job message received from the queue.
     * @param message the message received on queue.
     */
    protected void processKettleMessage(Message message, KettleJobData kettleJobData) {
        KettleJob job = kettleJobData.getKettleJob();
        // No separator is inserted between the folder and the filename.
        String fullFilePath = kettleJobPathFolder + job.getFilename();
        Semaphore onlyOneWorkingAndOneQueueing = null;
        Semaphore onlyOneWorking = null;
        boolean semaphoreAcquired = false;

        try {
            // Runs on every message before the timeout is looked up in the configuration.
            kettleJobConfiguration.update();

            Integer timeout = getKettleJobTimeoutFromConfiguration(kettleJobData);

            ensureLockExists(fullFilePath);
            onlyOneWorkingAndOneQueueing = jobQueueingAndRunningLocks.get(fullFilePath);
            // Single-event jobs skip the queueing semaphore and wait only on the running lock,
            // while batch jobs take a queueing permit without blocking. For example, with three
            // batch messages for one path, the first runs, the second holds the other permit and
            // blocks on the running lock, and the third finds no permit and returns.
            if (!isInSingleEventMode(job)) {
                semaphoreAcquired = onlyOneWorkingAndOneQueueing.tryAcquire();

                if (!semaphoreAcquired) {
                    // Skip execution, too many jobs already in queue
                    log.debug("Skipping execution of batch-type job {}, too many jobs in queue already.", job.getFilename());
                    // The finally block releases nothing on this path, since no permit was taken.
                    return;
                }
            }

            onlyOneWorking = jobRunningLocks.get(fullFilePath);
            // Blocks until no job is running for this path.
            onlyOneWorking.acquire();

            Map<String, String> params = compileParametersForKettleOperation(kettleJobData, job);
            if (isJobOkToRun(kettleJobData, fullFilePath)) {
                log.debug("Starting to process job: {}, with kettleJobData: {}", fullFilePath, kettleJobData);
                int eventsProcessed = kettleRunner.run(fullFilePath, params, timeout);
                // Marks the KettleJob object carried by this message.
                job.setJobState(KettleJob.JobState.SUCCESS);
                // Counts are stored only after a run that did not throw.
                storeNumberOfProcessedEvents(eventsProcessed, fullFilePath);
                log.debug("Processed job: {} with result count {}", fullFilePath, eventsProcessed);
            } else {
                log.debug("Job: {} not ok to run with kettleJobData: {}", fullFilePath, kettleJobData);
            }
        } catch (Exception e) {
            logJobErrorMessage(kettleJobData, job.getFilename(), e);
            // Only single-event messages are saved for resending; failed batch triggers are only
            // logged.
            if (shouldBeResent(kettleJobData)) {
                failedJobManager.saveFailedMessage(message, kettleJobData, e, kettleJobJmsContainer);
            }
        } finally {
            try {
                // The queueing permit is returned only when tryAcquire succeeded, so single-event
                // jobs never add permits to it.
                if (semaphoreAcquired && onlyOneWorkingAndOneQueueing != null) {
                    onlyOneWorkingAndOneQueueing.release();
                }
                if (onlyOneWorking != null) {
                    onlyOneWorking.release();
                }
            } catch (Exception releaseException) {
                // The full stack trace is logged only at debug level.
                if (log.isDebugEnabled()) {
                    log.debug("An exception occurred while trying to release the kettle semaphore.", releaseException);
                } else {
                    log.warn("An exception occurred while trying to release the kettle semaphore. Error: {}", releaseException.getMessage());
                }
            }
        }
    }

    /**
     * Scans every configured job, and the last one with the same filename and a non-null timeout
     * wins. For example, no match leaves 600 seconds, and a match with 120 gives 120.
     */
    private Integer getKettleJobTimeoutFromConfiguration(KettleJobData kettleJobData) {
        List<KettleJob> kettleJobs = kettleJobConfiguration.getConfiguredJobs();
        Integer kettleJobTimeout = DEFAULT_JOB_TIMEOUT;
        for (KettleJob kettleJob : kettleJobs) {
            if (isKettleJobTimeoutConfigured(kettleJobData, kettleJob)) {
                kettleJobTimeout = kettleJob.getTimeout();
            }
        }
        return kettleJobTimeout;
    }

    private boolean isKettleJobTimeoutConfigured(KettleJobData kettleJobData, KettleJob kettleJob) {
        return isKettleJobInKettleJobData(kettleJob, kettleJobData) && hasConfiguredTimeout(kettleJob);
    }

    private boolean isKettleJobInKettleJobData(KettleJob kettleJob, KettleJobData kettleJobData) {
        return kettleJob.getFilename().equals(kettleJobData.getKettleJob().getFilename());
    }

    private boolean hasConfiguredTimeout(KettleJob kettleJob) {
        return kettleJob.getTimeout() != null;
    }

    /**
     * Ensure allowed number of concurrent jobs
     *
     * @param fullFilePath The full path including job filename
     */
    private void ensureLockExists(String fullFilePath) {
        // Locking the map makes check-and-create atomic, so concurrent first messages for a path
        // share one pair of semaphores.
        synchronized (jobQueueingAndRunningLocks) {
            if (!jobQueueingAndRunningLocks.containsKey(fullFilePath)) {
                // Fair semaphores hand out permits in arrival order.
                jobQueueingAndRunningLocks.put(fullFilePath, new Semaphore(NO_OF_THREADS_PER_BATCH_JOB, true));
            }

            if (!jobRunningLocks.containsKey(fullFilePath)) {
                jobRunningLocks.put(fullFilePath, new Semaphore(NO_OF_CONCURRENT_JOBS, true));
            }
        }
    }


    /**
     * Job should only be run if:
     * 1) There actually is any data to run the job on
     * 2) Job has never been executed before or previously processed at least one event
     * 3) Job is configured to run in a single event mode
     * 4) Job runs on clock only
     *
     * @param kettleJobData the data controlling if the job should be run
     * @return true if and only if job is ok to run
     */
    protected boolean isJobOkToRun(KettleJobData kettleJobData, String jobFilePath) {
        // Any one condition is enough. For example, a batch job is skipped when its message has
        // zero events, its last run processed 0 events, its maxEventsBeforeProcessing is 5 and an
        // event type is set.
        return (kettleJobData.getNumberOfEvents() != null && kettleJobData.getNumberOfEvents() > 0)
                || hasJobNeverExecutedOrHasPreviouslyProcessedAtLeastOneEvent(jobFilePath)
                || isInSingleEventMode(kettleJobData.getKettleJob())
                || doesJobRunOnClockOnly(kettleJobData);
    }

    private boolean doesJobRunOnClockOnly(KettleJobData kettleJobData) {
        // Neither an event type nor an event threshold is set.
        return (kettleJobData.getJobEventType() == null) && (kettleJobData.getKettleJob().getMaxEventsBeforeProcessing() == null);
    }

    private boolean hasJobNeverExecutedOrHasPreviouslyProcessedAtLeastOneEvent(String jobFilePath) {
        Integer previousAmount = numberOfProcessedEventsPerJob.get(jobFilePath);
        // Null means the job has no stored count, either because it never ran or because another
        // job's run that processed events cleared the map.
        return previousAmount == null || previousAmount > 0;
    }

    /**
     * For example, if job A stored 0 and then job B processes 3 events, the map holds only B=3, so
     * A has no count and is allowed to run on its next trigger.
     */
    protected void storeNumberOfProcessedEvents(int eventsProcessed, String fullFilePath) {
        // When events were processed, the stored counts of all jobs are reset.
        if (eventsProcessed > 0) {
            numberOfProcessedEventsPerJob = new ConcurrentHashMap<>();
        }

        numberOfProcessedEventsPerJob.put(fullFilePath, eventsProcessed);
    }

    private void logJobErrorMessage(KettleJobData kettleJobData, String filename, Exception error) {
        // Logs the ids only; the stack trace follows at debug level.
        log.error("Error occurred while processing job/transformation [{}] Branch id [{}], "
                + "staff transaction id [{}],service point transaction id [{}]. Error: {}",
                filename, kettleJobData.getBranchId(), kettleJobData.getStaffTransactionId(),
                kettleJobData.getServicePointTransactionId(), error.getMessage());

        if (log.isDebugEnabled()) {
            log.debug("Error occurred while processing job/transformation [" + filename + "]",
                    error);
        }
    }

    /**
     * Creates a map of parameters based on what called the kettle operation.
     * Example: servicePointTransactionId will be mapped
     * to the parameter servicepoint_transaction_id in the job.
     *
     * @param kettleJobData the data containing the parameters
     * @param kettleJob the kettle job to compile parameters for
     * @return map of parameters
     */
    protected Map<String, String> compileParametersForKettleOperation(KettleJobData kettleJobData, KettleJob kettleJob) {
        // Batch limit entries are added after the single-event ones and win on equal keys.
        Map<String, String> jobParameters = new HashMap<>();

        if (isInSingleEventMode(kettleJob)) {
            jobParameters.putAll(getSingleModeEventParameters(kettleJobData));
        }

        // Add common parameters
        jobParameters.putAll(getBatchLimitParameters(kettleJob));

        return jobParameters;
    }

    private Map<String, String> getBatchLimitParameters(KettleJob job) {
        Map<String, String> params = new HashMap<>();
        if (job.getBatchLimit() != null) {
            params.put(PARAMETER_BATCH_LIMIT, Integer.toString(job.getBatchLimit()));
            // batch_limit carries the limit as text, alongside the limit statements the database
            // utility returns for it.
            params.putAll(databaseLimitUtil.getLimitStatements(job.getBatchLimit()));
        } else {
            // No batch limit configured, use statements without limit
            params.putAll(databaseLimitUtil.getNoLimitStatements());
        }
        return params;
    }

    private Map<String, String> getSingleModeEventParameters(KettleJobData kettleJobData) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAMETER_SERVICE_POINT_TRANSACTION_ID, Long.toString(kettleJobData.getServicePointTransactionId()));
        Long visitTransactionId = kettleJobData.getVisitTransactionId();
        // A missing visit id is stored as a null value rather than left out, while branch and
        // event ids are left out when absent.
        params.put(PARAMETER_VISIT_TRANSACTION_ID, (visitTransactionId != null) ? visitTransactionId.toString() : null);
        params.put(PARAMETER_STAFF_TRANSACTION_ID, Long.toString(kettleJobData.getStaffTransactionId()));
        if (kettleJobData.getBranchId() != null) {
            params.put(PARAMETER_BRANCH_ID, Integer.toString(kettleJobData.getBranchId()));
        }
        if (kettleJobData.getEventId() != null) {
            params.put(PARAMETER_EVENT_ID, Long.toString(kettleJobData.getEventId()));
        }
        return params;
    }

    private boolean isInSingleEventMode(KettleJob job) {
        // Exactly one event before processing means each event runs the job on its own.
        return (job.getMaxEventsBeforeProcessing() != null && job.getMaxEventsBeforeProcessing() == 1);
    }


    /**
     * Replaces the runner that init creates; a call made before init is overwritten by it.
     */
    public void setKettleRunner(KettleRunner kettleRunner) {
        this.kettleRunner = kettleRunner;
    }

    @Autowired
    public void setFailedJobManager(FailedJobManager failedJobManager) {
        this.failedJobManager = failedJobManager;
    }

    @Autowired
    public void setKettleJobJmsContainer(DefaultMessageListenerContainer kettleJobJmsContainer) {
        this.kettleJobJmsContainer = kettleJobJmsContainer;
    }

    public DefaultMessageListenerContainer getKettleJobJmsContainer() {
        return kettleJobJmsContainer;
    }

    protected StatMessageListenerController getStatMessageListenerController() {
        return statMessageListenerController;
    }

    public KettleRunner getKettleRunner() {
        return kettleRunner;
    }

    public void setDatabaseLimitUtil(DatabaseLimitUtil databaseLimitUtil) {
        this.databaseLimitUtil = databaseLimitUtil;
    }

    public void setKettleJobConfiguration(KettleJobConfiguration kettleJobConfiguration) {
        this.kettleJobConfiguration = kettleJobConfiguration;
    }

    /**
     * True when any path's running lock has no permit left, meaning a job holds it; the result can
     * change right after it is returned.
     */
    public boolean isJobsRunning() {
        for (Map.Entry<String, Semaphore> entry : jobRunningLocks.entrySet()) {
            Semaphore semaphore = entry.getValue();
            if (isSemaphoreInUse(semaphore)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSemaphoreInUse(Semaphore semaphore) {
        return semaphore.availablePermits() == 0;
    }
}
