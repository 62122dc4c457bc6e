package com.raltarel.qp.exception;

/**
 * Objects of this class is thrown when a checked QException is encountered in EJBS
 * or other classes that cannot declare a throws.
 * <P/>
 * QRuntimeException(QException) will copy module and exceptionCode from QEXception
 *
 */
public class QRuntimeException extends RuntimeException {

    protected String module;
    protected QExceptionCode exceptionCode;
    private StackTraceElement[] originalStackTrace;


    /**
     * Module, code and original stack trace all stay null.
     */
    public QRuntimeException(String s) {
  		super(s);
  	}

    /**
     * Creates a new QRuntimeException with the specified Throwable as the original exception.
     * If the Throwable is a QException the module and exceptionCode is automatically copied.
     * @param originalException the original exception
     */
	public QRuntimeException(Throwable originalException) {
  		// Only a QException cause has its module, code and stack trace copied. For any other cause
  		// or null they stay null.
  		super(originalException);

          if (originalException!=null && originalException instanceof QException) {
          	module =((QException)originalException).getModule();
          	exceptionCode = ((QException)originalException).getQExceptionCode();
          	originalStackTrace = originalException.getStackTrace();
          }

  	}

    /**
     * Returns the original stack trace for the exception.
     * If the original exception is a QException, it returns that exception's stack trace,
     * otherwise it returns getStackTrace
     * @return the original stack trace
     */
    public StackTraceElement[] getOriginalStackTrace() {
        // Falls back to this exception's own trace when the cause was not a QException.
        if (originalStackTrace != null) {
            return originalStackTrace;
        }
    	return getStackTrace();
    }


}
