package com.raltarel.qp.api.cfm;

public interface CallingHistoryEvaluator extends RuleConditionEvaluator {

	/**
	 * Each count takes a queue id and a branch id; two of them narrow the count by user or by work
	 * profile.
	 */
	public interface CallingHistory {
		public int getNumberOfCalledVisits(Long queueId, int branchId);

		public int getNumberOfCalledVisitsForUser(Integer userId, Long queueId, int branchId);

		public int getNumberOfCalledVisitsForWorkProfile(Integer workProfileId, Long queueId, int branchId);
	}

	public void setCallingHistory(CallingHistory history);

}
