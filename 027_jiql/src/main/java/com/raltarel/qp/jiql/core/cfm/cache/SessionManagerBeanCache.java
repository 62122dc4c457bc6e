package com.raltarel.qp.jiql.core.cfm.cache;

import com.raltarel.qp.api.connectors.dto.TinyUserStatus;
import com.raltarel.qp.core.common.PeriodicLogMessage;
import com.raltarel.qp.core.common.PeriodicLogger;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.domain.SessionDao;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class implements the functionality that caches TinyUserStatus objects
 * per work profile. There is one per branch cache, which contains user sessions
 * keyed on work profile.
 *
 * This means that if a user has no work profile specified the TinyUserStatus,
 * for that user, will not be present in the cached work profile.
 *
 * To obtain all users with a specified work profile the caller must invoke the
 * getUsersWithWorkProfile method. That method will return a list of the user
 * statuses.
 */
public class SessionManagerBeanCache {

	private static final Logger log = LoggerFactory.getLogger(SessionManagerBeanCache.class);

	private PeriodicLogger periodicLogger = new PeriodicLogger(log);

	@Autowired
	private SessionDao sessionDao;

	@Autowired
	private WorkProfileManager workProfileManager;

	/*
	 * Each work profile id is linked to one or more sessions. Each session has
	 * (at most) one work profile. If no work profile, then the work profile id
	 * is null in the session.
	 *
	 * Active sessions keyed on work profile, per branch.
	 */

	/**
	 * A Map from Branch id to a Map from work profile id to user sessions
	 */
	private Map<Integer, Map<Integer, Map<Long, TinyUserStatus>>> branchWorkProfileCache = new HashMap<Integer, Map<Integer, Map<Long, TinyUserStatus>>>();

	/**
	 * A Map from branch id to a long timestamp, indicating the last time the
	 * cache was reset for that branch.
	 */
	private Map<Integer, Long> branchCacheResetTime = new HashMap<Integer, Long>();

	/**
	 * Gets all users (sessions) with the specified work profile id, in the
	 * specified branch
	 *
	 * @param branchId
	 * @param workProfileOrigId
	 * @return List<TinyUserStatus>
	 * @throws QException
	 */
	public List<TinyUserStatus> getUsersWithWorkProfile(Integer branchId, Integer workProfileOrigId) throws QException {
		// Callers pass the orig id, but the cache is keyed on the work profile id. An orig id with
		// no match in the branch raises E8007.
		Integer workProfileId = getWorkProfileId(branchId, workProfileOrigId);
		if (workProfileId == null) {
			throw new QException(QExceptionCode.E8007, new String[] { Integer.toString(workProfileOrigId) });
		}
		// Holding the per-branch lock during the DB fetch stops two callers from filling the same
		// work profile at once. It also means readers of other profiles in this branch wait for
		// the fetch.
		Map<Integer, Map<Long, TinyUserStatus>> workProfileToUserMap = getWorkProfileCache(branchId, true);
		// noinspection SynchronizationOnLocalVariableOrMethodParameter
		synchronized (workProfileToUserMap) {
			Map<Long, TinyUserStatus> tinyStatuses = workProfileToUserMap.get(workProfileId);
			if (tinyStatuses == null) {
				// cache is empty fetch from db
				List<SessionJpa> sessions = sessionDao.findActiveSessionsByBranchAndWorkProfile(branchId,
						workProfileId);
				// When there are no active sessions, nothing is stored, so every call queries the
				// DB again until a session exists. The caller then gets an empty list.
				if (sessions != null && !sessions.isEmpty()) {
					tinyStatuses = getTinyUserStatuses(sessions, workProfileOrigId);
					workProfileToUserMap.put(workProfileId, tinyStatuses);
				}
			}
			// Callers always get a new non-null list of clones, never the cached entries.
			return cloneResult(tinyStatuses);
		}
	}

