/*
 * Declares a device resource for a service point. It covers login, starting and ending user and
 * service point sessions, choosing a work profile, and calling, ending, no-showing and recalling
 * visits. Most operations return the user's resulting status.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface ServicePointDeviceResource extends DeviceResource{

	/**
	 * One overload logs in with a user name and password. The other logs in with a pin alone.
	 */
	Boolean login(String bsUserName, String bsPassword) throws QException;

	Boolean login(String pin) throws QException;

	UserStatus getUserStatus() throws QException;

	/**
	 * The pin is a String here and in getWorkProfile, but an Integer in getWorkProfiles and
	 * setWorkProfile, so callers must convert between them.
	 */
	UserStatus startUserSession(Integer userId, String pin) throws QException;

	UserStatus endUserSession(Integer userId, String org) throws QException;

	UserStatus startUserServicePointSession(Integer servicePointId, Integer userId, String org) throws QException;

	UserStatus endUserServicePointSession(Integer servicePointId, Integer userId, String org) throws QException;

	List<WorkProfile> getWorkProfiles(Integer pin) throws QException;

	UserStatus setWorkProfile(Integer servicePointId, String workProfileName, Integer pin) throws QException;

	WorkProfile getWorkProfile(Integer servicePointId, String pin) throws QException;

	/**
	 * Calls the next visit for the given service point and user.
	 */
	UserStatus nextVisit(Integer servicePointId, Integer userId)
			throws QException;

	/**
	 * Visit ids are Long, while user and service point ids are Integer.
	 */
	UserStatus endVisit(Integer userId, Long visitId)
			throws QException;

	UserStatus noShowVisit(Integer userId, Long visitId)
			throws QException;

	UserStatus recallVisit(Integer userId, Integer servicePointId)
			throws QException;
	
}
