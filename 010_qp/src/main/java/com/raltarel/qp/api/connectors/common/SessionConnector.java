package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;

/**
 * logout takes no arguments and returns a UserStatus; start and end need both userId and
 * sessionId.
 */
public interface SessionConnector {

	/**
	 * Logout the user
	 * 
	 * @return the user status DTO. 
	 */
	public UserStatus logout() throws QException;

	/**
	 * Starts a user session.
	 * @param userId The id of the User.
	 * @param sessionId The id of the session to start.
	 */
	public void startUserSession(Integer userId, String sessionId) throws QException;

	/**
	 * Ends a user session.
	 * @param userId The id of the User.
	 * @param sessionId The id of the session to end.
	 */
	public void endUserSession(Integer userId, String sessionId) throws QException;
}
