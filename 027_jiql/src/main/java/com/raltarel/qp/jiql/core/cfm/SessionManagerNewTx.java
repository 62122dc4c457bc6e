/*
 * Declares two session lookups: the branch id for a user's session, and a branch's current
 * session.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;

public interface SessionManagerNewTx {
  Integer getBranchIdForSession(String username, Long sessionId);

  SessionJpa getCurrentSession(Integer branchId) throws QException;
}
