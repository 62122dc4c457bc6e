package com.raltarel.qp.exception;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.persistence.LockTimeoutException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceException;
import javax.persistence.PessimisticLockException;
import javax.persistence.QueryTimeoutException;
import javax.persistence.TransactionRequiredException;

/**
 * Base class for application specific exceptions
 */
public class QException extends Exception {

    /**
     * Matched as a plain prefix of the class name, with no trailing dot, when trimming stack
     * traces.
     */
    private static final String PACKAGE_FILTER = "com.raltarel.qp";

    public static final String DEFAULT_MODULE = "QPCore";

    /**
     * Bundle base name is module plus this suffix, e.g. "QPCore" gives "QPCoreExceptions".
     */
    public static final String EXCEPTION_POSTFIX      = "Exceptions";

    protected String           module;

    /**
     * Stays E1000 when no constructor sets a code, such as the Exception constructor given a
     * non-QException.
     */
    protected QExceptionCode   qExceptionCode         = QExceptionCode.E1000;

    protected String[]         parameters;

    /**
     * 
     * @param message
     *            ignored
     */
    @Deprecated
    public QException(final String message) {
        // The message argument is dropped; the text comes from E1000 and parameters stay null.
        this(DEFAULT_MODULE, QExceptionCode.E1000, (String[]) null);
    }

    /**
     * Create a new exception based on origEx. If origEx is a QException, create
     * new exception with the same code and parameters as in origEx.
     * 
     * @param origEx
     *            the original exception
     */
    public QException(final Exception origEx) {
        // The Throwable message becomes origEx.toString(). For a non-QException, module stays null
        // and the code stays E1000.
        super(origEx);
        if (origEx instanceof QException) {
            // Rebuilds the constant from its number, so each code constant must be named "E" plus
            // its code, e.g. 2001 gives "E2001"; otherwise valueOf throws
            // IllegalArgumentException.
            qExceptionCode = QExceptionCode.valueOf("E" + ((QException) origEx).getErrorCode());
            // getParameters never returns null, so a copy always gets a non-null array, even an
            // empty one, and getMessage then runs MessageFormat on its text.
            parameters = ((QException) origEx).getParameters().toArray(new String[0]);
            module = ((QException) origEx).getModule();
        }
    }

    /**
     * Create a new exception based on origEx. If origEx is a QException, create
     * new exception with the same code and parameters as in origEx.
     * 
     * @param origEx
     *            the original exception
     * @param qExceptionCode
     *            the error code, used unless origEx is a QException
     */
    public QException(final Exception origEx, final QExceptionCode qExceptionCode) {
        super(origEx);
        // Overwritten below when origEx is a QException.
        this.qExceptionCode = qExceptionCode;
        if (origEx instanceof QException) {
            this.qExceptionCode = QExceptionCode.valueOf("E" + ((QException) origEx).getErrorCode());
            parameters = ((QException) origEx).getParameters().toArray(new String[0]);
            module = ((QException) origEx).getModule();
        }
    }

    /**
     * Create a new exception with the specified error code
     * 
     * @param qExceptionCode the error code
     */
    public QException(final QExceptionCode qExceptionCode) {
        this(DEFAULT_MODULE, qExceptionCode, (String[]) null);
    }

    /**
     * 
     * @param exceptionCode
     * @param string
     */
    public QException(final Integer exceptionCode, final String string) {
        // The given string is the message verbatim, not the code's text; a null or unknown code
        // makes valueOf throw.
        super(string);
        this.module = DEFAULT_MODULE;
        qExceptionCode = QExceptionCode.valueOf("E" + exceptionCode);
    }

    /**
     * Create a new exception with the specified error code and parameters
     * 
     * @param qExceptionCode
     * @param parameters list of parameters
     */
    public QException(final QExceptionCode qExceptionCode, final String... parameters) {
        this(DEFAULT_MODULE, qExceptionCode, parameters);
    }

