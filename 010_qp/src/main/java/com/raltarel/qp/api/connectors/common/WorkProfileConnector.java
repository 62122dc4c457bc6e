package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.api.connectors.dto.WorkProfileConfiguration;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Id types vary: setWorkProfile and getWorkProfile take workProfileId as a String, while
 * getUsersWithWorkProfile and getWorkProfileConfiguration take an Integer. clearWorkProfile takes
 * branchId as a String. Both Integer arguments share a type, so swapping them still compiles.
 * CommonServicePointConnector declares the same (Integer, Integer) getUsersWithWorkProfile with
 * the names in the opposite order, and the two declarations are one method.
 */
public interface WorkProfileConnector {
	/**
	 * Gets the work profiles for a branch
	 * @param branchId
	 * @return the work profile list
	 * @throws QException
	 */
	public List<WorkProfile> getWorkProfiles(Integer branchId) throws QException;
	
	/**
	 * Sets the work profile for a service point
     * @param servicePointId
     * @param workProfileId
     * @param branchId
	 * @return the user status DTO
	 * @throws QException
	 */
	public UserStatus setWorkProfile(Integer servicePointId, String workProfileId, Integer branchId) throws QException;
	
	/**
     * Fetches a work profile for a branch
	 * @param branchId
	 * @param workProfileId
	 * @return the work profile dto
	 * @throws QException
	 */
	public WorkProfile getWorkProfile(Integer branchId, String workProfileId) throws QException;
	
	/**
	 * Clears the work profiles
	 * @param servicePointId
	 * @param branchId
	 * @throws QException
	 */
	public UserStatus clearWorkProfile(Integer servicePointId, String branchId)
			throws QException;
	
	/**
	 * Gets the users with a work profile
	 * @param workProfileId
	 * @param branchId
	 * @return the user list
	 * @throws QException
	 */
	public List<TinyUserStatus> getUsersWithWorkProfile(Integer workProfileId, Integer branchId)
			throws QException;

    /**
     * Gets the work profile configuration
     * @param workProfileId
     * @param branchId
     * @return the work profile configuration
     * @throws QException
     */
    public WorkProfileConfiguration getWorkProfileConfiguration(Integer workProfileId, Integer branchId)
            throws QException;
}
