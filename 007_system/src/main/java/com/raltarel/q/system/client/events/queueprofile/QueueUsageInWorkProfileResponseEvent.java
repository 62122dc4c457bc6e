/*
 * Carries a queue together with the work profiles found to use it, and delivers both to each
 * handler registered under TYPE in a single call.
 */
package com.raltarel.q.system.client.events.queueprofile;

import com.google.gwt.event.shared.GwtEvent;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;

import java.util.List;

public class QueueUsageInWorkProfileResponseEvent extends GwtEvent<QueueUsageInWorkProfileResponseEventHandler> {

	public static Type<QueueUsageInWorkProfileResponseEventHandler> TYPE = new Type<QueueUsageInWorkProfileResponseEventHandler>();
	private List<WorkProfileUI> workProfiles;
	private QueueUI queue;

	public QueueUsageInWorkProfileResponseEvent(QueueUI queue, List<WorkProfileUI> workProfiles) {
		this.workProfiles = workProfiles;
		this.queue = queue;
	}


	@Override
	public Type<QueueUsageInWorkProfileResponseEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(QueueUsageInWorkProfileResponseEventHandler handler) {
		// The queue comes first and the list second, matching the handler's parameter order; the
		// list is passed on as given, so an empty or null list reaches the handler unchanged.
		handler.workProfilesUsingQueueStatusResponse(queue, workProfiles);
	}
}
