/*
 * Rule condition that is true when a non-empty queue has waited longer than its service level plus
 * an extra allowance. The queue comes from "q" and the extra minutes from "min". The time zone set
 * beforehand picks the current time that is passed to the queue's waiting-time calculation.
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

public class ServiceLevelEvaluator implements RuleConditionEvaluator {

	private final Logger log = LoggerFactory.getLogger(ServiceLevelEvaluator.class);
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
 			DateTime currentTime = timeUtilV2.getCurrentTimeAsDateTime(timeZone);  
 			// An empty queue returns false without reading "min", so a bad value there only fails
 			// for non-empty queues.
 			if(queue.size() > 0) {
 				long serviceLevel = queue.getServiceLevel().intValue()*60*1000;
 	 			String waitingTimeAboveServiceLevelInMinutesStr = (String) parameterMap.get("min");
 	 			long waitingTimeAboveServiceLevelInMillis = (Integer.parseInt(waitingTimeAboveServiceLevelInMinutesStr))*60*1000L;
 	 			long waitingTime = queue.calculateWaitingTime(currentTime) ; 
 	 			
 	        	// Strictly greater. Example: service level 10 and min "5" give 600000 + 300000 =
 	        	// 900000 ms, so 960000 ms of waiting returns true and exactly 900000 returns
 	        	// false.
 	        	return waitingTime > serviceLevel+waitingTimeAboveServiceLevelInMillis; 			
 			}
 			return false;
         }
         catch (Exception e){
         	log.error("Failed to evaluate waiting time above service level condition. The following error occured :" + e.getMessage());
         	((Exception) ExceptionUtil.getQStackTrace(e)).printStackTrace();
         	return false;

         }
	}
}
