/*
 * Renders one service group as a list of labels and answers whether a given service id belongs to
 * it.
 */
package com.raltarel.q.system.client.cfmprofile.servicegroup.widget;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;

/**
 * Shows one service group: its services and its default queue.
 */
public class ServiceGroupContainerWidget extends Composite {

	private ServiceGroupUI serviceGroup;
	private FlowPanel panel = new FlowPanel();

	public ServiceGroupContainerWidget(ServiceGroupUI serviceGroup) {
		this.serviceGroup = serviceGroup;
		// The "servicegroup" style name is the hook for styling the container.
		panel.setStyleName("servicegroup");
		initWidget(panel);
		render();
	}

	/**
	 * Clears and rebuilds, so it can be called again after the group's services or queue change.
	 * The queue label comes after the services and is added only when a default queue is set.
	 */
	public void render() {
		panel.clear();
		for (ServiceListRowUI service : serviceGroup.getServices()) {
			panel.add(new Label(service.getInternalName()));
		}
		if (serviceGroup.getDefaultQueue() != null) {
			panel.add(new Label(serviceGroup.getDefaultQueue().getName()));
		}
	}

	public ServiceGroupUI getServiceGroup() {
		return serviceGroup;
	}

	/**
	 * Scans the group's services and compares ids with equals, so an Integer of the same value
	 * matches.
	 */
	public boolean isServiceUsed(Integer serviceId) {
		for (ServiceListRowUI service : serviceGroup.getServices()) {
			if (service.getId().equals(serviceId)) {
				return true;
			}
		}
		return false;
	}
}
