/*
 * Rule condition that is true when a non-empty queue from "q" has waited longer than "min"
 * minutes, with the waiting time computed for the current time in the configured time zone. A
 * missing queue, an empty queue or any failure gives false.
 */
package com.raltarel.qp.jiql.core.cfm.ruleConditions;

import com.raltarel.qp.api.cfm.CfmSession;
import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.api.cfm.RuleConditionEvaluator;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.util.ExceptionUtil;

import java.io.Serializable;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitingTimeEvaluator implements RuleConditionEvaluator {

	private final Logger log = LoggerFactory.getLogger(WaitingTimeEvaluator.class);
	private Map<String, Serializable> parameterMap;
    private String timeZone;
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	@Override
	public void setParameters(Map<String, Serializable> parameterMap) {
		this.parameterMap = parameterMap;
	}

	@Override
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;		
	}

	@Override
	public void setSession(CfmSession session) {	
	}

	@Override
	public boolean evaluate(){
        try {        	
        	 Serializable q = parameterMap.get("q");
        	 if (q == null) {
 				return false;
 			}
 			Queue queue = (Queue)q;
 			// Checked before "min" is read, so an empty queue never fails on a bad minutes value.
 			if(queue.size() <= 0) {
 				return false;
 			}
 			DateTime currentTime = timeUtilV2.getCurrentTimeAsDateTime(timeZone);  
 			String waitingTimeInMinutesStr = (String) parameterMap.get("min");
 			Integer waitingTimeInMinutes = Integer.parseInt(waitingTimeInMinutesStr);
 			long waitingTime = queue.calculateWaitingTime(currentTime);
 			// Strict comparison in milliseconds: "5" gives 300000, so a waiting time of 300000 is
 			// false and 300001 is true.
 			if (waitingTime > (waitingTimeInMinutes * 60 * 1000)) {
 				return true;
 			}
 			return false;
         }
         catch (Exception e){
         	log.error("Failed to evaluate waiting time in a queue condition. The following error occurred :" + e.getMessage());
         	((Exception) ExceptionUtil.getQStackTrace(e)).printStackTrace();
         	return false;

         }
	}
}
