/*
 * Returns the result of a service group usage lookup: it holds the group and the work profiles
 * found to use it, and dispatch passes both, group first, to each handler registered under TYPE.
 * The list is stored and passed on as given, without copying or checks.
 */
package com.raltarel.q.system.client.events.queueprofile;

import com.google.gwt.event.shared.GwtEvent;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;

import java.util.List;

public class ServiceGroupUsageInWorkProfileResponseEvent extends GwtEvent<ServiceGroupUsageInWorkProfileResponseEventHandler> {

	public static Type<ServiceGroupUsageInWorkProfileResponseEventHandler> TYPE = new Type<ServiceGroupUsageInWorkProfileResponseEventHandler>();
	private ServiceGroupUI serviceGroup;
	private List<WorkProfileUI> workProfiles;


	public ServiceGroupUsageInWorkProfileResponseEvent(ServiceGroupUI serviceGroup, List<WorkProfileUI> workProfiles) {
		this.serviceGroup = serviceGroup;
		this.workProfiles = workProfiles;
	}

	@Override
	public Type<ServiceGroupUsageInWorkProfileResponseEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(ServiceGroupUsageInWorkProfileResponseEventHandler handler) {
		handler.workProfilesUsingServiceGroupStatusResponse(serviceGroup, workProfiles);
	}
}
