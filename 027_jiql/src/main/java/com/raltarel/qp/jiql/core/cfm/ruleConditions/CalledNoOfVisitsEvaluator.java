/*
 * Rule condition that compares how many visits were called from a queue on its branch with a
 * configured quantity. The caller sets the parameters and a CallingHistory, then calls evaluate.
 * Subclasses change only getNumberOfCalledVisits, to count per user or per work profile.
 */
package com.raltarel.qp.jiql.core.cfm.ruleConditions;

import com.raltarel.qp.api.cfm.CallingHistoryEvaluator;
import com.raltarel.qp.api.cfm.CfmSession;
import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalledNoOfVisitsEvaluator implements CallingHistoryEvaluator {

	private final Logger log = LoggerFactory.getLogger(CalledNoOfVisitsEvaluator.class);
	private Map<String, Serializable> parameterMap;
	CallingHistoryEvaluator.CallingHistory callingHistory;

	public void setParameters(Map<String, Serializable> parameterMap) {
		this.parameterMap = parameterMap;
	}

	public void setTimeZone(String timeZone) {
	}

	public void setSession(CfmSession session) {
	}

	@Override
	public void setCallingHistory(CallingHistory callingHistory) {
		this.callingHistory = callingHistory;
	}

	int getNumberOfCalledVisits(Long queueId, int branchId) {
		return callingHistory.getNumberOfCalledVisits(queueId, branchId);
	}

	public boolean evaluate() {
		// Set before the try so the error log can print a queue id even when evaluation fails
		// before the queue is read.
		Long queueId = 0L;
		try {
			Serializable q = parameterMap.get("q");
			if (q == null) {
				return false;
			}

			Queue queue = (Queue) q;
			String operator = (String) parameterMap.get("operator");
			int visitQuota = Integer.parseInt((String) parameterMap.get("quantity"));

			queueId = queue.getQueueId();
			int noVisitsCalled = getNumberOfCalledVisits(queueId, CommonUtil.getBranchId(queueId));

			// An unknown operator gives false, and a missing one makes the switch throw, which the
			// catch also turns into false. Example: quantity "3", operator ">" and 4 called visits
			// give true.
			switch (operator) {
			case ">":
				return noVisitsCalled > visitQuota;
			case "=":
				return noVisitsCalled == visitQuota;
			case "<":
				return noVisitsCalled < visitQuota;
			default:
				return false;
			}
		} catch (Exception e) {
			log.error("Failed to evaluate number of called visits from queue {}. The following error occured : {}",
					queueId, e.getMessage());
			((Exception) ExceptionUtil.getQStackTrace(e)).printStackTrace();
			return false;
		}
	}
}
