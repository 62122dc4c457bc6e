/*
 * Gives callers a list view and a lookup by key of the system parameters for a profile, served
 * from the shared SystemParameterCache. Writes go straight to the cache, which stores them in the
 * database and then updates its own maps. Reads first ask the cache for a profile that is already
 * loaded, and only on a miss ask it to load the profile from the database.
 */
package com.raltarel.qp.core.domain.param;

import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class SystemParameterCacheManagerBean {
	@SuppressWarnings("unused")
	@EJB
	private SystemParameterDao systemParameterDao;

	@EJB
	private SystemParameterCache systemParameterCache;

	public void create(SystemParameterJpa systemParameter) throws QException {
		systemParameterCache.create(systemParameter);
	}

	public void update(SystemParameterJpa systemParameter) throws QException {
		systemParameterCache.update(systemParameter);
	}

	public void delete(SystemParameterJpa systemParameter) throws QException {
		systemParameterCache.delete(systemParameter);
	}

	/**
	 * Builds a new list from the values of a copied map, so the order follows HashMap iteration
	 * and is not stable.
	 */
	public List<SystemParameterJpa> getParameters(Integer profileId) throws QException {
		Map<String, SystemParameterJpa> parameters = getProfileParametersFromCache(profileId);
		return new ArrayList<SystemParameterJpa>(parameters.values());
	}

	/**
	 * A null from the read-locked lookup means the profile was never loaded or was cleared. Only
	 * then is the write-locked load taken, and that load checks the cache again in case another
	 * caller filled it in between.
	 */
	private Map<String, SystemParameterJpa> getProfileParametersFromCache(Integer profileId) throws QException {
		Map<String, SystemParameterJpa> parameters = systemParameterCache.getParameters(profileId);
		if (parameters == null) {
			parameters = systemParameterCache.populateSystemParameterCache(profileId);
		}
		return parameters;
	}

	public SystemParameterJpa getSystemParameter(Integer profileId, String key) throws QException {
		Map<String, SystemParameterJpa> parameters = getProfileParametersFromCache(profileId);
		return parameters.get(key);
	}

	public boolean parameterExists(Integer profileId, String key) throws QException {
		SystemParameterJpa systemParameter = getSystemParameter(profileId, key);
		return systemParameter != null;
	}

	/**
	 * Gets the system parameters of profile 0 whose id starts with the given group.
	 */
	public List<SystemParameterJpa> findByGroup(String group) throws QException {
		Map<String, SystemParameterJpa> parameters = getProfileParametersFromCache(0);
		List<SystemParameterJpa> parametersForGroup = new ArrayList<SystemParameterJpa>();
		if (parameters != null) {
			for (SystemParameterJpa systemParameter : parameters.values()) {
				// Matches by id prefix, so group "mail" matches "mail.host" and "mailer". Only
				// profile 0 is searched, unlike the DAO method of the same name.
				if (systemParameter.getId().startsWith(group)) {
					parametersForGroup.add(systemParameter);
				}
			}
		}
		return parametersForGroup;
	}

}
