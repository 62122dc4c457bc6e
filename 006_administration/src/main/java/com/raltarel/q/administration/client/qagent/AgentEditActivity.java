/*
 * Drives the edit screen for one agent, identified by selectedQagentId, by fetching its details,
 * status, activity history, profiles and log files through several asynchronous RPC services and
 * handing each reply to the view. Construction starts the first detail and log fetches. onStart
 * shows the view, subscribes to remote agent events and starts polling the log files, and onStop
 * or onCancel undo both. Status changes reach the view's widgets as AgentStatusEvent on a private
 * event bus shared with the view. Agent and profile actions are sent, then followed by status
 * polls every 3 seconds while the reported state is still in progress.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.qagent.events.AgentStatusEvent;
import com.raltarel.q.administration.client.rpc.AgentLogsRpc;
import com.raltarel.q.administration.client.rpc.AgentLogsRpcAsync;
import com.raltarel.q.administration.client.rpc.AgentProfileRpc;
import com.raltarel.q.administration.client.rpc.AgentProfileRpcAsync;
import com.raltarel.q.administration.client.rpc.AgentRpcAsync;
import com.raltarel.q.administration.client.rpc.AgentStatusRpc;
import com.raltarel.q.administration.client.rpc.AgentStatusRpcAsync;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI.AgentActionUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI.ProfileActionUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI.AgentStateUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI.ProfileStateUI;
import com.raltarel.q.administration.shared.domain.agent.LogFileUI;
import com.raltarel.q.common.gwt.exception.QGwtExceptionUtil;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import com.raltarel.qp.common.shared.domain.TupleUI;
import com.raltarel.qp.core.agent.Domains;
import com.raltarel.qp.core.config.api.dto.BaseAgentDTO;

import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.RemoteEventService;
import de.novanic.eventservice.client.event.RemoteEventServiceFactory;
import de.novanic.eventservice.client.event.listener.RemoteEventListener;

import java.util.List;

public class AgentEditActivity extends CommonActivity implements AgentEditPresenter {

    private View view;
    private AgentRpcAsync rpc;
    private AgentStatusRpcAsync statusRpc = GWT.create(AgentStatusRpc.class);
    private String selectedQagentId;
    private AgentProfileRpcAsync profileRpc = GWT.create(AgentProfileRpc.class);
    private AgentLogsRpcAsync logsRpc = GWT.create(AgentLogsRpc.class);
    /**
     * Private bus handed to the view in the constructor. Status events are fired here, not on the
     * bus that onStart receives.
     */
    private EventBus eventBus = new SimpleEventBus();
    private QLanguage language;
    /**
     * Kept so that unSubscribeToAgentEvents can remove the same listener instance. It stays null
     * until onStart has subscribed.
     */
    private RemoteEventListener agentListener;

	/**
	 * Created in onStart, so it exists only after the activity has started.
	 */
	private Timer checkLogsTimer;


    public AgentEditActivity(String selectedQagentId, AgentRpcAsync rpc,QLanguage language){
        this.selectedQagentId = selectedQagentId;
        this.rpc = rpc;
        this.language = language;
        // The view is built before any RPC is sent, because the callbacks of the calls below
        // render into it.
        view = new AgentEditView(language, eventBus);
        
        view.setPresenter(this);
        // Fetching starts here, before onStart attaches the view, so replies render into the
        // widget whether or not it is on screen yet.
        getAgent(true);
        getLogFiles();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        panel.setWidget(view);

        subscribeToAgentEvents();

		checkLogsTimer = new Timer() {
			@Override
			public void run() {
				getLogFiles();
			}
		};
		// Re-fetches the log list every 10,000 ms until onStop or onCancel cancels the timer.
		checkLogsTimer.scheduleRepeating(10 * 1000);
    }
    
    /**
     * fetchEverything decides whether a successful reply also starts the status poll and the
     * activity and profile fetches, and these run only when the agent supports actions.
     * checkAgentState passes false, so a deployed profile does not start a second status poll from
     * inside the first.
     */
    void getAgent(final boolean fetchEverything) {
        CommonAsyncCallback<AgentDetailsUI> callback = new CommonAsyncCallback<AgentDetailsUI>() {
            @Override
            public void onError(Throwable caught) {
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(), StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(AgentDetailsUI result) {
				view.render(result);
				eventBus.fireEvent(new AgentStatusEvent(result.getAgentStatus()));
				if (result.isActionsSupported()) {
					if (fetchEverything) {
						checkAgentState(null);
						getAgentActivities();
						getProfiles();
					}
				}
			}
        };
        rpc.getAgent(selectedQagentId, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
    	unSubscribeToAgentEvents();
		checkLogsTimer.cancel();
        super.onStop();
    }

    /**
     * Same cleanup as onStop, but without calling the superclass stop.
     */
    public void onCancel() {
        unSubscribeToAgentEvents();
		checkLogsTimer.cancel();
    }

    void getAgentActivities() {
        CommonAsyncCallback<List<TupleUI<String, String>>> callback = new CommonAsyncCallback<List<TupleUI<String, String>>>() {

            @Override
            public void onError(Throwable caught) {
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(), StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(List<TupleUI<String, String>> result) {
                view.renderActivityHistory(result);
            }
        };
        rpc.getAgentActivities(selectedQagentId, callback);
    }

    void getProfiles() {
        CommonAsyncCallback<ListSnapshotUI<AgentProfileUI>> callback = new CommonAsyncCallback<ListSnapshotUI<AgentProfileUI>>() {

            @Override
            public void onError(Throwable caught) {
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(), StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(ListSnapshotUI<AgentProfileUI> result) {
                view.renderProfileSelections(result.getSnapshot());
            }
        };
        profileRpc.getProfiles(true, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendAgentAction(AgentActionUI action) {
        CommonAsyncCallback<AgentStateUI> callback = new CommonAsyncCallback<AgentStateUI>() {

            @Override
            public void onError(Throwable caught) {
                // Errors from actions are translated through the language, unlike the raw messages
                // shown for plain fetches.
                String errorMessage = QGwtExceptionUtil.getTranslatedErrorMessage(language, caught);
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(errorMessage, StatusMessageView.Status.ERROR);
                // After a failed action the real state is reloaded with a null baseline, so
                // whatever the server reports is rendered.
                checkAgentState(null);
                getAgentActivities();
            }

            @Override
            public void onSuccess(final AgentStateUI result) {
                RootLayoutPresenterFactory.getPresenter().showStatusMessage("", StatusMessageView.Status.CLEAR);
                // The action reply carries only the agent state, so the profile part of the status
                // is null.
                AgentStatusUI newState = new AgentStatusUI(result, null);
				view.renderUpdatedAgentState(newState);
                eventBus.fireEvent(new AgentStatusEvent(result));
                getAgentActivities();
                Timer timer = new Timer() {
                    @Override
                    public void run() {
                        checkAgentState(new AgentStatusUI(result, null));
                    }
                };
                // After 3000 ms the status is polled with the new state as the baseline, so the
                // view is re-rendered only if the server reports something different from it.
                timer.schedule(3000);
            }
        };
        statusRpc.performAgentAction(action, selectedQagentId, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendProfileAction(final AgentProfileUI profile, ProfileActionUI action) {
        CommonAsyncCallback<ProfileStateUI> callback = new CommonAsyncCallback<ProfileStateUI>() {

            @Override
            public void onError(Throwable caught) {
                String errorMessage = QGwtExceptionUtil.getTranslatedErrorMessage(language, caught);
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(errorMessage, StatusMessageView.Status.ERROR);
            }

            @Override
            public void onSuccess(final ProfileStateUI result) {
                getAgentActivities();
                // The event names the profile the action was for, alongside its new state.
                eventBus.fireEvent(new AgentStatusEvent(result, profile));
				// Only the profile part is known here, so the agent state part is null.
				view.renderUpdatedAgentState(new AgentStatusUI(null, result));
            }
        };
        statusRpc.performProfileAction(action, selectedQagentId, profile.getId(), callback);
    }

    private void unSubscribeToAgentEvents() {
    	// Does nothing if onStart never subscribed.
    	if (agentListener != null) {
			try {
				RemoteEventServiceFactory remoteEventServiceFactory = RemoteEventServiceFactory.getInstance();
				RemoteEventService remoteEventService = remoteEventServiceFactory.getRemoteEventService();

				remoteEventService.removeListener(Domains.ADMINISTRATION_AGENTS, agentListener);
			} catch (Throwable t) {
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(t.getMessage(), StatusMessageView.Status.ERROR);
			}
    	}
    }

    private void subscribeToAgentEvents() {

        try {
            RemoteEventServiceFactory remoteEventServiceFactory = RemoteEventServiceFactory.getInstance();
            RemoteEventService remoteEventService = remoteEventServiceFactory.getRemoteEventService();
			agentListener = new RemoteEventListener() {
				@Override
				public void apply(Event event) {
					// Events in the agents domain are filtered, and only a BaseAgentDTO whose id
					// equals selectedQagentId triggers a reload.
					if (event instanceof BaseAgentDTO && selectedQagentId.equals(((BaseAgentDTO)event).getId())) {
						BaseAgentDTO dtoEvent = (BaseAgentDTO) event;
						CommonAsyncCallback<AgentDetailsUI> callback = new CommonAsyncCallback<AgentDetailsUI>() {
							@Override
							public void onError(Throwable caught) {
								RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(), StatusMessageView.Status.ERROR);
							}

							@Override
							public void onSuccess(AgentDetailsUI result) {
								view.render(result);
								eventBus.fireEvent(new AgentStatusEvent(result.getAgentStatus()));
								if (result.isActionsSupported()) {
									checkAgentState(null);
									getAgentActivities();
									getProfiles();
								}
							}
						};
						// Details are rebuilt from the event's DTO. The reply is handled like
						// getAgent(true), starting status, activity and profile fetches when
						// actions are supported.
						rpc.getAgentFromBaseDTO(dtoEvent, callback);
					}
				}
			};

            remoteEventService.addListener(Domains.ADMINISTRATION_AGENTS, agentListener);

        } catch (Throwable t) {
            RootLayoutPresenterFactory.getPresenter().showStatusMessage(t.getMessage(), StatusMessageView.Status.ERROR);
        }

    }
    
     /*Check agent state, call again if agent in transition state*/
        void checkAgentState(final AgentStatusUI currentState) {
        // currentState is the baseline for this poll. A reply that differs from it is rendered,
        // announced on the event bus and followed by a history refresh.
        CommonAsyncCallback<AgentStatusUI> callback = new CommonAsyncCallback<AgentStatusUI>() {
            @Override
            public void onError(Throwable caught) {
                RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(), StatusMessageView.Status.ERROR);
                getAgentActivities();
            }

            @Override
            public void onSuccess(final AgentStatusUI result) {
                // A null baseline makes every reply count as changed. For example, getAgent passes
                // null, so the first reply is always rendered, fires an event and refreshes the
                // history.
                boolean stateChanged =  !result.equals(currentState);
                if (stateChanged) {
					view.renderUpdatedAgentState(result);
                    // When the profile state is DEPLOYED the agent details are re-fetched too,
                    // with fetchEverything false so that this poll is not doubled.
                    if (ProfileStateUI.DEPLOYED.equals(result.getProfileState())) {
                        getAgent(false);
                    }
                    eventBus.fireEvent(new AgentStatusEvent(result));
					getAgentActivities();
                }
                boolean stateOnGoing = result.isOnGoing();
                if (stateOnGoing) {
                    Timer timer = new Timer() {
                        @Override
                        public void run() {
                            // The next poll keeps the original baseline, not this reply. Each poll
                            // that still differs from it therefore re-renders and fires the event
                            // again, and polling stops once isOnGoing returns false.
                            checkAgentState(currentState);
                        }
                    };
                    timer.schedule(3000);
                }
            }
        };
        statusRpc.getAgentStatus(selectedQagentId, callback);
    }

    boolean waitingForSynchronization(ProfileStateUI profileState) {
        // The constant is the receiver, so a null state yields false.
        return ProfileStateUI.PREPARED_FOR_SYNCHRONIZATION.equals(profileState);
    }
 
	public void getLogFiles() {
		CommonAsyncCallback<List<LogFileUI>> callback = new CommonAsyncCallback<List<LogFileUI>>() {
			@Override
			public void onError(Throwable caught) {
				// On failure the view gets a null list instead of an error message.
				view.renderLogFiles(null, selectedQagentId);
			}

			@Override
			public void onSuccess(List<LogFileUI> result) {
				view.renderLogFiles(result, selectedQagentId);
			}
		};
		logsRpc.getLogFiles(selectedQagentId, callback);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void prepareLogs() {
		CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {

			@Override
			public void onError(Throwable caught) {
				String errorMessage = QGwtExceptionUtil.getTranslatedErrorMessage(language, caught);
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(errorMessage, StatusMessageView.Status.ERROR);
			}

			// Nothing to do on success. The log list is refreshed only through getLogFiles, which
			// the timer calls every 10 s.
			@Override
			public void onSuccess(Void result) {
				/* Intentionally empty */
			}
		};
		logsRpc.prepareLogs(selectedQagentId, callback);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void fetchLog(String logName) {
		CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
			@Override
			public void onError(Throwable caught) {
				// Shows the raw exception message, untranslated.
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(), StatusMessageView.Status.ERROR);

			}

			@Override
			public void onSuccess(Void result) {
				/* Intentionally empty */
			}
		};
		logsRpc.fetchLog(selectedQagentId, logName, callback);
	}
}
