/*
 * Maps runtime exceptions, mostly JPA persistence errors, to QException objects carrying a
 * QExceptionCode picked from the exception's type. The three-argument createQException does all
 * the work. The other overloads pass a namespace of QPCore, a null parameter array, or both, and a
 * null array is turned into an empty one.
 */
package com.raltarel.qp.util;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import javax.persistence.LockTimeoutException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceException;
import javax.persistence.PessimisticLockException;
import javax.persistence.QueryTimeoutException;
import javax.persistence.TransactionRequiredException;

public class QExceptionUtil {

    /**
     * Utility method to convert a runtime exception to a QException
     *
     * @param namespace
     * @param runtimeException
     * @param parameters
     * @return
     */
    public static QException createQException(String namespace, RuntimeException runtimeException, String... parameters) {

        // E2000 is kept for any exception that none of the instanceof checks below match, e.g. a
        // plain NullPointerException.
        QExceptionCode exceptionCode = QExceptionCode.E2000;

        // The JPA exceptions tested first all extend PersistenceException, so they must stay ahead
        // of the generic PersistenceException branch or they would fall into it.
        if (runtimeException instanceof NoResultException) {
            exceptionCode = QExceptionCode.E2001;
        } else if (runtimeException instanceof NonUniqueResultException) {
            exceptionCode = QExceptionCode.E2002;
        } else if (runtimeException instanceof IllegalStateException) {
            exceptionCode = QExceptionCode.E2003;
        } else if (runtimeException instanceof QueryTimeoutException) {
            exceptionCode = QExceptionCode.E2004;
        } else if (runtimeException instanceof TransactionRequiredException) {
            exceptionCode = QExceptionCode.E2005;
        } else if (runtimeException instanceof PessimisticLockException) {
            exceptionCode = QExceptionCode.E2006;
        } else if (runtimeException instanceof LockTimeoutException) {
            exceptionCode = QExceptionCode.E2007;
        } else if (runtimeException instanceof PersistenceException) {
            PersistenceException pe = (PersistenceException) runtimeException;
            // A cause whose message contains "unique" in any case gives E2012; this test runs
            // first, so a constraint violation whose message mentions unique also gets E2012.
            if (pe.getCause() != null && pe.getCause().getMessage() != null && pe.getCause().getMessage().toLowerCase().contains("unique")) {
                exceptionCode = QExceptionCode.E2012;
            } else if (pe.getCause() != null && pe.getCause().getClass().getSimpleName().equals("ConstraintViolationException")) {
                exceptionCode = QExceptionCode.E2009;
                if (parameters != null) {
                    // This branch returns early with a QException built from the exception's
                    // toString text rather than from the exception itself.
                    return new QException(namespace, runtimeException.toString(), exceptionCode, parameters);
                } else {
                    return new QException(namespace, runtimeException.toString(), exceptionCode, new String[]{});
                }
            } else {
                exceptionCode = QExceptionCode.E2008;
            }
        }

        // A null parameters array, as passed by the shorter overloads, becomes an empty array.
        if (parameters != null) {
            return new QException(runtimeException, namespace, exceptionCode, parameters);
        } else {
            return new QException(runtimeException, namespace, exceptionCode, new String[]{});
        }
    }

    /**
     * Convert from a RuntimeException to a QException
     *
     * @param namespace
     * @param runtimeException
     * @return
     */
    public static QException createQException(String namespace, RuntimeException runtimeException) {
        // The cast makes the varargs parameter itself null rather than an array holding one null.
        return createQException(namespace, runtimeException, (String[])null);
    }

    /**
     * Convert from a RuntimeException to a QException using the default QP namespace 
     *
     * @param runtimeException
     * @return
     */
    public static QException createQException(RuntimeException runtimeException) {
        return createQException("QPCore", runtimeException, (String[])null);
    }

    /**
     * Convert from a RuntimeException to a QException using the default QP namespace and a set of parameters
     * @param runtimeException
     * @return
     */
    public static QException createQException(RuntimeException runtimeException, String... parameters) {
        return createQException("QPCore", runtimeException, parameters);
    }
}
