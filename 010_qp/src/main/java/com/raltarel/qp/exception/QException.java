package com.raltarel.qp.exception;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base exception class for all exceptions which can occur inside QP. The
 * localized exceptions for each module are looked up in a resource bundle
 * named &lt;module&gt;Exceptions.
 * 
 * The parameters in the Exceptions resource bundles are standard Java
 * MessageFormat patterns.
 */
public class QException extends Exception {

    // The name of the default module. All module specific exceptions must be
    // specified in a properties file named <module>Exceptions.properties
    // (e.g. QPCoreExceptions.properties)
    public static final String DEFAULT_MODULE = "QPCore";
    /**
     * Bundle base names are built as module + this suffix, e.g. "QPCore" + "Exceptions" gives
     * "QPCoreExceptions".
     */
    public static final String EXCEPTION_POSTFIX = "Exceptions";
    protected String module;
    /**
     * Kept only by the cause-only constructor when the cause is not a QException.
     */
    protected QExceptionCode qExceptionCode = QExceptionCode.E1000;
    protected String[] parameters;
    private static final String PACKAGE_FILTER = "com.raltarel.qp";

    /**
     * Creates an instance in the default module with the default error code.
     * The given message is not used.
     *
     * @param message ignored
     */
    @Deprecated
    public QException(String message) {
        // The message argument is dropped. The detail message comes from E1000's pattern, and no
        // parameters are set.
        this(DEFAULT_MODULE, QExceptionCode.E1000, (String[]) null);
    }

    /**
     * When the cause is not a QException, module stays null and the code stays E1000.
     * Throwable(cause) sets the detail message to cause.toString().
     */
    public QException(Exception exception) {
        super(exception);
        if (exception instanceof QException) {
            // The code is rebuilt by enum name, so constant names must be "E" followed by the
            // numeric code. Otherwise valueOf throws IllegalArgumentException.
            qExceptionCode = QExceptionCode.valueOf("E" + ((QException) exception).getErrorCode());
            // The copied array is never null, because getParameters returns an empty list rather
            // than null. An empty array leaves the message unformatted, as null does.
            parameters = ((QException) exception).getParameters().toArray(new String[0]);
            module = ((QException) exception).getModule();
        }
    }

    /**
     * When the cause is a QException, its code replaces the code passed in here.
     */
    public QException(Exception exception, QExceptionCode qExceptionCode) {
        super(exception);
        this.qExceptionCode = qExceptionCode;
        if (exception instanceof QException) {
            this.qExceptionCode = QExceptionCode.valueOf("E" + ((QException) exception).getErrorCode());
            parameters = ((QException) exception).getParameters().toArray(new String[0]);
            module = ((QException) exception).getModule();
        }
    }

    public QException(QExceptionCode errorCode) {
        this(DEFAULT_MODULE, errorCode, (String[]) null);
    }

    /**
     * @param errorCode a numeric error code, resolved to the matching
     * QExceptionCode.
     * @param errorMessage the exception message.
     */
    public QException(final Integer errorCode, final String errorMessage) {
        super(errorMessage);
        module = DEFAULT_MODULE;
        // A code with no matching constant throws IllegalArgumentException. Parameters stay null,
        // so the message is never formatted.
        this.qExceptionCode = QExceptionCode.valueOf("E" + errorCode);
    }

    /**
     * Create an QException instance with the given error code and
     * format-parameters used for the string representation in the default
     * module.
     *
     * @param errorCode the error code
     * @param parameters the format parameters
     */
    public QException(QExceptionCode errorCode, String... parameters) {
        this(DEFAULT_MODULE, errorCode, parameters);
    }

    /**
     * Create an QException instance with the given error code in defined
     * module.
     *
     * @param module the module name
     * @param errorCode the error code
     */
    public QException(String module, QExceptionCode errorCode) {
        this(module, errorCode, (String[]) null);
    }

    /**
     * Create an QException instance with the given error code and
     * format-parameters used for the string representation in defined module.
     *
     * @param module the module name
     * @param errorCode the error code
     * @param parameters the format parameters
     */
    public QException(String module, QExceptionCode errorCode, String... parameters) {
        // The stored message is the code's raw pattern. getMessage formats it with the parameters
        // on every call.
        super(errorCode.getMessage());
        this.module = module;
        this.qExceptionCode = errorCode;
        this.parameters = parameters;
    }

    /**
     * Create an QException instance with the given original exception message,
     * error code and format-parameters used for the string representation in
     * defined module.
     *
     * @param module the module name
     * @param origMessage the original exception message
     * @param errorCode the error code
     * @param parameters the format parameters
     */
    public QException(String module, String origMessage, QExceptionCode errorCode, String... parameters) {
        // origMessage becomes part of the pattern. When parameters are set, its braces and
        // apostrophes are quoted so MessageFormat keeps them literally.
        super(errorCode.getMessage() + " : " + (parameters != null && parameters.length > 0
                ? String.valueOf(origMessage).replace("'", "''").replace("{", "'{'").replace("}", "'}'")
                : origMessage));
        this.module = module;
        this.qExceptionCode = errorCode;
        this.parameters = parameters;
    }

    /**
     * Creates an QException class with reference to original exception.
     *
     * @param original the original exception
     * @param module the module name
     * @param errorCode the error code as defined in QExceptionCode
     * @param parameters the format parameters
     */
    public QException(Throwable original, String module, QExceptionCode errorCode, String... parameters) {
        super(errorCode.getMessage(), original);
        this.module = module;
        this.qExceptionCode = errorCode;
        this.parameters = parameters;
    }

    public String getModule() {
        return module;
    }

    public int getErrorCode() {
        return this.qExceptionCode.getCode();
    }