    /**
     * Create a new exception with the specified module and error code
     * 
     * @param module
     * @param qExceptionCode
     */
    public QException(final String module, final QExceptionCode qExceptionCode) {
        this(module, qExceptionCode, (String[]) null);
    }

    /**
     * Create a new exception with the specified module error code and parameters
     * 
     * @param module
     * @param qExceptionCode
     * @param parameters list of parameters
     */
    public QException(final String module, final QExceptionCode qExceptionCode, final String... parameters) {
        // The code's message serves as a MessageFormat pattern; getMessage fills {0}, {1} and so
        // on from parameters.
        super(qExceptionCode.getMessage());
        this.module = module;
        this.qExceptionCode = qExceptionCode;
        this.parameters = parameters;

    }

    /**
     * 
     * @param module
     * @param origMessage
     * @param qExceptionCode
     * @param parameters
     */
    public QException(final String module, final String origMessage, final QExceptionCode qExceptionCode, final String... parameters) {
        // origMessage becomes part of the pattern, so braces or apostrophes in it are read by
        // MessageFormat whenever parameters is non-null.
        super(qExceptionCode.getMessage() + " : " + origMessage);
        this.module = module;
        this.qExceptionCode = qExceptionCode;
        this.parameters = parameters;

    }

    /**
     * Create a new exception with the specified module error code and parameters
     * 
     * @param e The underlying exception, which will be stored as cause in this exception
     * @param module
     * @param qExceptionCode
     * @param parameters list of parameters
     */
    public QException(final Throwable e, final String module, final QExceptionCode qExceptionCode, final String... parameters) {
        // The message is the code's text, formatted with the parameters; e is kept as the cause.
        super(qExceptionCode.getMessage(), e);
        this.module = module;
        this.qExceptionCode = qExceptionCode;
        this.parameters = parameters;
    }

    /**
     * 
     * @return the corresponding module e.g. QPCore
     */
    public String getModule() {
        return module;
    }

    /**
     * 
     * @return the error code, e.g. 1000
     */
    public int getErrorCode() {
        return qExceptionCode.getCode();
    }

    public QExceptionCode getQExceptionCode() {
        return qExceptionCode;
    }

    /**
     * 
     * @return list of parameters
     */
    public List<String> getParameters() {
        if (parameters != null) {
            // Arrays.asList gives a fixed-size view backed by the field, so add or remove throws;
            // the empty-case list below is a fresh mutable one.
            return Arrays.asList(parameters);
        }
        return new ArrayList<String>();
    }

    /**
     * Should be used for logging only.
     * 
     * @return the error code and message
     */
    @Override
    public String getMessage() {
        // For example code 1000, message "Missing {0}" and parameters {"7"} give "1000:Missing 7".
        String message = Integer.toString(qExceptionCode.getCode()) + ":" + super.getMessage();
        if (parameters != null) {
            message = MessageFormat.format(message, (Object[]) parameters);
        }
        return message;
    }

    /**
     * This message is presented to end user.
     * 
     * @return the error text corresponding to this error code
     */
    @Override
    public String getLocalizedMessage() {
        // Computed first so any failure below, such as a missing bundle, missing key or bad
        // pattern, returns it instead.
        String original = getMessage();
        try {
            // The bundle key is the code as a decimal string, e.g. "2001".
            String localized = getQExceptionResourceBundle().getString(Integer.toString(qExceptionCode.getCode()));
            if (parameters != null) {
                localized = MessageFormat.format(localized, (Object[]) parameters);
            }
            return localized;
        } catch (Exception x) {
            return original;
        }
    }

