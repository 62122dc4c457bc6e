/*
 * Trims throwables for logging by passing exceptions to QException.getQPStackTrace and leaving
 * errors untouched.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.exception.QException;

/**
 * Shortens stack traces for logging.
 */
public class ExceptionUtil {

    /**
     * The throwable with a stack trace cut down to the frames of the product's own classes, as
     * QException.getQPStackTrace makes it; an Error is returned as it is.
     */
    public static Throwable getQStackTrace(Throwable throwable) {
        // getQPStackTrace takes an Exception, so Errors and other throwables skip it.
        if (throwable instanceof Exception) {
            return QException.getQPStackTrace((Exception) throwable);
        }
        return throwable;
    }
}
