/*
 * Same check as CalledNoOfVisitsEvaluator, but counts visits called under the session's work
 * profile; without setSession before evaluate, the lookup throws and evaluate returns false.
 */
package com.raltarel.qp.jiql.core.cfm.ruleConditions;

import com.raltarel.qp.api.cfm.CfmSession;

public class WorkProfileCalledNumberOfVisitsEvaluator extends CalledNoOfVisitsEvaluator {
  private CfmSession session;

  @Override
  public void setSession(CfmSession session) {
    this.session = session;
    super.setSession(session);
  }

  @Override
  int getNumberOfCalledVisits(Long queueId, int branchId) {
    return callingHistory.getNumberOfCalledVisitsForWorkProfile(session.getWorkProfileId(), queueId, branchId);
  }
}