    public QExceptionCode getQExceptionCode() {
        return qExceptionCode;
    }

    /**
     * Get the parameters related to this QException. May be an empty list but
     * never null.
     *
     * @return a list containing the parameters used for formatting the
     * exception message.
     */
    public List<String> getParameters() {
        if (parameters != null) {
            return Arrays.asList(parameters);
        }
        return new ArrayList<String>();
    }

    /**
     * Get the exception message. A string representation prefixed with the
     * error code, with the error parameters formatted into the pattern.
     *
     * @return the formatted exception message.
     */
    @Override
    public String getMessage() {
        // The "code:" prefix is formatted together with the pattern, e.g. code 1000, pattern "Bad
        // {0}" and parameter "x" give "1000:Bad x". Without parameters, null or an empty array,
        // the text is returned as it is.
        String message = Integer.toString(qExceptionCode.getCode()) + ":" + super.getMessage();
        if (parameters != null && parameters.length > 0) {
            message = MessageFormat.format(message, (Object[]) parameters);
        }
        return message;
    }

    /**
     * Get the local exception message for the current locale. A string
     * representation including any value has been replaced in pattern with
     * error parameters.
     *
     * @return the exception message as intepreted from the pattern in a
     * Exceptions.properties file. If there is no such Exceptions.properties for
     * current locale or error code found, the value from getMessage is the fall
     * back.
     */
    @Override
    public String getLocalizedMessage() {
        // Computed before the lookup so it can serve as the fallback.
        String original = getMessage();
        try {
            final ResourceBundle rb = getQExceptionResourceBundle();
            // Bundle keys are the bare numeric code, e.g. "1000", and the localized text carries
            // no "code:" prefix.
            String localized = rb.getString(Integer.toString(qExceptionCode.getCode()));
            if (parameters != null) {
                localized = MessageFormat.format(localized, (Object[]) parameters);
            }
            return localized;
        } catch (Exception x) {
        }
        // Reached on any failure: a missing bundle, a missing key or a bad pattern.
        return original;
    }

    /**
     * As {@link #getQPStackTrace(Exception)}; a throwable that is no exception is returned untouched.
     */
    public static Throwable getQPStackTrace(Throwable throwable) {
        return throwable instanceof Exception ? getQPStackTrace((Exception) throwable) : throwable;
    }

    /**
     * Retrieve the original exception stack trace with only the classes in the
     * com.raltarel.qp package included.
     *
     * @param exception The exception for which the stack should be retrieved
     * @return an exception carrying the filtered stack trace
     */
    public static Exception getQPStackTrace(Exception exception) {
        StackTraceElement[] stack = exception.getStackTrace();
        List<StackTraceElement> qpStack = new LinkedList<StackTraceElement>();
        for (StackTraceElement e : stack) {
            // Frames are kept in their original order.
            if (e.getClassName().startsWith(PACKAGE_FILTER)) {
                qpStack.add(e);
            }
        }
        if (qpStack.size() == 0) {
            // With no matching frames, the exception is returned untouched with its full trace.
            return exception;
        }
        stack = new StackTraceElement[qpStack.size()];
        for (int i = 0; i < qpStack.size(); i++) {
            stack[i] = qpStack.get(i);
        }
        Exception ret = null;
        try { // An attempt to clone the exception
            if (exception instanceof QException) {
                // The copy is a plain QException, so the subclass type and its extra fields are
                // not carried over.
                ret = ((QException) exception).clone();
            } else {
                // Needs a public (String) constructor. The copy gets the message but not the
                // cause.
                ret = (Exception) exception.getClass().getConstructor(String.class).newInstance(exception.getMessage());
            }
        } catch (Exception e) {
        }

        if (ret == null) { // No clone so just return the original exception!
            // Without a copy, the caller's exception loses its full stack trace in place.
            exception.setStackTrace(stack);
            return exception;
        }
        ret.setStackTrace(stack);
        return ret;
    }

    /**
     * Return the QException resource bundle for module in this exception and
     * for the {@link Locale} currently set as default on the machine.
     *
     * @return a {@link ResourceBundle} for the QException resources matching
     * current locale.
     */
    public ResourceBundle getQExceptionResourceBundle() {
        return getQExceptionResourceBundle(null);
    }

    /**
     * Return the QException resource bundle for module in this exception and
     * for the given locale.
     *
     * @param locale the {@link Locale} to get the resource bundle from.
     * @return a {@link ResourceBundle} for the QException resources matching
     * the given locale.
     */
    public ResourceBundle getQExceptionResourceBundle(Locale locale) {
        ResourceBundle rb = null;
        if (locale == null) {
            locale = Locale.getDefault();
        }

        try {
            // If this fails, the lookup is retried without a locale, which uses the JVM default. A
            // failure there propagates to the caller.
            rb = ResourceBundle.getBundle(this.module + EXCEPTION_POSTFIX, locale);
        } catch (Exception e) {
            rb = ResourceBundle.getBundle(this.module + EXCEPTION_POSTFIX);
        }
        return rb;
    }

    /**
     * Clones this QException (without the reference to original throwable),
     * copying the current stack trace.
     *
     * @return a clone of this exception.
     */
    @Override
    public QException clone() {
        // The cause is dropped, and the message is rebuilt from the code's pattern. Text set
        // through the origMessage or Integer constructors is therefore not kept.
        QExceptionCode qExceptionCode = QExceptionCode.valueOf("E" + getErrorCode());
        String[] parameters = getParameters().toArray(new String[0]);
        String module = getModule();
        QException ret = new QException(module, qExceptionCode, parameters);
        // Copies the current trace, so the clone reports the original throw site instead of this
        // call.
        ret.setStackTrace(getStackTrace());
        return ret;
    }
}
