/*
 * Pauses a retry loop for a fixed number of milliseconds and reports whether the caller should
 * give up.
 */
package com.raltarel.qp.util;

/**
 * Waits a fixed time between retries.
 */
public class Sleeper {

    private final long millis;

    public Sleeper(long millis) {
        this.millis = millis;
    }

    /**
     * Sleeps the configured time.
     *
     * @return true if the wait was interrupted, so the caller should stop retrying
     */
    public boolean sleep() {
        try {
            Thread.sleep(millis);
            return false;
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag, so it is set again here and code
            // further up the stack still sees the interruption.
            Thread.currentThread().interrupt();
            return true;
        }
    }
}
