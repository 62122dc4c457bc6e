/*
 * Coordinates the queuing-profile editing screen for one branch profile. The constructor stores
 * the id in the shared model and requests the branch name for the breadcrumb, and onStart loads
 * the queuing profile. A loaded profile goes into the model, then starts the services request and
 * fills the service-group and work-profile presenters. Saving sends the model's profile and then
 * reloads it, and discarding only reloads, so the server copy replaces any local edits. The view
 * and both sub-presenters must be set through their setters before onStart, because every callback
 * uses them.
 */
package com.raltarel.q.system.client.cfmprofile;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.system.client.cfmprofile.servicegroup.ServiceGroupPresenter;
import com.raltarel.q.system.client.cfmprofile.workprofile.WorkProfilePresenter;
import com.raltarel.q.system.client.rpc.BranchProfileRpcAsync;
import com.raltarel.q.system.client.rpc.QueuingProfileRpcAsync;
import com.raltarel.q.system.client.rpc.ServiceRpcAsync;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.cfm.QueuingProfileUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;

import java.util.List;

public class CfmProfileActivity extends CommonActivity implements CfmProfilePresenter {
    private CfmProfileModel model;
    private CfmProfilePresenter.View view;
    private ServiceRpcAsync serviceRpc;
    private QueuingProfileRpcAsync queuingProfileRpc;
    private BranchProfileRpcAsync branchProfileRpc;
    private ServiceGroupPresenter serviceGroupPresenter;
    private WorkProfilePresenter workProfilePresenter;

    public CfmProfileActivity(Integer branchProfileId, ServiceRpcAsync serviceRpc,
            QueuingProfileRpcAsync queuingProfileRpc, BranchProfileRpcAsync branchProfileRpc, CfmProfileModel model) {
        // The id is written into the caller's model before the model is kept, so the RPC fired
        // below can already read it from the model.
        model.setBranchProfileId(branchProfileId);
        this.serviceRpc = serviceRpc;
        this.queuingProfileRpc = queuingProfileRpc;
        this.branchProfileRpc = branchProfileRpc;
        this.model = model;
        // Starts during construction, unlike the other loads, so the breadcrumb request runs
        // before onStart.
        getBranchProfileInfo();
    }

    public void setView(CfmProfilePresenter.View view) {
        this.view = view;
    }

    public void setServiceGroupPresenter(ServiceGroupPresenter serviceGroupPresenter) {
        this.serviceGroupPresenter = serviceGroupPresenter;
    }

    public void setWorkProfilePresenter(WorkProfilePresenter workProfilePresenter) {
        this.workProfilePresenter = workProfilePresenter;
    }

    @Override
    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        // Only the request is sent here; the panel is filled at once and the data arrives later
        // through the callback.
        getQueuingProfile();
        panel.setWidget(view);
    }

    public void getBranchProfileInfo() {
        CommonAsyncCallback<String> callback = new CommonAsyncCallback<String>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(final String name) {
                RootLayoutPresenterFactory.getPresenter().updateBreadcrumb(name);
            }
        };
        branchProfileRpc.getName(model.getBranchProfileId(), callback);

    }

    private void getQueuingProfile() {
        CommonAsyncCallback<QueuingProfileUI> callback = new CommonAsyncCallback<QueuingProfileUI>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(final QueuingProfileUI queuingProfile) {
                model.setQueuingProfile(queuingProfile);
                // Called only after the profile is stored in the model, because the services
                // callback asks the model for the used service ids, which come from that profile.
                getAllServices();

                serviceGroupPresenter.initServiceGroups(queuingProfile.getServiceGroups(),
                        queuingProfile.getSegmentationRuleCondtionTemplates());
                workProfilePresenter.initWorkProfileView(queuingProfile.getWorkProfiles(), queuingProfile.getAllQueues(),
                        queuingProfile.getCallingRuleCondtionTemplates(), queuingProfile.getCallingRuleActionTemplates());
            }
        };

        queuingProfileRpc.getQueuingProfile(model.getBranchProfileId(), callback);
    }

    private void getAllServices() {
        CommonAsyncCallback<List<ServiceListRowUI>> callback = new CommonAsyncCallback<List<ServiceListRowUI>>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(List<ServiceListRowUI> allServices) {
                model.setAllServices(allServices);
                // Passes the full service list together with the ids the profile already uses, so
                // the service-group presenter can tell which services are still free.
                serviceGroupPresenter.renderAvailableServices(allServices, model.getAllUsedServices());
            }
        };

        serviceRpc.getServices(callback);
    }

    @Override
    public void saveQueuingProfile() {
        CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(Void v) {
                view.showSuccessMessage("label.queuingProfileSaved");
                // Reloads after a successful save so the screen shows the server's stored state.
                getQueuingProfile();
            }
        };

        queuingProfileRpc.saveQueuingProfile(model.getQueuingProfile(), callback);
    }

    @Override
    public void discardChanges() {
        // There is no local undo: this fetches the profile again, and the success callback
        // rebuilds both sub-views.
        getQueuingProfile();
    }
}
