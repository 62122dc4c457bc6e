/*
 * Carries a changed queue, the name it had before and a queuing type to the handlers registered
 * for TYPE. All three go unchanged to updateName.
 */
package com.raltarel.q.system.client.events;

import com.google.gwt.event.shared.GwtEvent;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;

/**
 * Tells handlers that a queue was renamed or changed; oldName is the name it had before.
 */
public class UpdateQueueEvent extends GwtEvent<UpdateQueueEventHandler> {

	public static Type<UpdateQueueEventHandler> TYPE = new Type<UpdateQueueEventHandler>();
	/**
	 * The name before the change, kept apart from newQueueData.
	 */
	private String oldName;
	private QueueUI newQueueData;
	private ServiceGroupUI.QueuingType queuingType;

	public UpdateQueueEvent(String oldName, QueueUI newQueueData, ServiceGroupUI.QueuingType queuingType) {
		this.oldName = oldName;
		this.newQueueData = newQueueData;
		this.queuingType = queuingType;
	}

	@Override
	public Type<UpdateQueueEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(UpdateQueueEventHandler handler) {
		handler.updateName(oldName, newQueueData, queuingType);
	}
}
