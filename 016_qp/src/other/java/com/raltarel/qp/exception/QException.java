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
 * The base Q-Matic checked exception class.<br/>
 *
 * An exception carries a module name, a {@link QExceptionCode} and optional
 * message parameters. The localized message is looked up in the resource bundle
 * named after the module followed by {@link #EXCEPTION_POSTFIX}.
 * <pre>
 * try {
 *   ...
 * } catch(RuntimeException re) {
 *   throw new QException(re, "SystemAdministration",
 *     QExceptionCode.E1000, re.getMessage());
 * }
 * </pre>
 *
 */
public class QException extends Exception {

  /**
   * The default module name.
   */
  public static final String DEFAULT_MODULE  = "QPCore";

  /**
   * The exception postfix in resource bundles.
   */
  public static final String EXCEPTION_POSTFIX = "Exceptions";

  /**
   * The Q-Port classes filter.
   */
  private static final String PACKAGE_FILTER = "com.raltarel.qp";
  
  /**
   * The module to what this exception belongs.
   */
  protected String module;

  /**
   * The error exception code.
   */
  protected QExceptionCode qExceptionCode;

  /**
   * The parameters of the exception (can be null).
   */
  protected String[] parameters;

  /**
   * Constructs a new QException with the code E1000 in the module QPCore.
   * The message is not used.
   * @param message The exception message (ignored)
   * @deprecated     use {@link #QException(QExceptionCode,String...) QException(qExceptionCode, parameters)}
   */
 @Deprecated public QException(String message) {
    // The message argument is discarded. The exception always gets QPCore and E1000 with no
    // parameters.
    this(DEFAULT_MODULE, QExceptionCode.E1000, (String[]) null);
  }

  /**
   * Constructs a new QException. Specify the QExceptioncode.
   * The exception will use the module QPCore.
   * @param qExceptionCode The QExceptionCode that should be thrown.
   */
  public QException(QExceptionCode qExceptionCode) {
    this(DEFAULT_MODULE, qExceptionCode, (String[]) null);
  }

  /**
   * Constructs a new QException. Specify the QExceptioncode.
   * The exception will use the module QPCore.
   * @param qExceptionCode The QExceptionCode code that should be thrown.
   * @param qExceptionMessage The specific exception message
   */
  public QException(Integer qExceptionCode, String qExceptionMessage) {
    // Maps the number to the constant named "E" plus the number, e.g. 2001 becomes E2001. An
    // unknown number throws IllegalArgumentException, and null becomes "Enull", which fails the
    // same way. Parameters stay null, so getMessage does no formatting.
    super(qExceptionMessage);
    this.module = DEFAULT_MODULE;
    this.qExceptionCode = QExceptionCode.valueOf("E" + qExceptionCode);
  }

  /**
   * Constructs a new QException. Specify the QExceptioncode and
   * add the message parameters in the optional parameters array. These parameters are
   * inserted in the message in the positions {0}, {1}.
   * The exception will use the module QPCore.
   * @param qExceptionCode The QExceptionCode code that should be thrown.
   * @param informationalParameters The message parameters
   */
  public QException(QExceptionCode qExceptionCode, String... informationalParameters) {
    this(DEFAULT_MODULE, qExceptionCode, informationalParameters);
  }

  /**
   * Constructs a new QException. Specify the module name and QExceptioncode.
   * @param moduleName The module name to be used when resolving error codes.
   * @param qExceptionCode The QExceptionCode that should be thrown.
   */
  public QException(String moduleName, QExceptionCode qExceptionCode) {
    this(moduleName, qExceptionCode, (String[]) null);
  }

  /**
   * Constructs a new QException. Specify the module name, QExceptioncode and
   * add the message parameters in the optional parameters array. These parameters are
   * inserted in the message in the positions {0}, {1}.
   * @param module The module name to be used when resolving error codes.
   * @param qExceptionCode The QExceptionCode code that should be thrown.
   * @param informationalParameters The message parameters
   */
  public QException(String module, QExceptionCode qExceptionCode, String... informationalParameters) {
    // The base text comes from the code. A null code throws NullPointerException here. The module
    // only selects the resource bundle.
    super(qExceptionCode.getMessage());
    this.module = module;
    this.qExceptionCode = qExceptionCode;
    this.parameters = informationalParameters;
  }

  /**
   * Constructs a new QException. Initialises the
   * Throwable with cause <code>e</code>. The other parameters
   * are the same as {@link #QException(String, QExceptionCode, String...)}
   * @param e             The original exception causing this QException to be created.
   * @param module The module name to be used when resolving error codes.
   * @param qExceptionCode The QExceptionCode code that should be thrown.
   * @param informationalParameters The message parameters
   */
  public QException(Throwable e, String module, QExceptionCode qExceptionCode, String... informationalParameters) {
    // The message is the code's text, formatted with the parameters; e is kept as the cause.
    super(qExceptionCode.getMessage(), e);

    this.module = module;
    this.qExceptionCode = qExceptionCode;
    this.parameters = informationalParameters;
  }

  /**
   * Returns the name of the module where the exception was thrown.
   * @return The module name
   */
  public String getModule() {
    return module;
  }

  /**
  * Returns the error code of this exception.
  * @return The Q-Matic error codes. See {@link com.raltarel.qp.exception.QExceptionCode} for a
  * complete list.
  */
  public int getErrorCode() {
    return qExceptionCode.getCode();
  }

  /**
  * Returns the QExceptionCode of the Qexception. This can be used to get the Q-Matic error code.
  * @return QEexceptionCode english explanation of the exception
  */
  public QExceptionCode getQExceptionCode() {
    return qExceptionCode;
  }

  /**
   * Returns the parameters of this exception as a list.
   * @return The parameters, or an empty list if there are none.
   */
  public List<String> getParameters() {
    // Wraps the array without copying. The list is fixed-size and writes through to the stored
    // parameters. A varargs call with no arguments stores an empty array, not null.
    if (parameters != null) {
      return Arrays.asList(parameters);
    } else  {
      return new ArrayList<String>();
    }
  }

  @Override
  public String getMessage() {
    // Prefixes the numeric code, e.g. code 2001 with text "No result" gives "2001:No result".
    // MessageFormat runs over the whole string, so single quotes in the text are treated as
    // quoting, and a {n} with no matching parameter stays as written.
    String message = Integer.toString(qExceptionCode.getCode()) + ":" + super.getMessage();
    if (parameters != null && parameters.length > 0) {
      // Format the string. Replace parameters surrounded with { } with parameters
      message = MessageFormat.format(message, (Object[]) parameters);
    }
    return message;

  }

  @Override
  public String getLocalizedMessage() {
    // Computed first so it can be returned when the bundle, the key or the formatting fails.
    String message = getMessage();
    try {
      ResourceBundle rb = getQExceptionResourceBundle();
      // Bundle keys are the bare numeric codes, e.g. "2001", without the prefix that getMessage
      // adds.
      String localized = rb.getString(Integer.toString(qExceptionCode.getCode()));
      if (parameters != null) {
        // Format the string. Replace parameters surrounded with { } with parameters
        localized = MessageFormat.format(localized, (Object[]) parameters);
      }
      return localized;
    } catch (Exception mre) {
      // Failed to get the localized message. Use the unlocalized message.
      return message;
    }
  }




  /**
   * Returns a StackTraceElement array containing only
   * the stacktrace elements from the current Q-Port code.
   * 
   */
  
  public static StackTraceElement[] getQPStackTrace(
      Exception exceptionInfo)
      {
	  
	  // Keeps only frames whose class name starts with com.raltarel.qp, in their original order. If
	  // no frame matches, the result is an empty array.
	  StackTraceElement[] st = exceptionInfo.getStackTrace();
	  
	  List<StackTraceElement> list = new LinkedList<>();
	  
	  for (StackTraceElement ee : st)
		  {
		  String sName = ee.getClassName(); 
		  if ( sName.startsWith(PACKAGE_FILTER))
			  {
			  list.add(ee);
			  }
		  }
	  
	  
	  StackTraceElement[] elements = new StackTraceElement[list.size()];
	  
	  
	  for(int j = 0; j < list.size(); j++)
		  {
		  elements[j] = list.get(j);
		  }
	  
	  return elements;
      }

  


  

  /**
   * Creates a QException from the supplied RuntimeException.
   * @param module The module where the exception should be created.
   * @param runtimeException The original exception that has been thrown.
   * @param parameters The list of parameters that should be added to the new QException.
   * @return The new QException.
   */
  public static QException createQException (String module, RuntimeException runtimeException, String... parameters) {
    // Any RuntimeException not matched below keeps E2000. NoResultException,
    // NonUniqueResultException, QueryTimeoutException, TransactionRequiredException,
    // PessimisticLockException and LockTimeoutException all extend PersistenceException. Testing
    // PersistenceException before them would turn them into E2008 or E2009.
    QExceptionCode exception = QExceptionCode.E2000;
    if (runtimeException instanceof javax.persistence.NoResultException) {
      exception = QExceptionCode.E2001;
    } else if (runtimeException instanceof javax.persistence.NonUniqueResultException) {
      exception = QExceptionCode.E2002;
    } else if (runtimeException instanceof java.lang.IllegalStateException) {
      exception = QExceptionCode.E2003;
    } else if (runtimeException instanceof javax.persistence.QueryTimeoutException) {
      exception = QExceptionCode.E2004;
    } else if (runtimeException instanceof javax.persistence.TransactionRequiredException) {
      exception = QExceptionCode.E2005;
    } else if (runtimeException instanceof javax.persistence.PessimisticLockException) {
      exception = QExceptionCode.E2006;
    } else if (runtimeException instanceof javax.persistence.LockTimeoutException) {
      exception = QExceptionCode.E2007;
    } else if (runtimeException instanceof javax.persistence.PersistenceException) {
      PersistenceException pe = (PersistenceException) runtimeException;
      // Matches only the direct cause and only by simple class name, so a
      // ConstraintViolationException from any package counts.
      if ((pe.getCause() != null) && (pe.getCause().getClass().getSimpleName().equals("ConstraintViolationException"))) {
        exception = QExceptionCode.E2009;
      } else {
        exception = QExceptionCode.E2008;
      }
    }
    // For an unmapped exception the caller's parameters are replaced, and the runtime exception's
    // message becomes the only parameter. A null message is formatted as "null".
    if (exception.equals(QExceptionCode.E2000)) {
      parameters = new String[] {runtimeException.getMessage()};
    }
    if (parameters != null) {
      return new QException(module, exception, parameters);
    } else {
      return new QException(module, exception);
    }
  }

  /**
   * Creates a QException from the supplied RuntimeException.
   * @param module The module where the exception should be created.
   * @param runtimeException The original exception that has been thrown.
   * @return QException.
   */
  public static QException createQException (String module, RuntimeException runtimeException) {
    return createQException(module, runtimeException, (String[]) null);
  }

  /**
   * Creates a QException from the supplied RuntimeException. Default module is used
   * @param runtimeException The original exception that has been thrown.
   * @return QException.
   */
  public static QException createQException (RuntimeException runtimeException) {
    return createQException(DEFAULT_MODULE, runtimeException, (String[]) null);
  }

  /**
   * Creates a QException from the supplied RuntimeException. Default module is used. 
   * @param runtimeException The original exception that has been thrown.
   * @param parameters The list of parameters that should be added to the new QException.
   * @return QException.
   */
  public static QException createQException (RuntimeException runtimeException, String... parameters) {
    return createQException(DEFAULT_MODULE, runtimeException, parameters);
  }

  
  public ResourceBundle getQExceptionResourceBundle() {
    return getQExceptionResourceBundle(null);
  }

  /**
   * Loads the bundle named after the module plus "Exceptions", e.g. QPCoreExceptions, using the
   * JVM default locale when none is given. A null module gives "nullExceptions".
   */
  public ResourceBundle getQExceptionResourceBundle(Locale loc) {
    ResourceBundle rb = null;
    if (loc == null) {
      loc = Locale.getDefault();
    }
    try {
      rb = ResourceBundle.getBundle(module + EXCEPTION_POSTFIX, loc);
    } catch (Exception e) {
      // The retry uses the default locale. If it also fails, MissingResourceException reaches the
      // caller, and getLocalizedMessage catches it.
      rb = ResourceBundle.getBundle(module + EXCEPTION_POSTFIX);
    }
    return rb;
  }

}
