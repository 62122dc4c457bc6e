package com.raltarel.qp.exception;

import java.text.MessageFormat;

/**
 * Base runtime exception. The default code is E1000
 */
public class QRuntimeException extends RuntimeException {

    /**
     * Kept by the String constructor and by the cause-only constructor when the cause is not a
     * QException.
     */
    protected QExceptionCode exceptionCode = QExceptionCode.E1000;
    private StackTraceElement[] originalStackTrace;
    private String[] parameters;

    public QRuntimeException(final String s) {
        // Parameters stay null, so getMessage returns "1000:" + s unformatted.
        super(s);
    }

    /**
     * Creates an instance. If the original exception is a {@link QException},
     * its QExceptionCode and stack trace are kept.
     *
     * @param originalException the original exception, may be null.
     */
    public QRuntimeException(final Throwable originalException) {
        super(originalException);
        // Only the code and the stack trace are taken from a QException cause. Its parameters and
        // module are not.
        if (originalException != null && originalException instanceof QException) {
            exceptionCode = ((QException) originalException).getQExceptionCode();
            // Saved separately because this exception's own trace is filled in at construction.
            originalStackTrace = originalException.getStackTrace();
        }
    }

    /**
     * Creates an instance with the defined QExceptionCode.
     *
     * @param cause the cause
     * @param exceptionCode the QExceptionCode
     */
    public QRuntimeException(final Throwable cause, final QExceptionCode exceptionCode) {
        super(cause);
        // Stored as given, and may be null.
        this.exceptionCode = exceptionCode;
    }

    /**
     * Creates an instance with the exception code and parameters defining the
     * values to create a message using standard Java formatting mechanism used
     * elsewhere in the code.
     *
     * @param cause the cause of this exception
     * @param exceptionCode the QExceptionCode describing the cause
     * @param parameters parameters used to create the message
     */
    public QRuntimeException(Throwable cause, QExceptionCode exceptionCode, String... parameters) {
        super(exceptionCode.getMessage(), cause);
        this.exceptionCode = exceptionCode;
        this.parameters = parameters;
    }

    /**
     * Provides the parent {@link QExceptionCode} but it may also be null.
     *
     * @return the QExceptionCode or null.
     */
    public QExceptionCode getExceptionCode() {
        return exceptionCode;
    }

    /**
     * Provides the stack trace of the original {@link QException}.
     *
     * @return an array of stacktrace elements if the original exception is a
     * {@link QException} instance, otherwise null
     *
     */
    public StackTraceElement[] getOriginalStackTrace() {
        return originalStackTrace;
    }

    @Override
    public String getMessage() {
        // Throwable(cause) sets the message to cause.toString(), e.g. code 1000 with
        // IllegalStateException("bad") gives "1000:java.lang.IllegalStateException: bad".
        String message = Integer.toString(exceptionCode.getCode()) + ":" + super.getMessage();
        if (parameters != null) {
            message = MessageFormat.format(message, (Object[]) parameters);
        }
        return message;
    }
}
