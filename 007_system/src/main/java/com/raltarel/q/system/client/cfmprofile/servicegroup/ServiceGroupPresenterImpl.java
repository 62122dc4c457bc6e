/*
 * Acts as both presenter and view of the service group section and is placed as a widget. Groups
 * go into the upper panel and available services into the lower one. Each call fully rebuilds its
 * own panel, so calls may be repeated with fresh data.
 */
package com.raltarel.q.system.client.cfmprofile.servicegroup;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.cfmprofile.CfmProfileModel;
import com.raltarel.q.system.client.cfmprofile.servicegroup.widget.ServiceGroupContainerWidget;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;
import com.raltarel.q.system.shared.domain.cfm.rules.ConditionTemplateUI;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the service groups of the queuing profile, one container per group not deleted, and the
 * services not yet in any group.
 */
public class ServiceGroupPresenterImpl extends Composite implements ServiceGroupPresenter, ServiceGroupPresenter.View {

    private CfmProfileModel model;
    private QLanguage language;
    private FlowPanel groupsPanel = new FlowPanel();
    private FlowPanel availablePanel = new FlowPanel();

    public ServiceGroupPresenterImpl(CfmProfileModel model, QLanguage language) {
        this.model = model;
        this.language = language;
        FlowPanel panel = new FlowPanel();
        panel.add(groupsPanel);
        panel.add(availablePanel);
        initWidget(panel);
    }

    @Override
    public void initServiceGroups(List<ServiceGroupUI> serviceGroups, Map<Integer, ConditionTemplateUI> segmentationConditionTemplates) {
        groupsPanel.clear();
        // The previous containers have just been removed, so the shared model is left with no
        // selected group.
        model.setSelectedServiceGroup(null);
        for (ServiceGroupUI group : serviceGroups) {
            // Deleted groups stay in the list but get no container.
            if (!group.isDeleted()) {
                groupsPanel.add(new ServiceGroupContainerWidget(group));
            }
        }
    }

    @Override
    public void renderAvailableServices(List<ServiceListRowUI> allServices, Set<Integer> allUsedServices) {
        availablePanel.clear();
        availablePanel.add(new Label(language.get("label.availableServices")));
        // Example: services with ids 1, 2 and 3 and used ids {2} give labels for 1 and 3 under the
        // heading; an empty used set lists every service.
        for (ServiceListRowUI service : allServices) {
            if (!allUsedServices.contains(service.getId())) {
                availablePanel.add(new Label(service.getInternalName()));
            }
        }
    }
}
