/*
 * Receives a service group and the work profiles that use it when a service group response event
 * is dispatched.
 */
package com.raltarel.q.system.client.events.queueprofile;

import com.google.gwt.event.shared.EventHandler;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;

import java.util.List;

public interface ServiceGroupUsageInWorkProfileResponseEventHandler extends EventHandler {

	void workProfilesUsingServiceGroupStatusResponse(ServiceGroupUI serviceGroupUI, List<WorkProfileUI> workProfiles);

}
