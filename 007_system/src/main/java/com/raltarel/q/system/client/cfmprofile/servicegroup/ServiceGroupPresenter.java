/*
 * Contract for the service group section; its View adds nothing to IsWidget.
 */
package com.raltarel.q.system.client.cfmprofile.servicegroup;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;
import com.raltarel.q.system.shared.domain.cfm.rules.ConditionTemplateUI;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives the service group part of the queuing profile screen: the groups with their segmentation
 * rules, and the services that may still be put into a group.
 */
public interface ServiceGroupPresenter {

    public interface View extends IsWidget {
    }

    void initServiceGroups(List<ServiceGroupUI> serviceGroups, Map<Integer, ConditionTemplateUI> segmentationConditionTemplates);

    /**
     * allUsedServices holds the ids of services already in some group; only the other services
     * count as available.
     */
    void renderAvailableServices(List<ServiceListRowUI> allServices, Set<Integer> allUsedServices);
}
