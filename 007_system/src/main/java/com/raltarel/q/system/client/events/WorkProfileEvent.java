/*
 * Carries no data; it only triggers onQueueUsageUpdate on each handler registered for TYPE.
 */
package com.raltarel.q.system.client.events;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Tells the work profile widgets that the queues they may use have changed.
 */
public class WorkProfileEvent extends GwtEvent<WorkProfileEventHandler> {

	public static Type<WorkProfileEventHandler> TYPE = new Type<WorkProfileEventHandler>();

	@Override
	public Type<WorkProfileEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(WorkProfileEventHandler handler) {
		handler.onQueueUsageUpdate();
	}
}
