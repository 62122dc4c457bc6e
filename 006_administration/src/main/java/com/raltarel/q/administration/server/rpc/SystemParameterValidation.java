/*
 * Contract for checking submitted parameter values against their stored definitions, throwing when
 * a value is rejected.
 */
package com.raltarel.q.administration.server.rpc;

import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.manager.SystemParameterManager;

import java.util.Map;

public interface SystemParameterValidation {
	void validateParameters(Map<String, String> parameters, SystemParameterManager systemParameterManager) throws QGwtException, QException;
}
