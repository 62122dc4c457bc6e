/*
 * Two entry points for EditWorkProfileEvent: one edits the given profile, the other is called when
 * the event carries none.
 */
package com.raltarel.q.system.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;

/**
 * Implemented by whoever reacts to a EditWorkProfileEvent. It is called once for each dispatched event.
 */
public interface EditWorkProfileEventHandler extends EventHandler {
	public void editWorkProfile(WorkProfileUI workProfile);

	public void editWorkProfile();
}
