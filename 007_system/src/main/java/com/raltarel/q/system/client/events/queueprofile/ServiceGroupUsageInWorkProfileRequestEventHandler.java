/*
 * Callback for the service group request event, receiving the group whose work profile usage is
 * wanted.
 */
package com.raltarel.q.system.client.events.queueprofile;

import com.google.gwt.event.shared.EventHandler;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;

public interface ServiceGroupUsageInWorkProfileRequestEventHandler extends EventHandler {
	public void workProfilesUsingServiceGroupRequest(ServiceGroupUI serviceGroup);
}
