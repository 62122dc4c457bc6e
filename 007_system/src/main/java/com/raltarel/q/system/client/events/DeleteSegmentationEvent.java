/*
 * Carries a deleted service group to every handler registered for TYPE; dispatch calls deleteRule
 * with that group.
 */
package com.raltarel.q.system.client.events;

import com.google.gwt.event.shared.GwtEvent;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;

/**
 * Tells handlers that a service group and its segmentation rules were deleted, so their queues are no longer offered.
 */
public class DeleteSegmentationEvent extends GwtEvent<DeleteSegmentationEventHandler> {

	/**
	 * One shared type: the event bus sends each instance to every handler registered under it.
	 */
	public static Type<DeleteSegmentationEventHandler> TYPE = new Type<DeleteSegmentationEventHandler>();
	private ServiceGroupUI serviceGroup;

	public DeleteSegmentationEvent(ServiceGroupUI serviceGroup) {
		this.serviceGroup = serviceGroup;
	}

	@Override
	public Type<DeleteSegmentationEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(DeleteSegmentationEventHandler handler) {
		handler.deleteRule(serviceGroup);
	}
}
