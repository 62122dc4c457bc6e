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

import org.hibernate.exception.ConstraintViolationException;

public class QException extends java.lang.Exception {

	/**
	 * Also the bundle prefix, so the default bundle base name is "QPCoreExceptions".
	 */
	public static final String DEFAULT_MODULE = "QPCore";
	public static final String EXCEPTION_POSTFIX = "Exceptions";

	/**
	 * Package prefix of the stack trace elements kept by
	 * getQPStackTrace; elements of other classes are left out.
	 */
	private static final String PACKAGE_FILTER = "com.raltarel.qp";
	protected String module;
	protected QExceptionCode qExceptionCode;
	protected String[] parameters;

	@Deprecated
	public QException(String shortMessage) {
		this(DEFAULT_MODULE, QExceptionCode.E1000, (String[])null);
	}

	public QException(QExceptionCode qExceptionCode) {
		this(DEFAULT_MODULE, qExceptionCode, (String[])null);
	}

	public QException(Integer errorCode, String shortMessage) {
		super(shortMessage);
		this.module = DEFAULT_MODULE;
		// Builds the constant name from the number, e.g. 2001 gives E2001; an unknown number
		// throws IllegalArgumentException. The message is shortMessage, not the code's message.
		this.qExceptionCode = QExceptionCode.valueOf("E"+errorCode);
	}

	public QException(QExceptionCode qExceptionCode, String...parameters) {
		this(DEFAULT_MODULE, qExceptionCode, parameters);
	}

	public QException(String module, QExceptionCode qExceptionCode) {
		this(module, qExceptionCode, (String[])null);
	}

	public QException(String module, QExceptionCode qExceptionCode, String...parameters) {
		super(qExceptionCode.getMessage());
		this.module = module;
		this.qExceptionCode = qExceptionCode;
		this.parameters = parameters;
	}

	public QException(Throwable throwable, String module, QExceptionCode qExceptionCode, String...parameters) {
		super(qExceptionCode.getMessage(), throwable);
		this.module = module;
		this.qExceptionCode = qExceptionCode;
		this.parameters = parameters;
	}

	public String getModule() {
		return module;
	}

	public int getErrorCode() {
		return qExceptionCode.getCode();
	}

	public QExceptionCode getQExceptionCode() {
		return qExceptionCode;
	}

	/**
	 * A non-null array comes back as a fixed-size view, so add or remove throws; only the empty
	 * case is modifiable.
	 */
	public List<String> getParameters() {
		if (parameters != null) {
			return Arrays.asList(parameters);
		} else {
			return new ArrayList<String>();
		}
	}

	@Override
	public String getMessage() {

		// E.g. code 2001 with message "x {0}" and parameter "a" gives "2001:x a". Without
		// parameters the text is returned as it is.
		String message = Integer.toString(qExceptionCode.getCode()) + ":" + super.getMessage();
		if (parameters != null && parameters.length > 0) {
			// The cast makes each string its own argument instead of one array argument.
			message = MessageFormat.format(message, (Object[])parameters);
		}

		return message;

	}

	@Override
	public String getLocalizedMessage() {

		String original = getMessage();
		try {
			// The key is the numeric code as text, e.g. "2001"; a missing bundle or key throws and
			// falls back. The localized text has no code prefix.
			String localized = getQExceptionResourceBundle().getString(Integer.toString(qExceptionCode.getCode()));
			if (parameters != null) {
				localized = MessageFormat.format(localized, (Object[])parameters);
			}
			return localized;
		}
		catch (Exception x) {
			//Nothing found => return original
			return original;
		}

	}

	/**
	 * This method filters the stack trace of an exception and returns only
	 * the elements belonging to QP's own classes.
	 *
	 * @param exception whose stack trace to filter
	 * @return stack trace
	 */
	public static StackTraceElement[] getQPStackTrace(Exception exception) {

		StackTraceElement[] stack = exception.getStackTrace();
		List<StackTraceElement> qpStack = new LinkedList<StackTraceElement>();
		for (StackTraceElement e : stack) {
			// A prefix match; the result keeps the original order and is empty if nothing matches.
			if (e.getClassName().startsWith(PACKAGE_FILTER)) {
				qpStack.add(e);
			}
		}
		stack = new StackTraceElement[qpStack.size()];
		for (int i=0; i < qpStack.size(); i++) {
			stack[i] = qpStack.get(i);
		}
		return stack;
	}

	/**
	 * This method creates a QException from a runtime exception.
	 *
	 * @param runtimeException
	 * @return QException
	 */
	public static QException createQException(String module, RuntimeException runtimeException, String...parameters) {
		QExceptionCode code = QExceptionCode.E2000;
		// The JPA types below all extend PersistenceException, so they must be tested before it or
		// they would all map to E2008.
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
			//Special handling of constraints
			PersistenceException pe = (PersistenceException)runtimeException;
			// Only the direct cause is checked; a deeper ConstraintViolationException gives E2008.
			if (pe.getCause() instanceof ConstraintViolationException){
				code = QExceptionCode.E2009;
			} else {
				code = QExceptionCode.E2008;
			}
		}

		// Any parameters the caller passed are dropped here; a null message becomes the text
		// "null" when formatted.
		if (code.equals(QExceptionCode.E2000)){
			//E2000 carries the message of the runtime exception as its only parameter.
			parameters = new String[]{runtimeException.getMessage()};
		}

		if (parameters != null) {
			return new QException(module, code, parameters);
		} else {
			return new QException(module, code);
		}
	}


	/**
	 * This method creates a QException from a runtime exception.
	 *
	 * @param runtimeException
	 * @return QException
	 */
	public static QException createQException(String module, RuntimeException runtimeException) {
		// The cast passes null as the array itself, not as a one-element array holding null.
		return createQException(module, runtimeException, (String[])null);
	}


	/**
	 * This method creates a QException from a runtime exception.
	 *
	 * @param runtimeException
	 * @return QException
	 */
	public static QException createQException(RuntimeException runtimeException) {
		return createQException(DEFAULT_MODULE, runtimeException, (String[])null);
	}

	/**
	 * This method creates a QException from a runtime exception.
	 *
	 * @param runtimeException
	 * @return QException
	 */
	public static QException createQException(RuntimeException runtimeException, String...parameters) {
		return createQException(DEFAULT_MODULE, runtimeException, parameters);
	}

	public ResourceBundle getQExceptionResourceBundle() {
		return getQExceptionResourceBundle(null);
	}

	public ResourceBundle getQExceptionResourceBundle(Locale locale) {
		ResourceBundle rb = null;
		if(locale == null) {
			locale = Locale.getDefault();
		}
		try {
			rb = ResourceBundle.getBundle(module+EXCEPTION_POSTFIX, locale);
		} catch(Exception e) {
			// If this retry also fails, the exception propagates; getLocalizedMessage catches it.
			rb = ResourceBundle.getBundle(module+EXCEPTION_POSTFIX);
		}
		return rb;
	}

}