    /**
     * Returns an exception whose trace holds only frames from PACKAGE_FILTER classes; with none,
     * pex comes back untouched.
     */
    public static Exception getQPStackTrace(Exception pex) {

        StackTraceElement[] stack = pex.getStackTrace();
        List<StackTraceElement> qpStack = new LinkedList<StackTraceElement>();

        for (StackTraceElement e : stack) {
            if (e.getClassName().startsWith(PACKAGE_FILTER)) {
                qpStack.add(e);
            }
        }

        if (qpStack.size() == 0) {
            return pex;
        }

        stack = new StackTraceElement[qpStack.size()];
        for (int i = 0; i < qpStack.size(); i++) {
            stack[i] = qpStack.get(i);
        }

        Exception ret = null;
        try {
            // Needs a public (String) constructor, and the copy has no cause. For a QException
            // this picks the deprecated constructor, so the copy reports E1000 without parameters.
            ret = (Exception) pex.getClass().getConstructor(new Class[] { String.class }).newInstance(pex.getMessage());
        } catch (Exception e) {
            // Ignore
        }
        if (ret == null) {
            // Without such a constructor pex itself is altered, so every holder of it sees the
            // trimmed trace.
            pex.setStackTrace(stack);
            return pex;
        }
        ret.setStackTrace(stack);
        return ret;
    }

    /**
     * Create a QException from a RuntimeException.
     * 
     * @param module
     * @param runtimeException
     * @param parameters
     * @return a QException
     */
    public static QException createQException(final String module, final RuntimeException runtimeException, final String... parameters) {

        // JPA's NoResultException and the other types below extend PersistenceException, so they
        // must be tested before the PersistenceException branch or they would all fall into it.
        QExceptionCode code = QExceptionCode.E2000;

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

            // A nested message mentioning "unique" in any case wins over the constraint-violation
            // check.
            if (pe.getCause() != null && pe.getCause().getCause() != null && pe.getCause().getCause().getMessage() != null
                    && pe.getCause().getCause().getMessage().toLowerCase().contains("unique")) {
                code = QExceptionCode.E2012;
            } else if (pe.getCause() != null && pe.getCause().getClass().getSimpleName().equals("ConstraintViolationException")) {
                code = QExceptionCode.E2009;
            } else {
                code = QExceptionCode.E2008;
            }
        }

        // Both branches leave parameters non-null: the call below passes an empty varargs array,
        // so getMessage still applies MessageFormat.
        if (parameters != null) {
            return new QException(module, quotePattern(runtimeException.getClass().getName() + " " + runtimeException.getMessage()), code, parameters);
        } else {
            return new QException(module, quotePattern(runtimeException.getClass().getName() + " " + runtimeException.getMessage()), code);
        }
    }

    public static QException createQException(final String module, final RuntimeException runtimeException) {
        // The cast passes a null array into the varargs parameter instead of an empty one.
        return createQException(module, runtimeException, (String[]) null);
    }

    public static QException createQException(final RuntimeException runtimeException) {
        return createQException(DEFAULT_MODULE, runtimeException, (String[]) null);
    }

    public static QException createQException(final RuntimeException runtimeException, final String... parameters) {
        return createQException(DEFAULT_MODULE, runtimeException, parameters);
    }

    /**
     * Quotes text so MessageFormat reproduces it literally.
     */
    private static String quotePattern(final String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * Use this exception's module resource bundle with the default locale.
     * 
     * @return the resource bundle
     */
    public ResourceBundle getQExceptionResourceBundle() {
        return getQExceptionResourceBundle(null);
    }

    /**
     * Use this exception's module resource bundle.
     * 
     * @param locale
     *            (optional) default is Locale.getDefault()
     * 
     * @return the resource bundle
     */
    public ResourceBundle getQExceptionResourceBundle(Locale locale) {

        ResourceBundle rb = null;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        try {
            rb = ResourceBundle.getBundle(module + EXCEPTION_POSTFIX, locale);
        } catch (Exception e) {
            // Retries without the given locale; an exception here propagates to the caller, and
            // getLocalizedMessage catches it.
            rb = ResourceBundle.getBundle(module + EXCEPTION_POSTFIX);
        }

        return rb;
    }

}
