/*
 * Moves a session's user state through its lifecycle: user session start and end, service point
 * session start and end, work profile set and removal, serving, visit completion, store next and
 * wrap-up. The guarded transitions change the state only from specific earlier states and leave
 * any other state as it is, while the rest set their target state unconditionally.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.connectors.dto.UserState;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;

public class UserStateUtil {

	public void startUserSession(SessionJpa session) {
		// The state must be non-null, since switching on a null enum throws NullPointerException;
		// only NO_STARTED_USER_SESSION advances.
		switch (session.getUserState()) {
		case NO_STARTED_USER_SESSION:
			session.setUserState(UserState.NO_STARTED_SERVICE_POINT_SESSION);
			break;
		default:
			break;
		}
	}

	public void endUserSession(SessionJpa session) {
		session.setUserState(UserState.NO_STARTED_USER_SESSION);
		session.setNumberOfTransactions(0);
	}

	public void startUserServicePointSession(SessionJpa session) {
		switch (session.getUserState()) {
		case NO_STARTED_USER_SESSION:
		case NO_STARTED_SERVICE_POINT_SESSION:
			// From either not-started state, the presence of a work profile decides between
			// INACTIVE and NO_PROFILE_SET; states such as SERVING stay unchanged.
			if (session.getWorkProfileId() == null) {
				session.setUserState(UserState.NO_PROFILE_SET);
			} else {
				session.setUserState(UserState.INACTIVE);
			}
			break;
		default:
			break;
		}
	}

	public void endUserServicePointSession(SessionJpa session) {
		session.setUserState(UserState.NO_STARTED_SERVICE_POINT_SESSION);

	}

	public void setUserStateServing(SessionJpa session) {
		session.setUserState(UserState.SERVING);
	}
	public void setWorkProfile(SessionJpa session) {

		if (UserState.NO_PROFILE_SET.equals(session.getUserState())) {
			setUserStateInactive(session);
		}

	}

	public void setUserStateForRemovedWorkProfile(SessionJpa session) {

		// Only INACTIVE falls back to NO_PROFILE_SET, so a user who is SERVING keeps that state
		// when the profile is removed.
		if (UserState.INACTIVE.equals(session.getUserState())) {
			session.setUserState(UserState.NO_PROFILE_SET);
		}

	}

	public void addDeliveredService(SessionJpa session) {
		setUserStateServing(session);
	}

	public void setOutcomeForService(SessionJpa session) {
		setUserStateServing(session);

	}

	// Same as for the outcome
	public void setOutcomeForDeliveredService(SessionJpa session) {
		setUserStateServing(session);
	}

	protected void setUserStateInactive(SessionJpa session) {
		session.setUserState(UserState.INACTIVE);
	}

	public void endVisit(SessionJpa session) {
		setUserStateInactive(session);
	}

	public void noShow(SessionJpa session) {
		setUserStateInactive(session);
	}

	public void transfer(SessionJpa session) {
		setUserStateInactive(session);
	}

	public void recycle(SessionJpa session) {
		setUserStateInactive(session);
		// Besides going inactive, recycle takes one transaction off the session's count.
		session.decrementNumberOfTransactions();
	}

	public void inStoreNext(SessionJpa session) {
		session.setUserState(UserState.IN_STORE_NEXT);
	}

	public void endStoreNext(SessionJpa session) {
		session.setUserState(UserState.INACTIVE);
	}

	public void startWrapup(SessionJpa session) {
		session.setUserState(UserState.WRAPUP);
	}
}
