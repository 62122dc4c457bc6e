/*
 * Keeps system parameters in memory for each profile, as a map from profile id to a map from
 * parameter id to entity, and keeps that map in step with the database through SystemParameterDao.
 * The container manages locking: lookups take a shared read lock, while loading, writing and
 * clearing take an exclusive write lock. A profile is loaded on first request and again after it
 * has been cleared, and the maps handed back to callers are always copies.
 */
package com.raltarel.qp.core.domain.param;

import com.raltarel.qp.exception.QException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;

/**
 * Singleton containing system parameters.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SystemParameterCacheSingleton implements SystemParameterCache {

	/**
	 * A missing key and a null value both mean "not loaded". updateParameterInCache changes the
	 * inner maps in place.
	 */
	private Map<Integer, Map<String, SystemParameterJpa>> systemParameterCache = new HashMap<Integer, Map<String, SystemParameterJpa>>();
	@EJB
	private SystemParameterDao systemParameterDao;

	@Override
	@Lock(LockType.WRITE)
	public Map<String, SystemParameterJpa> populateSystemParameterCache(Integer profileId) throws QException {
		Map<String, SystemParameterJpa> systemParameterJpas = systemParameterCache.get(profileId);
		if(systemParameterJpas == null) {
			systemParameterJpas = populateCacheForProfileFromDb(profileId);
		}
		// Returns a copy so the caller cannot change the shared map outside the write lock.
		return new HashMap<String, SystemParameterJpa>(systemParameterJpas);
	}

	/**
	 * Replaces the profile's entry with a fresh map. A profile with no rows gets an empty map, so
	 * the database is not queried again for it until it is cleared.
	 */
	private Map<String, SystemParameterJpa> populateCacheForProfileFromDb(Integer profileId) throws QException {
		Map<String, SystemParameterJpa> profileParameterMap = new HashMap<String, SystemParameterJpa>();
		List<SystemParameterJpa> profileParameterList = systemParameterDao.getParameters(profileId);
		if(profileParameterList != null) {
			for(SystemParameterJpa systemParameter : profileParameterList) {
				profileParameterMap.put(systemParameter.getId(), systemParameter);
			}
		}
		systemParameterCache.put(profileId, profileParameterMap);
		return profileParameterMap;
	}

	// A null entry makes the next access reload the profile from the database
	@Override
	@Lock(LockType.WRITE)
	public void clearCacheForProfile(Integer profileId) {
		if(systemParameterCache.get(profileId) != null) {
			systemParameterCache.put(profileId, null);
		}
	}

	@Override
	@Lock(LockType.READ)
	public Map<String, SystemParameterJpa> getParameters(Integer profileId) throws QException {
		Map<String, SystemParameterJpa> parameters = systemParameterCache.get(profileId);
		return parameters == null ? null : new HashMap<String, SystemParameterJpa>(parameters);
	}

	@Override
	@Lock(LockType.WRITE)
	public void create(SystemParameterJpa systemParameter) throws QException {
		// The database is written first, so if the DAO call throws, the cache is left unchanged.
		systemParameter = systemParameterDao.create(systemParameter);
		updateParameterInCache(systemParameter);
	}

	@Override
	@Lock(LockType.WRITE)
	public void update(SystemParameterJpa systemParameter) throws QException {
		systemParameter = systemParameterDao.update(systemParameter);
		updateParameterInCache(systemParameter);
	}

	@Override
	@Lock(LockType.WRITE)
	public void delete(SystemParameterJpa systemParameter) throws QException {
		systemParameterDao.delete(systemParameter);
		// Drops the whole profile rather than the single entry, so the next read reloads the
		// profile from the database.
		clearCacheForProfile(systemParameter.getProfileId());
	}

	/**
	 * Runs under the write lock already held by create or update. It makes sure the profile's map
	 * exists, then puts the entity returned by the DAO into the live map, not into the copy that
	 * populateSystemParameterCache returns.
	 */
	private void updateParameterInCache(SystemParameterJpa systemParameter) throws QException {
		populateSystemParameterCache(systemParameter.getProfileId());
		systemParameterCache.get(systemParameter.getProfileId()).put(systemParameter.getId(), systemParameter);
	}

}
