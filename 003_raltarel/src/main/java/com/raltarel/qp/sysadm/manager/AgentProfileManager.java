/*
 * Local EJB contract for managing agent profiles. It creates or updates profiles with their
 * parameter maps, toggles validity by folder name, lists and fetches profiles, deletes them along
 * with media checksums and parameters, and flags a media rescan.
 */
package com.raltarel.qp.sysadm.manager;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.domain.ListSnapshotDto;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * In saveProfile, a null profileId means create and any other value updates that existing row.
 * isDefaultProfile sets the valid flag only on create.
 */
@Local
public interface AgentProfileManager {
    /**
     * Save the agent profile
     * 
     * @param profileId
     * @param name
     * @param folderName
     * @param parameters
     *            - agent parameters
     * @param isDefaultProfile
     * @return the id of the saved profile
     * @throws QException
     */
    public int saveProfile(Integer profileId, String name, String folderName, Map<String, String> parameters, boolean isDefaultProfile)
            throws QException;

    /**
     * Set the valid flag of the specified profile
     * 
     * @param folderName
     * @param isValid
     * @throws QException
     */
    public void setProfileValid(String folderName, boolean isValid) throws QException;

    /**
     * Find all branch profiles
     * 
     * @param asc
     * @return all branch profiles
     * @throws QException
     */
    public ListSnapshotDto<QueueAgentProfileJpa> findProfiles(boolean asc) throws QException;

    /**
     * Get the profile by the profile id
     * 
     * @param id
     *            - profile id
     * @return the agent profile
     * @throws QException
     */
    public QueueAgentProfileJpa getProfile(Integer id) throws QException;

    /**
     * Delete the profile by the profile id and path to media directory
     * 
     * @param profileId
     * @param servletContextRealPath
     * @throws QException
     */
    public void deleteProfile(int profileId, String servletContextRealPath) throws QException;

    /**
     * Find all branch profiles
     * 
     * @return all branch profiles
     * @throws QException
     */
    public List<IdAndNameDTO> getAllProfiles() throws QException;

    /**
     * Takes no arguments. The implementation passes the flag to the media manager rather than to
     * any one profile.
     */
    public void setMediaScanRequired();
}
