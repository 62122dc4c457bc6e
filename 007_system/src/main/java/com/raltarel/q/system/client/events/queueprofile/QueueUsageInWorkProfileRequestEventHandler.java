/*
 * Callback for the queue request event: dispatch hands it the queue whose work profile usage is
 * wanted.
 */
package com.raltarel.q.system.client.events.queueprofile;

import com.google.gwt.event.shared.EventHandler;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;

public interface QueueUsageInWorkProfileRequestEventHandler extends EventHandler {
	public void requestWorkProfileStatus(QueueUI queue);
}
