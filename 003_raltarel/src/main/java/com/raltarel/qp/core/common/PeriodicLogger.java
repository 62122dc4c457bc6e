/*
 * Throttles log output per message key. Each key maps to a two-slot array holding the time it was
 * last written and the number of repeats suppressed since then. log reads and replaces that entry
 * under a lock, then writes outside the lock through the slf4j Logger at the message's level.
 */
package com.raltarel.qp.core.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Writes a repeated message at most once per period: the first occurrence is logged, repeats
 * within the period are only counted, and the next one logged after the period tells how many
 * were left out.
 */
public class PeriodicLogger {

    public enum LogLevel {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    public static final long DEFAULT_PERIOD_MILLIS = 60000L;

    private final Logger log;

    private final long periodMillis;

    /**
     * Slot 0 is the time of the last write in milliseconds, slot 1 the count of suppressed
     * repeats; entries are never removed.
     */
    private final Map<String, long[]> lastLogged = new ConcurrentHashMap<>();

    public PeriodicLogger(Logger log) {
        this(log, DEFAULT_PERIOD_MILLIS);
    }

    public PeriodicLogger(Logger log, long periodMillis) {
        this.log = log;
        this.periodMillis = periodMillis;
    }

    /**
     * Logs the message unless one with the same key was logged within the period.
     *
     * @return true if the message was written
     */
    public boolean log(PeriodicLogMessage message) {
        long now = System.currentTimeMillis();
        long suppressed;
        // The synchronized block makes the check, the increment and the replacement one step,
        // which the ConcurrentHashMap alone would not give for the contents of the array.
        synchronized (lastLogged) {
            long[] entry = lastLogged.get(message.getKey());
            // e.g. with the 60000 ms default, a write at 0 s and repeats at 10 s and 30 s are only
            // counted (entry[1] = 2). A call at 61 s is written with "(repeated 2 times since last
            // logged)" and starts a fresh entry.
            if (entry != null && now - entry[0] < periodMillis) {
                entry[1]++;
                return false;
            }
            suppressed = entry != null ? entry[1] : 0;
            lastLogged.put(message.getKey(), new long[] { now, 0 });
        }
        String text = suppressed > 0 ? message.getMessage() + " (repeated " + suppressed + " times since last logged)"
                : message.getMessage();
        write(message.getLogLevel(), text, message.getThrowable());
        return true;
    }

    private void write(LogLevel level, String text, Throwable t) {
        switch (level) {
        case TRACE:
            log.trace(text, t);
            break;
        case DEBUG:
            log.debug(text, t);
            break;
        case INFO:
            log.info(text, t);
            break;
        case WARN:
            log.warn(text, t);
            break;
        // ERROR ends here; a null level throws NullPointerException at the switch.
        default:
            log.error(text, t);
        }
    }
}
