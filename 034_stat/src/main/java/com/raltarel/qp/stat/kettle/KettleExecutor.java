/*
 * Base for executors that start a Kettle operation and block until it ends. Subclasses report
 * whether the operation has finished and name its type, and notifyThatExecutionIsFinished sets the
 * shared flag. waitUntilFinished polls both the flag and the subclass check until a deadline.
 * Subclasses store the exit status in resultCode for getResultCode to return.
 */
package com.raltarel.qp.stat.kettle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KettleExecutor implements KettleOperationExecutor {

    private static Logger log = LoggerFactory.getLogger(KettleExecutor.class);
    /**
     * Pause between polls while the execution is still running.
     */
    private Long SLEEP_INTERVAL_MS = 100L;
    protected int resultCode = 0;  // NOSONAR

    protected boolean hasKettleFinishedNotificationArrived;

    public abstract boolean isKettleExecutionFinished();

    public abstract String getExecutionType();

    protected void waitUntilFinished(Integer timeout) {

        String executionType = getExecutionType();
        log.trace("Sleeping while waiting for " + executionType);
        // Turns seconds into a wall-clock deadline: a timeout of 600 gives now plus 600000 ms.
        Long stopTime = System.currentTimeMillis() + timeout * 1000;
        try {
            while (!hasKettleFinishedNotificationArrived && System.currentTimeMillis() < stopTime) {
                if (!isKettleExecutionFinished()) {
                    Thread.sleep(SLEEP_INTERVAL_MS);
                }
            }
            log.trace("Finished sleeping while waiting for {},"
                      + " hasKettleFinishedNotificationArrived:{}, {} stopped or finished:{} ",
                      executionType, hasKettleFinishedNotificationArrived, executionType, isKettleExecutionFinished());

        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the caller then inspects the execution as it
            // stands.
            log.trace("Sleeping was interrupted.");
        }
    }

    @Override
    public void notifyThatExecutionIsFinished() {
        hasKettleFinishedNotificationArrived = true;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }
}
