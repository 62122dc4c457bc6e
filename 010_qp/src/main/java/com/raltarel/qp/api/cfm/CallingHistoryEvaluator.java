package com.raltarel.qp.api.cfm;

public interface CallingHistoryEvaluator extends RuleConditionEvaluator {

	/**
	 * Each count takes a visit id and a window in days; two of them narrow the count by user or by
	 * work profile.
	 */
	public interface CallingHistory {
		public int getNumberOfCalledVisits(Long visitId, int days);

		public int getNumberOfCalledVisitsForUser(Integer userId, Long visitId, int days);

		public int getNumberOfCalledVisitsForWorkProfile(Integer workProfileId, Long visitId, int days);
	}

	public void setCallingHistory(CallingHistory history);

}
