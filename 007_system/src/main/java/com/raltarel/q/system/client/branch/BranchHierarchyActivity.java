/*
 * Loads, saves and deletes branch groups over RPC, feeds the results to the hierarchy view and
 * navigates to the branch list. The view is attached to the content panel only once groups have
 * loaded. On a return visit onStart attaches it at once; otherwise the first successful
 * getBranchGroups does. Every RPC failure is shown as an error message in the view.
 */
package com.raltarel.q.system.client.branch;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.system.client.place.BranchPlace;
import com.raltarel.q.system.client.rpc.BranchRpcAsync;
import com.raltarel.q.system.shared.domain.BranchGroupUI;
import com.raltarel.q.system.shared.domain.BranchListRowUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;

import java.util.List;

/**
 * Drives the branch hierarchy screen through the branch RPC service. The first load hands the
 * groups to the view as a new hierarchy; later loads and saves update the hierarchy shown.
 */
public class BranchHierarchyActivity extends CommonActivity implements BranchHierarchyPresenter {

	private BranchRpcAsync branchRpc;
	private PlaceController placeController;
	private BranchHierarchyPresenter.View view;
	private AcceptsOneWidget contentPanel;
	/**
	 * False until the first successful getBranchGroups. It chooses between setBranchHierarchy and
	 * updateBranchHierarchy, and decides whether onStart may show the view at once.
	 */
	private boolean loaded = false;

	public BranchHierarchyActivity(BranchRpcAsync branchRpc, PlaceController placeController) {
		this.branchRpc = branchRpc;
		this.placeController = placeController;
	}

	/**
	 * Links view and presenter both ways. It must be called before any RPC call, since every
	 * callback uses view.
	 */
	public void setView(BranchHierarchyPresenter.View view) {
		this.view = view;
		view.setPresenter(this);
	}

	@Override
	public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
		contentPanel = panel;
		if (loaded) {
			panel.setWidget(view);
		}
	}

	@Override
	public void getBranchGroups() {
		branchRpc.getBranchGroups(new CommonAsyncCallback<List<BranchGroupUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
			}

			@Override
			public void onSuccess(List<BranchGroupUI> result) {
				// Each fresh load ends any editing state in the view.
				view.setEditing(false);
				if (loaded) {
					view.updateBranchHierarchy(result);
				} else {
					loaded = true;
					view.setBranchHierarchy(result);
					// The result may arrive before onStart has supplied a panel; the view is then
					// attached by onStart, which sees loaded set.
					if (contentPanel != null) {
						contentPanel.setWidget(view);
					}
				}
			}
		});
	}

	@Override
	public void getBranches() {
		branchRpc.getBranches(new CommonAsyncCallback<List<BranchListRowUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
			}

			@Override
			public void onSuccess(List<BranchListRowUI> result) {
				view.displayBranches(result);
			}
		});
	}

	@Override
	public void saveChanges(List<BranchGroupUI> branchGroups) {
		branchRpc.saveBranchHierarchy(branchGroups, new CommonAsyncCallback<List<BranchGroupUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
				// The save button is re-enabled on both outcomes, so the user can retry after a
				// failure.
				view.enableSaveButton();
			}

			@Override
			public void onSuccess(List<BranchGroupUI> result) {
				view.showSuccessMessage("label.branchHierarchySaved");
				view.enableSaveButton();
				// The hierarchy is fetched again rather than taken from result; after a first load
				// this goes through updateBranchHierarchy.
				getBranchGroups();
			}
		});
	}

	@Override
	public void deleteBranchGroup(Integer branchGroupId) {
		branchRpc.deleteBranchGroup(branchGroupId, new CommonAsyncCallback<Void>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
			}

			@Override
			public void onSuccess(Void result) {
				// Reloads only on success; a failed delete leaves the shown hierarchy as it was.
				getBranchGroups();
			}
		});
	}

	@Override
	public void showBranchList() {
		placeController.goTo(new BranchPlace(BranchPlace.Action.LIST));
	}
}
