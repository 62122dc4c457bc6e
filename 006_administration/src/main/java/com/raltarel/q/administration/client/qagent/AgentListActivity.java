/*
 * Drives the agent list screen. On start it shows the view, loads the full list and registers a
 * remote event listener that refreshes single rows when daemon or Jiql events arrive; onStop
 * removes that listener again. Requests go out through three RPC clients: two created here and the
 * administration one from the client factory. Failures are reported through the root layout's
 * status message area, except action failures, which reload the list. The view must be assigned
 * with setView before start, since start and all callbacks use it directly.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.ClientFactory;
import com.raltarel.q.administration.client.mvp.AgentPlace;
import com.raltarel.q.administration.client.rpc.AgentRpc;
import com.raltarel.q.administration.client.rpc.AgentRpcAsync;
import com.raltarel.q.administration.client.rpc.AgentStatusRpc;
import com.raltarel.q.administration.client.rpc.AgentStatusRpcAsync;
import com.raltarel.q.administration.shared.domain.agent.AgentActionsAllowedUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentListUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import com.raltarel.qp.core.agent.Domains;
import com.raltarel.qp.core.config.api.dto.DaemonDTO;
import com.raltarel.qp.core.config.api.dto.JiqlDTO;

import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.RemoteEventService;
import de.novanic.eventservice.client.event.RemoteEventServiceFactory;
import de.novanic.eventservice.client.event.listener.RemoteEventListener;

import java.util.Set;

public class AgentListActivity extends AbstractActivity implements AgentListPresenter {

    private ClientFactory clientFactory;

    private AgentListPresenter.View view;

    /**
     * Used for agent and profile actions, while agentRpcAsync serves the single-row lookups after
     * remote events.
     */
    private AgentStatusRpcAsync agentStatusRpc = (AgentStatusRpcAsync) GWT.create(AgentStatusRpc.class);
    private AgentRpcAsync agentRpcAsync = GWT.create(AgentRpc.class);


    /**
     * Sort order of the last list that loaded successfully; the no-argument getAgents reloads with
     * it.
     */
    private boolean latestAsc = true;

    private QLanguage language;

    /**
     * Kept so that onStop can unregister the exact listener added in subscribeToAgentEvents.
     */
    private RemoteEventListener agentListener;

    public AgentListActivity(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
        this.language = clientFactory.getLanguage();
    }

    public void setView(AgentListPresenter.View view) {
        this.view = view;
    }

    @Override
    public void start(AcceptsOneWidget panel, EventBus eventBus) {
        panel.setWidget(view.asWidget());
        getAgents();
        subscribeToAgentEvents();
    }

    private void getAgents() {
        getAgents(latestAsc);
    }

    private void subscribeToAgentEvents() {
        try {
            RemoteEventServiceFactory remoteEventServiceFactory = RemoteEventServiceFactory.getInstance();
            RemoteEventService remoteEventService = remoteEventServiceFactory.getRemoteEventService();

            // Listens on Domains.ADMINISTRATION_AGENTS. Daemon events always trigger a row lookup,
            // Jiql events only when their id is not "central", and any other event type is dropped
            // without a request.
            agentListener = new RemoteEventListener() {
                public void apply(Event anEvent) {
                    CommonAsyncCallback<AgentListUI> callback = new CommonAsyncCallback<AgentListUI>() {
                        @Override
                        public void onError(Throwable caught) {
                            // The exception message is used as the language key for the shown
                            // text.
                            RootLayoutPresenterFactory.getPresenter().showStatusMessage(
                                    clientFactory.getLanguage().get(caught.getMessage()),
                                    StatusMessageView.Status.ERROR);
                        }

                        @Override
                        public void onSuccess(final AgentListUI result) {
                            view.updateQAgent(result);
                        }
                    };

                    // the central server is not listed as an agent
                    if (anEvent instanceof DaemonDTO) {
                        DaemonDTO daemonDTOEvent = (DaemonDTO) anEvent;
                        agentRpcAsync.getAgentListItem(daemonDTOEvent, callback);
                    } else if (anEvent instanceof JiqlDTO && !((JiqlDTO)anEvent).getId().equals("central")) {
                        JiqlDTO jiqlDTO = (JiqlDTO)anEvent;
                        agentRpcAsync.getAgentListItem(jiqlDTO, callback);
                    }
                }
            };
            remoteEventService.addListener(Domains.ADMINISTRATION_AGENTS, agentListener);

        } catch (Throwable t) {
            // A failure while subscribing only shows an error message; the already requested list
            // is still loaded, but without live row updates.
            RootLayoutPresenterFactory.getPresenter().showStatusMessage(clientFactory.getLanguage().get(t.getMessage()),
                    StatusMessageView.Status.ERROR);
        }
    }

    @Override
    public void getAgents(final boolean isOrderAsc) {
        CommonAsyncCallback<ListSnapshotUI<AgentListUI>> callback = new CommonAsyncCallback<ListSnapshotUI<AgentListUI>>() {

            @Override
            public void onError(Throwable caught) {
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(
                        clientFactory.getLanguage().get(caught.getMessage()), StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(ListSnapshotUI<AgentListUI> result) {
                // The order is only remembered once the server has answered, so a failed request
                // keeps the previous order for later reloads.
                latestAsc = isOrderAsc;
                view.displayQAgents(result);
            }

        };
        view.initLoading();
        clientFactory.getQAgentAdministrationRpc().getAgents(isOrderAsc, callback);
    }


    @Override
    public void onStop() {
        // The null check and reset make a repeated onStop harmless, and skip removal when the
        // listener was never created.
        if (agentListener != null) {
            RemoteEventServiceFactory.getInstance().getRemoteEventService()
                    .removeListener(Domains.ADMINISTRATION_AGENTS, agentListener);
            agentListener = null;
        }
        super.onStop();
    }

    @Override
    public void showSelectedQagent(String id) {
        // Switches to the agent place in EDIT mode for the given id.
        clientFactory.getPlaceController().goTo(new AgentPlace(AgentPlace.Action.EDIT, id));
    }

    @Override
    public void deleteQAgent(final String id) {
        CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
            @Override
            public void onError(Throwable caught) {
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(
                        clientFactory.getLanguage().get(caught.getMessage()), StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(Void result) {
                // The row is removed from the view only after the server confirms the deletion.
                view.deleteAgent(id);

                RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get("label.agentDeleted"),
                        StatusMessageView.Status.SUCCESS);
            }
        };
        clientFactory.getQAgentAdministrationRpc().deleteAgent(id, callback);
    }

    @Override
    public void getActionsAllowed(Set<String> agentIds) {
        CommonAsyncCallback<AgentActionsAllowedUI> callback = new CommonAsyncCallback<AgentActionsAllowedUI>() {
            @Override
            public void onError(Throwable caught) {
                // Unlike the other handlers, this shows the raw exception message without a
                // language lookup.
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(),
                        StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(AgentActionsAllowedUI result) {
                view.displayActionsAllowed(result);
            }
        };
        clientFactory.getQAgentAdministrationRpc().getAgentsPerAllowedAction(agentIds, callback);
    }

    @Override
    public void performAgentAction(String agentId, AgentDetailsUI.AgentActionUI action) {
        CommonAsyncCallback<AgentStatusUI.AgentStateUI> callback = new CommonAsyncCallback<AgentStatusUI.AgentStateUI>() {

            @Override
            public void onError(Throwable caught) {
                // A failed action reloads the whole list with the last used order. A successful
                // one leaves the list as it is, and the returned state is not used.
                getAgents();
            }

            @Override
            public void onSuccess(AgentStatusUI.AgentStateUI result) {
                // Do nothing...
            }
        };
        agentStatusRpc.performAgentAction(action, agentId, callback);
    }

    @Override
    public void performProfileAction(String agentId, Integer profileId, AgentDetailsUI.ProfileActionUI action) {
        CommonAsyncCallback<AgentStatusUI.ProfileStateUI> callback = new CommonAsyncCallback<AgentStatusUI.ProfileStateUI>() {
            @Override
            public void onError(Throwable caught) {
                // Same handling as performAgentAction: only a failure triggers a reload.
                getAgents();
            }

            @Override
            public void onSuccess(AgentStatusUI.ProfileStateUI result) {
                // Do nothing...
            }
        };
        agentStatusRpc.performProfileAction(action, agentId, profileId, callback);
    }
}
