/*
 * An immutable message read by PeriodicLogger: the key groups repeats, the text is what gets
 * written, and the level and the optional throwable choose how. All constructors funnel into the
 * four-argument one, which puts the message text in place of a null key.
 */
package com.raltarel.qp.core.common;

/**
 * A message for the PeriodicLogger. Messages with the same key count as repeats of one another;
 * without a key the message text is the key.
 */
public class PeriodicLogMessage {

    private final String key;

    private final String message;

    private final PeriodicLogger.LogLevel logLevel;

    private final Throwable throwable;

    public PeriodicLogMessage(String key, String message, PeriodicLogger.LogLevel logLevel, Throwable throwable) {
        // e.g. two messages "Disk full" without keys share the key "Disk full"; a message whose
        // text varies needs an explicit key for its occurrences to count as repeats.
        this.key = key != null ? key : message;
        this.message = message;
        this.logLevel = logLevel;
        this.throwable = throwable;
    }

    public PeriodicLogMessage(String key, String message, PeriodicLogger.LogLevel logLevel) {
        this(key, message, logLevel, null);
    }

    public PeriodicLogMessage(String message, PeriodicLogger.LogLevel logLevel, Throwable throwable) {
        this(null, message, logLevel, throwable);
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public PeriodicLogger.LogLevel getLogLevel() {
        return logLevel;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
