/*
 * Receives the queue and the work profiles that use it when a queue response event is dispatched,
 * answering an earlier queue request.
 */
package com.raltarel.q.system.client.events.queueprofile;

import com.google.gwt.event.shared.EventHandler;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;

import java.util.List;

public interface QueueUsageInWorkProfileResponseEventHandler extends EventHandler {

	public void workProfilesUsingQueueStatusResponse(QueueUI queue, List<WorkProfileUI> workProfiles);
}
