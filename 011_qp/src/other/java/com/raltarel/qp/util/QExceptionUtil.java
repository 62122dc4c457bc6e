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

/**
 * Maps JPA runtime exceptions to QException codes under a module name.
 */
public class QExceptionUtil {

    /**
     * Create QException object from generic exception.
     * 
     * @param module name of module
     * @param runtimeException cause of exception
     * @param parameters parameters for exception code
     * @return the created QException
     */
    public static QException createQException(final String module, final RuntimeException runtimeException, final String... parameters) {
        // E2000 is kept for any type not matched below, including a null exception.
        QExceptionCode code = QExceptionCode.E2000;
        // The specific JPA types all extend PersistenceException, so they must be tested before
        // it. Moving that branch up would give them E2008, E2009 or E2012 instead.
        if (runtimeException instanceof NoResultException) {
            code = QExceptionCode.E2001;

        } else if (runtimeException instanceof NonUniqueResultException) {
            code = QExceptionCode.E2002;

        } else if (runtimeException instanceof IllegalStateException) {
            code = QExceptionCode.E2003;

        } else if (runtimeException instanceof QueryTimeoutException) {
            code = QExceptionCode.E2004;

        } else if (runtimeException instanceof TransactionRequiredException) {
            code = QExceptionCode.E2005;

        } else if (runtimeException instanceof PessimisticLockException) {
            code = QExceptionCode.E2006;

        } else if (runtimeException instanceof LockTimeoutException) {
            code = QExceptionCode.E2007;

        } else if (runtimeException instanceof PersistenceException) {
            PersistenceException pe = (PersistenceException) runtimeException;
            // A cause whose message contains "unique" in any case takes E2012 before the
            // class-name test. A unique-key violation that is also a ConstraintViolationException
            // therefore gets E2012, not E2009.
            if (pe.getCause() != null && pe.getCause().getMessage() != null
                    && pe.getCause().getMessage().toLowerCase().contains("unique")) {
                code = QExceptionCode.E2012;
            } else if (pe.getCause() != null && pe.getCause().getClass().getSimpleName().equals("ConstraintViolationException")){
                code = QExceptionCode.E2009;
            } else {
                code = QExceptionCode.E2008;
            }
        }

        // A null parameter array becomes an empty array, so QException never receives null.
        if (parameters != null) {
            return new QException(runtimeException, module, code, parameters);
        } else {
            return new QException(runtimeException, module, code, new String[0]);
        }
    }
    
    /**
     * Calls createQException(module, runtimeException, null)
     * 
     * @param module name of module
     * @param runtimeException cause of exception
     * @return the created QException
     */
    public static QException createQException(final String module, final RuntimeException runtimeException) {
        // The cast passes a null array rather than an array holding one null. The main method then
        // substitutes an empty array.
        return createQException(module, runtimeException, (String[]) null);
    }    
    
    /**
     * This method use the default module name ("QPCore").
     * Calls createQException("QPCore", runtimeException, null)
     * 
     * @param runtimeException cause of exception
     * @return the created QException
     */
    public static QException createQException(final RuntimeException runtimeException) {
        return createQException("QPCore", runtimeException, (String[]) null);
    }
    
    /**
     * This method use the default module name ("QPCore")
     * 
     * @param runtimeException cause of exception
     * @param parameters parameters for exception code
     * @return the created QException
     */
    public static QException createQException(final RuntimeException runtimeException, final String... parameters) {
        return createQException("QPCore", runtimeException, parameters);
    }


}
