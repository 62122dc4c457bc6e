/*
 * Carries a queue to whichever handler is registered under TYPE, asking it to find the work
 * profiles that use that queue; the queue response event carries the answer back.
 */
package com.raltarel.q.system.client.events.queueprofile;

import com.google.gwt.event.shared.GwtEvent;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;

public class QueueUsageInWorkProfileRequestEvent extends GwtEvent<QueueUsageInWorkProfileRequestEventHandler> {

	public static Type<QueueUsageInWorkProfileRequestEventHandler> TYPE = new Type<QueueUsageInWorkProfileRequestEventHandler>();
	private QueueUI queue;

	public QueueUsageInWorkProfileRequestEvent(QueueUI queue) {
		this.queue = queue;
	}

	@Override
	public Type<QueueUsageInWorkProfileRequestEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(QueueUsageInWorkProfileRequestEventHandler handler) {
		handler.requestWorkProfileStatus(queue);
	}
}
