/*
 * Collects the live queues of a service group and maps queues to their ids. A deleted group yields
 * an empty list. Otherwise the default queue comes first, followed by the queues of non-deleted
 * segmentation rules in their list order.
 */
package com.raltarel.q.system.client.cfmprofile.util;

import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.SegmentationRuleUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;

import java.util.ArrayList;
import java.util.List;

public class ServiceGroupUtil {

	public static List<QueueUI> getNoneDeletedQueues(ServiceGroupUI serviceGroup) {
		List<QueueUI> queues = new ArrayList<QueueUI>();
		if (serviceGroup.isDeleted()) {
			return queues;
		}
		queues.add(serviceGroup.getDefaultQueue());
		for (SegmentationRuleUI segmentationItem : serviceGroup.getSegmentations()) {
			if (!segmentationItem.isDeleted()) {
				QueueUI queueItem = segmentationItem.getQueue();
				queues.add(queueItem);
			}
		}

		return queues;
	}

	public static List<Integer> getQueueIds(List<QueueUI> queues) {
		List<Integer> queueIds = new ArrayList<Integer>();
		for (QueueUI queueItem : queues) {
			// Ids keep the order of the given queues.
			queueIds.add(queueItem.getId());
		}
		return queueIds;
	}
}
