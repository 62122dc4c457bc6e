/*
 * Calls ConnectionManager.connect in a loop until it returns true or the running thread is
 * interrupted. After each failed or throwing attempt it sleeps a jittered interval.
 */
package com.raltarel.qp.core.websocket;

import com.raltarel.qp.core.api.ConnectionManager;

import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects an agent to the central server, trying again until it succeeds or the thread is
 * interrupted. Between attempts it waits the retry interval plus a random part of up to the
 * distribution, so that many agents do not all reconnect at once.
 */
public class ConnectToCentralTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ConnectToCentralTask.class);

    private final ConnectionManager connectionManager;

    private final long retryIntervalMs;

    private final long retryDistributionMs;

    public ConnectToCentralTask(ConnectionManager connectionManager, long retryIntervalMs, long retryDistributionMs) {
        this.connectionManager = connectionManager;
        this.retryIntervalMs = retryIntervalMs;
        this.retryDistributionMs = retryDistributionMs;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // A false result and a runtime exception both count as a failed attempt. The
                // exception is logged by its message only.
                if (connectionManager.connect()) {
                    log.info("Connected to central");
                    return;
                }
            } catch (RuntimeException e) {
                log.warn("Connecting to central failed: {}", e.getMessage());
            }
            // nextLong needs a positive bound, hence the check. With 30000 and 10000 the wait is
            // 30000 to 39999 ms, and a distribution of 0 or less gives exactly the interval.
            long wait = retryIntervalMs + (retryDistributionMs > 0 ? ThreadLocalRandom.current().nextLong(retryDistributionMs) : 0);
            log.debug("Not connected to central, next attempt in {} ms", wait);
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so the loop condition ends the
                // task instead of trying again.
                Thread.currentThread().interrupt();
            }
        }
    }
}
