package com.raltarel.qp.core.domain.param;

import com.raltarel.qp.exception.QException;

import java.util.Map;

import javax.ejb.Local;

@Local
public interface SystemParameterCache {
	/**
	 * Returns the cached parameters of the profile, loading them from the database if not cached yet.
	 */
	public Map<String, SystemParameterJpa> populateSystemParameterCache(Integer profileId) throws QException;

	/**
	 * Sets the profile's entry to null so the next populateSystemParameterCache call reloads it
	 * from the database. Profiles that were never cached are left untouched.
	 */
	void clearCacheForProfile(Integer profileId);

	/**
	 * Returns null when the profile is not cached or was cleared. Callers then call
	 * populateSystemParameterCache.
	 */
	Map<String, SystemParameterJpa> getParameters(Integer profileId) throws QException;

	public void create(SystemParameterJpa systemParameter) throws QException;

	/**
	 * Updates the internal cache and the database.
	 * @param systemParameter
	 * @throws QException
	 */
	public void update(SystemParameterJpa systemParameter) throws QException;

	public void delete(SystemParameterJpa systemParameter) throws QException;
}
