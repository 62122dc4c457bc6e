/*
 * Callback for UpdateQueueEvent, receiving the old name, the new queue data and the queuing type.
 */
package com.raltarel.q.system.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;

/**
 * Implemented by whoever reacts to a UpdateQueueEvent. It is called once for each dispatched event.
 */
public interface UpdateQueueEventHandler extends EventHandler {
	public void updateName(String oldName, QueueUI newQueueData, ServiceGroupUI.QueuingType queuingType);
}
