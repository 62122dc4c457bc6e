/*
 * Loads agent profiles over RPC into the list view, deletes a profile and then reloads the list,
 * and navigates to the edit place for a profile. The last sort order that loaded successfully is
 * kept in latestAsc and reused for the reload on start and after a delete.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.mvp.AgentProfilePlace;
import com.raltarel.q.administration.client.rpc.AgentProfileRpc;
import com.raltarel.q.administration.client.rpc.AgentProfileRpcAsync;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;

public class AgentProfileListActivity extends CommonActivity implements AgentProfileListPresenter {
	private AgentProfileListPresenter.View view;
	private AgentProfileRpcAsync rpc = GWT.create(AgentProfileRpc.class);
	
	private PlaceController placeController;
	
	/**
	 * Updated only in onSuccess, so a failed load keeps the previous order for later reloads.
	 */
	private boolean latestAsc = true;
	private QLanguage language;

	public AgentProfileListActivity(PlaceController placeController, QLanguage language) {
		this.placeController = placeController;
		this.language = language;
		
		// The view is built once per activity and receives this activity as its presenter.
		view = new AgentProfileListView(language, this);
	}

	@Override
   	public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
		panel.setWidget(view);
		getProfiles(latestAsc);
	}

	@Override
	public void getProfiles(final boolean isOrderAsc) {
		CommonAsyncCallback<ListSnapshotUI<AgentProfileUI>> callback = new CommonAsyncCallback<ListSnapshotUI<AgentProfileUI>>() {
			
			public void onError(Throwable caught) {
			    RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(), StatusMessageView.Status.ERROR);
			}

			@Override
			public void onSuccess(ListSnapshotUI<AgentProfileUI> result) {
				latestAsc = isOrderAsc;
				view.renderList(result);
			}
		};
		
		rpc.getProfiles(isOrderAsc, callback);
	}

	@Override
	public void deleteProfile(final int id) {
		CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
			
			public void onError(Throwable caught) {
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(), StatusMessageView.Status.ERROR);
			}
			
			@Override
			public void onSuccess(Void unused) {
				String msg = language.get("label.agentProfileDeleted");
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(msg, StatusMessageView.Status.SUCCESS);
				// Refreshes with the last order that loaded, so the list keeps its sort after a
				// delete.
				getProfiles(latestAsc);
			}
		};
		
		rpc.deleteProfile(id, callback);

	}

	@Override
	public void navigateToProfile(Integer id) {
		// A null id, as passed by the list's create button, still produces an EDIT place.
		placeController.goTo(new AgentProfilePlace(AgentProfilePlace.Action.EDIT, id));

	}

}
