/*
 * Drives the branch publishing screen. On start it puts the view into the given panel, fetches the
 * branch publication status and starts a 15-second refresh timer. Each server call goes through
 * the async RPC service, and its callback pushes rows or messages into the view. A successful
 * publish triggers a fresh status fetch, and a failed license check disables publishing. setView
 * must be called before onStart, because onStart and every callback use the view.
 */
package com.raltarel.q.system.client.branchpublishing;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.exception.QGwtMultipleExceptions;
import com.raltarel.q.system.client.ClientFactory;
import com.raltarel.q.system.client.place.BranchPlace;
import com.raltarel.q.system.client.rpc.BranchPublishRpcAsync;
import com.raltarel.q.system.shared.domain.BranchPublishRowUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;

import java.util.List;
import java.util.Set;

public class BranchPublishActivity extends CommonActivity implements BranchPublishPresenter {

    private BranchPublishPresenter.View view;
    private ClientFactory clientFactory;
    private PlaceController placeController;
    private AcceptsOneWidget contentPanel;
    private BranchPublishRpcAsync branchPublishRpc;
    /**
     * Static, so it is shared by all instances of this activity; onStart cancels any timer left
     * running by an earlier start before it creates a new one.
     */
    private static Timer refreshTimer;

    public BranchPublishActivity(ClientFactory clientFactory, BranchPublishRpcAsync branchPublishRpcAsync,
    	    PlaceController placeController) {
		this.clientFactory = clientFactory;
		this.placeController = placeController;
		this.branchPublishRpc = branchPublishRpcAsync;
    }

    @Override
    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        contentPanel = panel;
        // The view is not created here; it must already have been set through setView.
        contentPanel.setWidget(view);
		getBranchPublicationStatus();

		if(refreshTimer != null){
			refreshTimer.cancel();
		}
		refreshTimer = new Timer() {
			@Override
			public void run() {
				// Refresh is skipped while the user has rows checked, because displayBranches
				// clears the selection and would wipe it.
				if(view.noBranchSelected()){
					getBranchPublicationStatus();
				}
			}
		};
		// Schedule the timer to run every 15 seconds
		refreshTimer.scheduleRepeating(15000); 
		
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    /**
     * On failure the exception message is passed to the view as a language key and the selection
     * is dropped; on success the rows replace the table content.
     */
    public void getBranchPublicationStatus() {
		CommonAsyncCallback<List<BranchPublishRowUI>> callback = new CommonAsyncCallback<List<BranchPublishRowUI>>() {

			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
				view.clearSelections();
			}

			@Override
			public void onSuccess(List<BranchPublishRowUI> result) {
				view.displayBranches(result);
			}
		};

		branchPublishRpc.getBranchPublishStatus(callback);
	}

    @Override
    public void publishConfigurations(Set<BranchPublishRowUI> branchesToPublish) {
		CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {

			@Override
			public void onError(Throwable caught) {
				// The translated generic failure text comes first; for a multiple-exceptions
				// result, each nested exception is translated with its own parameters and appended
				// after a single space.
				String errorMsg = view.translate("error.failedToPublishBranches", null);
				if(caught instanceof QGwtMultipleExceptions){
					List<QGwtException> exceptions = ((QGwtMultipleExceptions)caught).getExeptions();
					for(QGwtException e : exceptions){
						errorMsg += " "+view.translate(e.getMessage(), e.getParameters());
					}
				}
				view.showErrorMessage(errorMsg);
			}

			@Override
			public void onSuccess(Void result) {
				view.showSuccessMessage("label.publishedBranchesSuccessfully");
				// Reloads the rows so the table shows the new publish states, which also clears
				// the selection.
				getBranchPublicationStatus();
			}

		};
		branchPublishRpc.publishBranches(branchesToPublish, callback);
	}

    @Override
    public void checkLicense() {
        CommonAsyncCallback<Boolean> callback = new CommonAsyncCallback<Boolean>() {

            @Override
            public void onError(Throwable caught) {
                view.showWarningMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(Boolean licensed) {
                // A true reply changes nothing; only a false reply shows the warning and disables
                // the publish button.
                if (!licensed) {
                    view.showWarningMessage("label.licenseNotValidPublish");
                    view.disablePublish();
                }
            }
        };
        branchPublishRpc.checkLicense(callback);
    }

    @Override
    public void showSelectedBranch(Integer branchId) {
        // Uses the client factory's place controller rather than the injected one, and opens the
        // branch in edit mode.
        clientFactory.getPlaceController().goTo(new BranchPlace(BranchPlace.Action.EDIT, branchId));
    }

    @Override
    public void goTo(Place place) {
        placeController.goTo(place);
    }
}
