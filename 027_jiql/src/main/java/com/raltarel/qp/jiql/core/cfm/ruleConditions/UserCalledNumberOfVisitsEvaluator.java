/*
 * Same check as CalledNoOfVisitsEvaluator, but counts only visits called by the session's user;
 * setSession must run before evaluate, or the lookup throws and evaluate returns false.
 */
package com.raltarel.qp.jiql.core.cfm.ruleConditions;

import com.raltarel.qp.api.cfm.CfmSession;

public class UserCalledNumberOfVisitsEvaluator extends CalledNoOfVisitsEvaluator {

    private CfmSession session;

    @Override
    public void setSession(CfmSession session) {
        this.session = session;
        super.setSession(session);
    }

    @Override
	int getNumberOfCalledVisits(Long queueId, int branchId) {
		return callingHistory.getNumberOfCalledVisitsForUser(session.getUserId(), queueId, branchId);
	}
}
