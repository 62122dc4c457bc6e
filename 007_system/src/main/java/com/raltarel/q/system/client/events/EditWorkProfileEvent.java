/*
 * Carries an optional work profile to the handlers registered for TYPE. dispatch picks the handler
 * overload by whether a profile was given.
 */
package com.raltarel.q.system.client.events;

import com.google.gwt.event.shared.GwtEvent;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;

/**
 * Asks for a work profile to be edited, or, without one, for a new work profile to be created.
 */
public class EditWorkProfileEvent extends GwtEvent<EditWorkProfileEventHandler> {

	public static Type<EditWorkProfileEventHandler> TYPE = new Type<EditWorkProfileEventHandler>();
	private WorkProfileUI workProfile;

	public EditWorkProfileEvent() {
	}

	public EditWorkProfileEvent(WorkProfileUI workProfile) {
		this.workProfile = workProfile;
	}

	@Override
	public Type<EditWorkProfileEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(EditWorkProfileEventHandler handler) {
		// A null profile, as left by the no-argument constructor, selects the no-argument
		// overload, which means create.
		if (workProfile != null) {
			handler.editWorkProfile(workProfile);
		} else {
			handler.editWorkProfile();
		}
	}
}
