/*
 * Turns a backend QException into a QGwtException that carries a UI message key, the original
 * error code and any message arguments. Codes without a registered key fall back to the general
 * system error key.
 */
package com.raltarel.q.system.server.mapper;

import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.HashMap;
import java.util.Map;

public class BranchProfileErrorMapper {

	// Maps error codes to ui error keys
	private static final Map<Integer, String> errorCodeMessages = new HashMap<>();
	
	static {
		errorCodeMessages.put(QExceptionCode.E5002.getCode(), "error.gui.branch.profile.name.in.use");
		errorCodeMessages.put(QExceptionCode.E5003.getCode(), "error.gui.branch.profile.is.used.by.others");
	}
	
	/**
	 * Construct a error message based on a {@link com.raltarel.qp.exception.QException}
	 */
	public QGwtException map(QException qException, String... arguments) {
		return new QGwtException(getErrorKey(qException), qException.getErrorCode(), arguments);
	}
	
	/**
	 * A null error throws IllegalArgumentException before any lookup. For example, E5002's code
	 * resolves to the name-in-use key.
	 */
	private String getErrorKey(QException error) {
		if(error == null) {
			throw new IllegalArgumentException("Missing error object. Can not determine what ui error to map to");
		}
		
		String errorKey = errorCodeMessages.get(error.getErrorCode());
		
		if(errorKey == null) {
			errorKey = "error.gui.general.system.error";
		} 
		return errorKey;
	}
}
