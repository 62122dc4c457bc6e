/*
 * Callback for DeleteSegmentationEvent; deleteRule receives the service group the event carries.
 */
package com.raltarel.q.system.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;

/**
 * Implemented by whoever reacts to a DeleteSegmentationEvent. It is called once for each dispatched event.
 */
public interface DeleteSegmentationEventHandler extends EventHandler {
	public void deleteRule(ServiceGroupUI serviceGroup);
}
