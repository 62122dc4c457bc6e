package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Variable;
import com.raltarel.qp.exception.QException;

public interface CfmSessionConnector {

	public UserStatus startUserSession(Integer userId, String teamId) throws QException;

	/**
	 * Sets one named variable on the user's session and returns a UserStatus.
	 */
	public UserStatus setUserSessionParameter(Integer userId, String variableName, Variable variable) throws QException;

	/**
	 * Ending needs the sessionKey; disconnectJms is a boxed Boolean, so callers may pass null.
	 */
	public UserStatus endUserSession(Integer userId, String sessionKey, Boolean disconnectJms) throws QException;

	/**
	 * 
	 * @param userId
	 * @param servicePointId
	 * @param teamId
	 * @return the user status DTO
	 * @throws QException
	 */
	public UserStatus startUserServicePointSession(Integer userId, Integer servicePointId, String teamId) throws QException;

	/**
	 * 
	 * @param userId
	 * @param servicePointId
	 * @param teamId
	 * @return the user status DTO
	 * @throws QException
	 */
	public UserStatus endUserServicePointSession(Integer userId, Integer servicePointId, String teamId) throws QException;

}
