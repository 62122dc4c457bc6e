/*
 * Local EJB contract for agent profile parameters. It lists definitions with two exclusion
 * switches, reads all or only visible values per profile as key-to-value maps, and saves, prunes
 * or deletes a profile's values.
 */
package com.raltarel.qp.sysadm.manager;

import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * On every save the agent profile bean calls removeDeletedProfileParameters and then
 * saveParameterValues with the same map. It calls deleteAllProfileParameters before deleting a
 * profile.
 */
@Local
public interface SystemParameterManager {

	/**
	 * Each flag, when true, drops one group from the result: system-specified parameters or admin
	 * parameters.
	 */
	List<SystemParameterDefinitionDto> getParameterDefinitions(final boolean excludeSystemSpecifiedParameters, final boolean excludeAdminParameters) throws QException ;

    /**
     * Gets parameter values for a profile.
     *
     * @param profileId
     * @return
     * @throws QException
     */
    public Map<String, String> getParameterValues(final Integer profileId) throws QException;

    /**
     * Gets visible parameter values for a profile.
     *
     * @param profileId
     * @return
     * @throws QException
     */
    public Map<String, String> getVisibleParameterValues(final Integer profileId) throws QException;

    /**
     * Save profile parameters
     *
     * @param parameters
     * @param profileId
     * @throws QException
     */
    public void saveParameterValues(Map<String, String> parameters, Integer profileId) throws QException;

    /**
     * Remove deleted profile parameters
     *
     * @throws QException
     */
    public void removeDeletedProfileParameters(Map<String, String> parameters, Integer profileId) throws QException;

    /**
     * Delete all profile parameters.
     *
     * @param profileId
     * @throws QException
     */
    public void deleteAllProfileParameters(Integer profileId) throws QException;


}
