/*
 * Rule condition that is true when at least one queue in the "qs" list has a size that matches a
 * quantity under the operator ">", "=" or "<". A missing or empty list, an unknown operator, or
 * any exception during evaluation yields false.
 */
package com.raltarel.qp.jiql.core.cfm.ruleConditions;

import com.raltarel.qp.api.cfm.CfmSession;
import com.raltarel.qp.api.cfm.Queue;
import com.raltarel.qp.api.cfm.RuleConditionEvaluator;
import com.raltarel.qp.core.util.ExceptionUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOfVisitsEvaluator implements RuleConditionEvaluator{

	private final Logger log = LoggerFactory.getLogger(NoOfVisitsEvaluator.class);
	private Map<String, Serializable> parameterMap;
	
	@Override
	public void setParameters(Map<String, Serializable> parameterMap) {
		this.parameterMap = parameterMap;
	}

	@Override
	public void setTimeZone(String timeZone) {
	}

	@Override
	public void setSession(CfmSession session) {
	}

	@Override
	public boolean evaluate(){
        try {
        	 Serializable qs = parameterMap.get("qs");
        	 if (qs == null) {
 				return false;
 			}
 			List<Queue> queues = (List<Queue>)qs;
 			 if (queues.isEmpty()) {
  				return false;
  			}
 			// Read only after the empty check, so an empty list returns false even when quantity
 			// is missing or not a number.
 			String noOfVisitsStr = (String) parameterMap.get("quantity");
            String operator = (String) parameterMap.get("operator");
        	int noOfVisits = Integer.parseInt(noOfVisitsStr);
 			// Returns on the first matching queue; a queue that does not match only breaks out of
 			// the switch, so the loop moves on. Example: sizes 2 and 5 with quantity "4" and ">"
 			// return true on the second queue.
 			for(Queue queue : queues){
	        	 switch (operator) {
	        	 case ">":           
	             	if(queue.size() > noOfVisits){
	             		return true;
	             	}
	             	break;
	             case "=":
	             	if(queue.size() == noOfVisits){
	             		return true;
	             	}
	             	break;
	             case "<":
	             	if(queue.size() < noOfVisits){
	             		return true;
	             	}
	             	break;
	        	 } 				
 			}
			return false;
        }
        catch (Exception e){
        	log.error("Failed to evaluate number of visits in the queues condition. The following error occured :" + e.getMessage());
        	((Exception) ExceptionUtil.getQStackTrace(e)).printStackTrace();
        	return false;

        }

	}
}
