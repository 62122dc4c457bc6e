/*
 * Callback for WorkProfileEvent, with no arguments.
 */
package com.raltarel.q.system.client.events;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by whoever reacts to a WorkProfileEvent. It is called once for each dispatched event.
 */
public interface WorkProfileEventHandler extends EventHandler {
	public void onQueueUsageUpdate();
}
