/*
 * Each start reloads the branch profiles. One RPC checks whether services exist, and only after it
 * answers is the profile list fetched and rendered with that flag. Saving validates the profile on
 * the client before calling the server, and both save and delete reload the list on success. Every
 * load uses contentPanel, which onStart sets, so loads depend on onStart having run.
 */
package com.raltarel.q.system.client.branchprofile;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.system.client.rpc.BranchProfileRpcAsync;
import com.raltarel.q.system.shared.domain.BranchProfileRowUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.validation.ValidationUtil;

import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * Drives the branch profile list through the branch profile RPC service. The list is shown once
 * it is known whether any service exists, since each row offers the queuing profile only then.
 */
public class BranchProfileListActivity extends CommonActivity implements BranchProfileListPresenter {

  private BranchProfileRpcAsync branchProfileRpc;
  private PlaceController placeController;
  private BranchProfileListPresenter.View view;
  private AcceptsOneWidget contentPanel;

  public BranchProfileListActivity (BranchProfileRpcAsync branchProfileRpc, PlaceController placeController) {
    this.branchProfileRpc = branchProfileRpc;
    this.placeController = placeController;
  }

  public void setView (BranchProfileListPresenter.View view) {
    this.view = view;
  }

  @Override
  public void onStart (AcceptsOneWidget panel, EventBus eventBus) {
    contentPanel = panel;
    loadBranchProfiles();
  }

  private void loadBranchProfiles () {
    branchProfileRpc.checkIfServicesExistsInSystem(new CommonAsyncCallback<Boolean>() {
      @Override
      public void onError (Throwable caught) {
        // The view is attached even on failure so that the error message has a place to show; the
        // profile list is then not fetched.
        contentPanel.setWidget(view);
        view.showErrorMessage(caught.getMessage());
      }

      @Override
      public void onSuccess (final Boolean servicesExist) {
        branchProfileRpc.getBranchProfiles(new CommonAsyncCallback<List<BranchProfileRowUI>>() {
          @Override
          public void onError (Throwable caught) {
            contentPanel.setWidget(view);
            view.showErrorMessage(caught.getMessage());
          }

          @Override
          public void onSuccess (List<BranchProfileRowUI> result) {
            contentPanel.setWidget(view);
            view.renderList(result, servicesExist);
          }
        });
      }
    });
  }

  @Override
  public void goTo (Place place) {
    placeController.goTo(place);
  }

  @Override
  public void saveBranchProfile (BranchProfileRowUI branchProfile) {
    // Constraint violations stop the save before any RPC; the view shows them and the create
    // dialog is not hidden.
    Set<ConstraintViolation<BranchProfileRowUI>> violations = ValidationUtil.validate(branchProfile);
    if (!violations.isEmpty()) {
      view.displayValidationErrors(violations);
      return;
    }
    branchProfileRpc.saveBranchProfile(branchProfile, new CommonAsyncCallback<Void>() {
      @Override
      public void onError (Throwable caught) {
        view.showErrorMessage(caught.getMessage());
      }

      @Override
      public void onSuccess (Void result) {
        // The dialog closes and the confirmation shows, then the list reloads through both RPCs
        // again.
        view.hideCreateDialog();
        view.showSuccessMessage("label.operationProfileSaved");
        loadBranchProfiles();
      }
    });
  }

  @Override
  public void deleteBranchProfile (Integer branchProfileId) {
    branchProfileRpc.deleteBranchProfile(branchProfileId, new CommonAsyncCallback<Void>() {
      @Override
      public void onError (Throwable caught) {
        // The list is not reloaded after a failed delete.
        view.showErrorMessage(caught.getMessage());
      }

      @Override
      public void onSuccess (Void result) {
        loadBranchProfiles();
      }
    });
  }
}
