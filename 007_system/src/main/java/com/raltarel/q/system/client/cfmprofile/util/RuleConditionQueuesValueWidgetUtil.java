/*
 * Decides whether a queue's checkbox starts ticked: true only when the queue's name exactly
 * matches one entry of the ", "-separated current value. A null queue or null value gives false.
 */
package com.raltarel.q.system.client.cfmprofile.util;

import com.raltarel.q.system.shared.domain.cfm.QueueUI;

public class RuleConditionQueuesValueWidgetUtil {

	public static boolean getCheckboxValue(QueueUI queue, String currentValue) {
		if(currentValue != null && queue != null) {
			String [] currentValues = currentValue.split(", ");
			for(String currentQueueName : currentValues) {
				if(currentQueueName.equals(queue.getName())) {
					return true;
				}
			}
					
		}
		return false;
	}

}
