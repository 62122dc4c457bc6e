/*
 * Holds the state shared by the profile screen: the branch profile id, the loaded queuing profile,
 * the full service list and the service group currently selected for segmentation. The derived
 * getters read through to the queuing profile, so setQueuingProfile must have run first.
 */
package com.raltarel.q.system.client.cfmprofile;

import com.raltarel.q.system.client.cfmprofile.servicegroup.widget.ServiceGroupContainerWidget;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.QueuingProfileUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CfmProfileModel {
    private Integer branchProfileId;
    private QueuingProfileUI queuingProfile;
    /**
     * Starts as an empty list, so reads made before the services request returns see no services
     * rather than null.
     */
    private List<ServiceListRowUI> allServices = new ArrayList<>();
    private ServiceGroupContainerWidget selectedServiceGroupSegmentation;

    public Integer getBranchProfileId() {
        return branchProfileId;
    }

    public void setBranchProfileId(Integer branchProfileId) {
        this.branchProfileId = branchProfileId;
    }

    public QueuingProfileUI getQueuingProfile() {
        return queuingProfile;
    }

    public void setQueuingProfile(QueuingProfileUI queuingProfile) {
        this.queuingProfile = queuingProfile;
    }

    public List<ServiceListRowUI> getAllServices() {
        return allServices;
    }

    public void setAllServices(List<ServiceListRowUI> allServices) {
        this.allServices = allServices;
    }

    /**
     * Delegates to the loaded profile. The activity calls this only from the services callback,
     * which runs after the profile is stored.
     */
    public Set<Integer> getAllUsedServices() {
        return queuingProfile.getAllUsedServices();
    }

    public List<ServiceGroupUI> getServiceGroups() {
        return queuingProfile.getServiceGroups();
    }

    public ServiceGroupContainerWidget getSelectedServiceGroup() {
        return selectedServiceGroupSegmentation;
    }

    public void setSelectedServiceGroup(ServiceGroupContainerWidget selectedServiceGroupSegmentation) {
        this.selectedServiceGroupSegmentation = selectedServiceGroupSegmentation;
    }

    public Set<String> getUsedQueueNames() {
        return queuingProfile.getUsedQueueNames();
    }

    public Set<String> getUsedWorkProfileNames() {
        return queuingProfile.getUsedWorkProfileNames();
    }

    public List<QueueUI> getAllQueues() {
        return queuingProfile.getAllQueues();
    }
}