	/**
	 * Removes any cached value for the specified session
	 *
	 * @param sessionJpa
	 */
	public void removeUserFromCache(SessionJpa sessionJpa) {
		// A session with no work profile is never in the cache, so there is nothing to remove.
		if (sessionJpa == null || sessionJpa.getBranchId() == null || sessionJpa.getWorkProfileId() == null) {
			return;
		}
		try {
			// false means a branch that has never been read gets no cache here. A cache older than
			// an hour is still replaced by an empty one.
			Map<Integer, Map<Long, TinyUserStatus>> workProfileToUserMap = getWorkProfileCache(
					sessionJpa.getBranchId(), false);
			if (workProfileToUserMap != null) {
				// noinspection SynchronizationOnLocalVariableOrMethodParameter
				synchronized (workProfileToUserMap) {
					removeTinyUserStatusFromMap(workProfileToUserMap, sessionJpa.getId(), sessionJpa.getWorkProfileId());
				}
			}
		} catch (Exception e) {
			log.warn(
					"En exception occurred when attempting to evict user with session id " + sessionJpa.getId()
							+ " from cache, exception: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug(
						"Exception when attempting to evict user with session id " + sessionJpa.getId() + " from cache",
						QException.getQPStackTrace(e));
			}
		}
	}

	/**
	 * Invalidates the cache for the specified branch. The cache will be
	 * reinitialized with data from the database upon next access.
	 * 
	 * @param branchId
	 */
	public void resetBranchCache(Integer branchId) {
		try {
			// noinspection SynchronizationOnLocalVariableOrMethodParameter
			synchronized (this.branchWorkProfileCache) {
				// Only a branch that already has a cache is replaced. The empty map makes each
				// work profile load from the DB on its next read. The reset time is not touched,
				// so the hourly check still counts from the previous reset.
				if (this.branchWorkProfileCache.get(branchId) != null) {
					this.branchWorkProfileCache.put(branchId, new HashMap<Integer, Map<Long, TinyUserStatus>>());
				}
			}
		} catch (Exception e) {
			log.warn("An exception occurred when attempting to clear branch cache for branch {}", branchId,
					e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("Exception when attempting to clear branch cache: ", QException.getQPStackTrace(e));
			}
		}
	}

	/**
	 * Updates the session parameters of the cached user status.
	 *
	 * @param session
	 */
	public void updateSessionParameters(SessionJpa session) {
		try {
			if (session == null || session.getBranchId() == null || session.getWorkProfileId() == null) {
				return;
			}
			Map<Integer, Map<Long, TinyUserStatus>> workProfileToUserMap = getWorkProfileCache(session.getBranchId(),
					false);
			if (workProfileToUserMap != null) {
				// noinspection SynchronizationOnLocalVariableOrMethodParameter
				synchronized (workProfileToUserMap) {
					Map<Long, TinyUserStatus> workProfileUsersMap = workProfileToUserMap.get(session.getWorkProfileId());
					if (workProfileUsersMap != null) {
						TinyUserStatus userStatus = workProfileUsersMap.get(session.getId());
						if (userStatus != null) {
							setSessionParameters(userStatus, session);
						}
					}
				}
			}
		} catch (Exception e) {
			log.warn("En exception occurred when attempting to update user session cache for user "
					+ session.getUserName() + ", exception: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("Exception when attempting to update user session cache for user " + session.getUserName(),
						QException.getQPStackTrace(e));
			}
		}
	}

	/**
	 * Add the given user as a newly assigned session.
	 * 
	 * @param session
	 */
	public void addUserToCache(SessionJpa session) {
		// With no old profile, removal is skipped and the session is only added. That happens only
		// when its profile's list has already been loaded.
		updateWorkProfile(session, null);
	}

	/**
	 * The cache takes care of updating itself on workProfile changes. We do not
	 * add to the cache if the work profile is null.
	 *
	 * @param session
	 * @param oldWorkProfileId
	 */
	public void updateWorkProfile(SessionJpa session, Integer oldWorkProfileId) {
		try {
			if (session == null || session.getBranchId() == null) {
				return;
			}

			// This runs even when the new work profile is null, so that a cleared profile still
			// removes the old entry.
			Map<Integer, Map<Long, TinyUserStatus>> workProfileToUserMap = getWorkProfileCache(session.getBranchId(),
					false);
			if (workProfileToUserMap != null) {
				// noinspection SynchronizationOnLocalVariableOrMethodParameter
				synchronized (workProfileToUserMap) {
					// Remove old work profile mapping in case it was removed,
					// and
					// not replaced with a new one.
					removeTinyUserStatusFromMap(workProfileToUserMap, session.getId(), oldWorkProfileId);

					// Check if new workProfile set
					if (hasWorkProfileSet(session)) {
						// New workProfile have been set add user to existing
						// workProfile list
						Map<Long, TinyUserStatus> workProfileUsersMap = workProfileToUserMap
								.get(session.getWorkProfileId());
						if (workProfileUsersMap != null) { // only if we ever
															// actually
															// fetched data for
															// this work profile
							addTinyUserStatusToCache(workProfileUsersMap, session);
						}
					}
				}
			}
		} catch (Exception e) {
			log.warn("En exception occurred when attempting to update user session cache for user "
					+ session.getUserName() + ", exception: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("Exception when attempting to update user session cache for user " + session.getUserName(),
						QException.getQPStackTrace(e));
			}
		}
	}

	/**
	 * Called when the branch changes.
	 *
	 * @param session
	 * @param oldBranchId , can be null
	 */
	public void branchChanged(SessionJpa session, Integer oldBranchId) {
		try {
			// && binds tighter than ||. The method returns when the session or its branch is null,
			// or when both its work profile and oldBranchId are null.
			if (session == null || session.getBranchId() == null || session.getWorkProfileId() == null
					&& oldBranchId == null) {
				return;
			}
			// A null oldBranchId finds no cache, so only the add to the new branch can happen.
			Map<Integer, Map<Long, TinyUserStatus>> workProfileToUserMapOldBranch = getWorkProfileCache(oldBranchId,
					false);

			Map<Integer, Map<Long, TinyUserStatus>> workProfileToUserMapNewBranch = getWorkProfileCache(
					session.getBranchId(), false);

			// Remove from old branch
			if (workProfileToUserMapOldBranch != null) {
				// noinspection SynchronizationOnLocalVariableOrMethodParameter
				synchronized (workProfileToUserMapOldBranch) {
					removeTinyUserStatusFromMap(workProfileToUserMapOldBranch, session.getId(),
							session.getWorkProfileId()); // Hint, remove any old
															// work profile id
															// may have referred
															// to the old
															// branch
				}
			}

			// Add to new branch
			if (workProfileToUserMapNewBranch != null) {
				// noinspection SynchronizationOnLocalVariableOrMethodParameter
				synchronized (workProfileToUserMapNewBranch) {
					Map<Long, TinyUserStatus> workProfileUsersMap = workProfileToUserMapNewBranch
							.get(session.getWorkProfileId());
					if (workProfileUsersMap != null) { // only if we ever
														// actually fetched data
														// for this branch and
														// work profile
						addTinyUserStatusToCache(workProfileUsersMap, session);
					}
				}
			}

		} catch (Exception e) {
			log.warn("An exception occurred when attempting to update user session cache for user "
					+ session.getUserName() + ", exception: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("Exception when attempting to update user session cache for user " + session.getUserName(),
						QException.getQPStackTrace(e));
			}
		}
	}

	private boolean hasWorkProfileSet(SessionJpa session) {
		return session.getWorkProfileId() != null;
	}

	/**
	 * HashMap order is unspecified, so the result order is not stable between calls.
	 */
	private List<TinyUserStatus> cloneResult(Map<Long, TinyUserStatus> tinyStatuses) {
		// clone result to avoid exposing internal caches
		List<TinyUserStatus> result = new ArrayList<TinyUserStatus>();
		if (tinyStatuses != null && !tinyStatuses.isEmpty()) {
			for (Long sessionId : tinyStatuses.keySet()) {
				TinyUserStatus tinyUserStatus = tinyStatuses.get(sessionId);
				result.add(tinyUserStatus.clone());
			}
		}
		return result;
	}

	/**
	 * A fresh map is built on every call, so the status does not hold the session's own map. A
	 * null or empty parameter map leaves the status with an empty one.
	 */
	private void setSessionParameters(TinyUserStatus userStatus, SessionJpa session) {
		Map<String, Object> tinyParams = new HashMap<String, Object>();
		Map<String, Serializable> parameterMap = session.getParameterMap();
		if (parameterMap != null && parameterMap.size() > 0) {
			for (String key : parameterMap.keySet()) {
				tinyParams.put(key, parameterMap.get(key));
			}
		}
		userStatus.setSessionParameters(tinyParams);
	}

	private Map<Long, TinyUserStatus> getTinyUserStatuses(List<SessionJpa> userSessions, Integer workProfileOrigId) {
		Map<Long, TinyUserStatus> users = new HashMap<Long, TinyUserStatus>(userSessions.size());
		for (SessionJpa userSession : userSessions) {
			TinyUserStatus user = getTinyUserStatus(userSession, workProfileOrigId);
			// Keyed on session id, so a duplicate session keeps the last one in the list.
			users.put(user.getSessionId(), user);
		}
		return users;
	}

	private TinyUserStatus getTinyUserStatus(SessionJpa session, Integer workProfileOrigId) {
		TinyUserStatus userStatus = new TinyUserStatus(session.getBranchId(), session.getId(), session.getUserId(),
				session.getUserName(), session.getServicePointId(), session.getWorkProfileId(), workProfileOrigId);
		setSessionParameters(userStatus, session);
		return userStatus;
	}

	private void removeTinyUserStatusFromMap(Map<Integer, Map<Long, TinyUserStatus>> workProfileUserMap, Long sessionId,
			Integer workProfileId) {
		if (workProfileId == null) {
			return; // no workProfile -> never added to begin with
		}
		Map<Long, TinyUserStatus> workProfileUsersMap = workProfileUserMap.get(workProfileId);
		if (workProfileUsersMap != null) { // only check if caching enabled for
											// this entry
			workProfileUsersMap.remove(sessionId);

			// If last element removed, remove also workProfile entry
			if (workProfileUsersMap.isEmpty()) {
				workProfileUserMap.remove(workProfileId);
			}
		}
	}

	/**
	 * The new status replaces any earlier entry for the same session id.
	 */
	private void addTinyUserStatusToCache(Map<Long, TinyUserStatus> userStatuses, SessionJpa session) {
		if (userStatuses == null) {
			return; // caching is not enabled for this workProfile
		}
		Integer workProfileOrigId = getWorkProfileOrigId(session.getBranchId(), session.getWorkProfileId());
		TinyUserStatus userStatus = getTinyUserStatus(session, workProfileOrigId);
		userStatuses.put(session.getId(), userStatus);
	}

	/**
	 * Unlike getWorkProfileId, a lookup failure is only logged through the periodic logger. It
	 * then returns null, and the status is built with a null orig id.
	 */
	private Integer getWorkProfileOrigId(Integer branchId, Integer workProfileId) {
		List<WorkProfileJpa> workProfileList = null;
		try {
			workProfileList = workProfileManager.getWorkProfiles(branchId);
		} catch (QException qException) {
			// work profile will not be found, thus we can't find work profile
			// orig id
			String logMessage = "Unable to fetch work profile orig id for branch " + branchId + " and work profile "
					+ workProfileId;
			PeriodicLogMessage periodicLogMessage = new PeriodicLogMessage(logMessage, PeriodicLogger.LogLevel.WARN,
					qException);
			periodicLogger.log(periodicLogMessage);
		}
		if (workProfileList != null) {
			for (WorkProfileJpa workProfile : workProfileList) {
				if (workProfile.getId() != null && workProfile.getId().equals(workProfileId)) {
					return workProfile.getOrigId();
				}
			}
		}
		return null;
	}

	/**
	 * A QException from the work profile manager reaches the caller. null means the branch has no
	 * profile with this orig id.
	 */
	private Integer getWorkProfileId(Integer branchId, Integer workProfileOrigId) throws QException {
		List<WorkProfileJpa> workProfileList = workProfileManager.getWorkProfiles(branchId);
		if (workProfileList != null) {
			for (WorkProfileJpa workProfile : workProfileList) {
				if (workProfile.getOrigId() != null && workProfile.getOrigId().equals(workProfileOrigId)) {
					return workProfile.getId();
				}
			}
		}
		return null;
	}

	/**
	 * Gets the per work profile cache per branch. If the cache for the
	 * specified branch is empty, it is either initialized or returns null.
	 *
	 * @param branchId
	 * @param createIfNotExists if true, null is never returned
	 * @return the cache or null
	 */
	protected Map<Integer, Map<Long, TinyUserStatus>> getWorkProfileCache(Integer branchId, boolean createIfNotExists) {
		// Used by every public method. When createIfNotExists is false, it never creates a missing
		// cache but can still replace an expired one.
		Map<Integer, Map<Long, TinyUserStatus>> workProfileToUserMap = null;
		// noinspection SynchronizationOnLocalVariableOrMethodParameter
		synchronized (branchWorkProfileCache) {
			workProfileToUserMap = this.branchWorkProfileCache.get(branchId);
			// timestamps for cache reset
			Long timeStampInMillis = this.branchCacheResetTime.get(branchId);
			Long now = System.currentTimeMillis();
			// A branch with no recorded reset time counts as just reset, so it does not expire on
			// this call.
			if (timeStampInMillis == null) {
				timeStampInMillis = now;
			}
			// create a missing cache on request, or reset one older than an hour
			if ((createIfNotExists && workProfileToUserMap == null) || (workProfileToUserMap != null
					&& now > (timeStampInMillis + (1000 * 60 * 60)))) { // invalidate
																		// cache
																		// once
																		// per
																		// hour
				workProfileToUserMap = new HashMap<Integer, Map<Long, TinyUserStatus>>();
				this.branchWorkProfileCache.put(branchId, workProfileToUserMap);
				this.branchCacheResetTime.put(branchId, now);
			}
		}
		return workProfileToUserMap;
	}

	public void setSessionDao(SessionDao sessionDao) {
		this.sessionDao = sessionDao;
	}

	public void setWorkProfileManager(WorkProfileManager workProfileManager) {
		this.workProfileManager = workProfileManager;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	protected Map<Integer, Map<Integer, Map<Long, TinyUserStatus>>> getBranchWorkProfileCache() {
		return branchWorkProfileCache;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Integer, Long> getBranchCacheResetTime() {
		return branchCacheResetTime;
	}

}
