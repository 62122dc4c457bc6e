/*
 * Resolves the branch of a user's session and fetches a branch's current session, reading sessions
 * through SessionDao and delegating the current-session lookup to SessionManager, both injected
 * through the setters before any call.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.domain.SessionDao;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SessionManagerNewTxBean implements SessionManagerNewTx {

	private static final Logger	log	= LoggerFactory.getLogger(SessionManagerNewTxBean.class);

	private SessionDao			sessionDao;
	private SessionManager		sessionManager;

	@Autowired
	public void setSessionDao(SessionDao sessionDao) {
		this.sessionDao = sessionDao;
	}

	@Autowired
	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	@Override
	public Integer getBranchIdForSession(String userName, Long unitId) {
		Integer id = null;
		Long sessionId = null;
		try {
			if (userName != null) {
				SessionJpa session = null;
				// The literal user name anonymous switches the lookup to the session whose id is
				// unitId; any other name is looked up by user name.
				if ("anonymous".equals(userName)) {
					session = sessionDao.findById(unitId);
				} else {
					session = sessionDao.findSessionByUserName(userName);
				}
				if (session != null) {
					sessionId = session.getId();
					id = session.getBranchId();
				}
			}
		} catch (Exception e) {
			if (e instanceof QException
					&& QExceptionCode.E2001.equals(((QException) e).getQExceptionCode())) {
				log.debug("No CFM session found for user "
						+ userName + " with session id "
						+ sessionId);
			} else {
				StringBuilder sb = new StringBuilder("CloseSession - Unable to locate branch for user ").append(
						userName).append(
								" with session id ").append(
										sessionId).append(
												" The error is handled but needs to be investigated : {}");
				log.warn(sb.toString(), e.getMessage());
			}
		}

		return id;
	}

	@Override
	public SessionJpa getCurrentSession(Integer branchId) throws QException {
		return sessionManager.getCurrentSessionWithoutValidation(branchId);
	}

}
