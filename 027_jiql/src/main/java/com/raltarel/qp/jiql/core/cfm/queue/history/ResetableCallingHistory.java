/*
 * Serves the calling-history lookups used by rule evaluators by keeping three parallel counters:
 * per branch, per user and per work profile, each split by queue. callVisit records one call in
 * all three, each getter reads one of them, and the reset methods clear them either by branch or
 * by user and work profile.
 */
package com.raltarel.qp.jiql.core.cfm.queue.history;

import com.raltarel.qp.api.cfm.CallingHistoryEvaluator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetableCallingHistory implements CallingHistoryEvaluator.CallingHistory {

	private BranchCalledVisitHistories branchCalledVisitHistories = new BranchCalledVisitHistories();
	private UserCalledVisitHistories userCalledVisitHistories = new UserCalledVisitHistories();
	private WorkProfileCalledVisitHistories workProfileCalledVisitHistories = new WorkProfileCalledVisitHistories();
	private final Logger log = LoggerFactory.getLogger(ResetableCallingHistory.class);

	@Override
	public int getNumberOfCalledVisits(Long queueId, int branchId) {
		return branchCalledVisitHistories.getNumberOfCalledVisits(queueId, branchId);
	}

	@Override
	public int getNumberOfCalledVisitsForUser(Integer userId, Long queueId, int branchId) {
		return userCalledVisitHistories.getNumberOfCalledVisits(userId, queueId, branchId);
	}

	@Override
	public int getNumberOfCalledVisitsForWorkProfile(Integer workProfileId, Long queueId, int branchId) {
		return workProfileCalledVisitHistories.getNumberOfCalledVisits(workProfileId, queueId, branchId);
	}

	/**
	 * Clears all three counters for the branch, so every user and work profile on it reads 0
	 * afterwards.
	 */
	public void resetAllHistory(Integer branchId) {
		log.info("resetAllHistory for branch id " + branchId);
		branchCalledVisitHistories.reset(branchId);
		userCalledVisitHistories.reset(branchId);
		workProfileCalledVisitHistories.reset(branchId);
	}

	public void callVisit(Integer branchId, Integer workProfileId, Integer userId, Long queueId) {
		branchCalledVisitHistories.addCalledVisit(queueId, branchId);
		userCalledVisitHistories.addCalledVisit(userId, queueId, branchId);
		workProfileCalledVisitHistories.addCalledVisit(workProfileId, queueId, branchId);
	}

	/**
	 * Clears the whole branch counter but only this work profile's and this user's counts on the
	 * branch; other users and work profiles keep their counts.
	 */
	public void reset(Integer userId, Integer workProfileId, Integer branchId) {
		branchCalledVisitHistories.reset(branchId);
		workProfileCalledVisitHistories.reset(workProfileId, branchId);
		userCalledVisitHistories.reset(userId, branchId);
	}
}
