/*
 * Asks for the work profiles that use a service group, in the same way as the queue request event:
 * the group given to the constructor is stored and handed to each handler registered under TYPE.
 */
package com.raltarel.q.system.client.events.queueprofile;

import com.google.gwt.event.shared.GwtEvent;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;

public class ServiceGroupUsageInWorkProfileRequestEvent extends GwtEvent<ServiceGroupUsageInWorkProfileRequestEventHandler> {

	public static Type<ServiceGroupUsageInWorkProfileRequestEventHandler> TYPE = new Type<ServiceGroupUsageInWorkProfileRequestEventHandler>();
	/**
	 * The constructor always overwrites this default, so a null argument leaves the field null.
	 */
	private ServiceGroupUI	serviceGroup = new ServiceGroupUI();

	public ServiceGroupUsageInWorkProfileRequestEvent(ServiceGroupUI serviceGroup) {
		this.serviceGroup = serviceGroup;
	}

	@Override
	public Type<ServiceGroupUsageInWorkProfileRequestEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(ServiceGroupUsageInWorkProfileRequestEventHandler handler) {
		handler.workProfilesUsingServiceGroupRequest(serviceGroup);
	}
}
