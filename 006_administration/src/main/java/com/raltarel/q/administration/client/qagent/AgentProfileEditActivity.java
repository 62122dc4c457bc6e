/*
 * Drives the page that creates or edits an agent profile. The constructor creates the view,
 * registers itself as its presenter and requests the editable parameters. When a profile id is
 * given, it also loads that profile, and loading it then starts a disc scan of the profile's
 * folder. parameterValues is filled by getParameters and pruned and sent by saveProfile, so a save
 * depends on the parameter request having succeeded. A null selectedProfileId stands for a profile
 * not yet saved; a successful save replaces it with the stored id.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.ClientFactory;
import com.raltarel.q.administration.client.mvp.AgentProfilePlace;
import com.raltarel.q.administration.client.rpc.AgentProfileRpc;
import com.raltarel.q.administration.client.rpc.AgentProfileRpcAsync;
import com.raltarel.q.administration.client.rpc.ParameterRpc;
import com.raltarel.q.administration.client.rpc.ParameterRpcAsync;
import com.raltarel.q.administration.shared.domain.SimpleFileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.param.ParameterHolderUI;
import com.raltarel.q.common.gwt.exception.QGwtExceptionUtil;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.HashMap;
import java.util.Map;

public class AgentProfileEditActivity extends CommonActivity implements AgentProfileEditPresenter {

    private View view;
    private AgentProfileRpcAsync rpc = GWT.create(AgentProfileRpc.class);
    private ParameterRpcAsync parameterRpc = GWT.create(ParameterRpc.class);
    private Map<String, String> parameterValues;
    private Integer selectedProfileId;
    private ClientFactory clientFactory;
    private QLanguage language;

    /**
     * Both requests start here, before onStart places the view in a panel. Their responses can
     * arrive in either order, and the view already exists to render them.
     */
    public AgentProfileEditActivity(ClientFactory clientFactory, Integer profileId) {
        this.clientFactory = clientFactory;
        this.language = clientFactory.getLanguage();
        this.selectedProfileId = profileId;
        view = new AgentProfileEditView(language);
        view.setPresenter(this);
        getParameters();
        if (profileId != null) {
            getProfile();
        }
    }

    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        panel.setWidget(view);
    }

    void getProfile() {
        CommonAsyncCallback<AgentProfileUI> callback = new CommonAsyncCallback<AgentProfileUI>() {

            public void onError(Throwable caught) {
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(),
                    StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(AgentProfileUI result) {
                view.renderProfile(result);
                // The disc scan uses the folder of the profile just loaded.
                scanDisc(result.getFolderName());
            }
        };

        rpc.getProfile(selectedProfileId, callback);
    }

    void getParameters() {
        CommonAsyncCallback<ParameterHolderUI> callback =
            new CommonAsyncCallback<ParameterHolderUI>() {

                public void onError(Throwable caught) {
                    RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(),
                        StatusMessageView.Status.ERROR);
                }

                @Override
                public void onSuccess(ParameterHolderUI result) {
                    // Keeps the map returned by the server; saveProfile later prunes and sends
                    // this same map.
                    parameterValues = result.getValues();
                    view.renderParameters(result, selectedProfileId);
                }
            };

        // The id is passed as is, so a new profile requests its parameters with null.
        parameterRpc.getAgentProfileParametersForEditing(selectedProfileId, callback);
    }

    @Override
    public void saveProfile(String title, String folderName) {
        CommonAsyncCallback<AgentProfileUI> callback = new CommonAsyncCallback<AgentProfileUI>() {

            public void onError(Throwable caught) {
                // Save errors are translated for the user, while the other calls show the
                // exception message as is.
                String message = QGwtExceptionUtil.getTranslatedErrorMessage(language, caught);
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(message,
                    StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(AgentProfileUI savedProfile) {
                // Adopting the stored id makes later saves update this profile and makes discard
                // return to it.
                selectedProfileId = savedProfile.getId();
                // Reloads the parameters for the saved id, which replaces parameterValues with a
                // fresh map.
                getParameters();
                // the saved message is shown here only when no file upload was started
                boolean isFileUpload = view.uploadFile();
                if (!isFileUpload) {
                    RootLayoutPresenterFactory.getPresenter().showStatusMessage(
                        language.get("info.agentProfile.profileSaved"), StatusMessageView.Status.SUCCESS);
                }
            }
        };
        AgentProfileUI profile = new AgentProfileUI();
        profile.setId(selectedProfileId);
        profile.setName(title);
        profile.setFolderName(folderName);

        // The shared map is pruned in place before it is sent.
        removeBlankAndNullOptions();
        rpc.saveProfile(profile, parameterValues, callback);
    }

    /**
     * Collects the keys first and removes them in a second loop, because removing entries while
     * iterating the key set of a HashMap throws ConcurrentModificationException. For example,
     * {a:"1", b:"", c:"null"} becomes {a:"1"}. The text "null" counts as blank.
     */
    private void removeBlankAndNullOptions() {
        Map<String, String> removeParameters = new HashMap<String, String>();
        for (String parameterKey : parameterValues.keySet()) {
            String value = parameterValues.get(parameterKey);
            if (value.equals("null") || value.equals("")) {
                removeParameters.put(parameterKey, value);
            }
        }

        for (String removeParameterKey : removeParameters.keySet()) {
            parameterValues.remove(removeParameterKey);
        }
    }

    @Override
    public void scanDisc(String folderName) {
        CommonAsyncCallback<SimpleFileUI> callback = new CommonAsyncCallback<SimpleFileUI>() {

            public void onError(Throwable caught) {
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(),
                    StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(SimpleFileUI result) {
                view.renderScannedDisc(result);
            }
        };
        rpc.scanDisc(folderName, callback);
    }

    @Override
    public void forceMediaScan() {
        // Fire-and-forget: neither the success nor the failure of the scan request is shown.
        CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {

            public void onError(Throwable caught) {
                // ignore
            }

            @Override
            public void onSuccess(Void result) {
                // ignore
            }
        };
        rpc.setScanRequired(callback);

    }

    @Override
    public void discard() {
        // A profile that has been saved, including one saved during this visit, reopens by id;
        // otherwise the edit place opens without an id.
        if (selectedProfileId != null) {
            clientFactory.getPlaceController().goTo(
                new AgentProfilePlace(AgentProfilePlace.Action.EDIT, selectedProfileId));
        } else {
            clientFactory.getPlaceController().goTo(
                new AgentProfilePlace(AgentProfilePlace.Action.EDIT));
        }
    }
}
