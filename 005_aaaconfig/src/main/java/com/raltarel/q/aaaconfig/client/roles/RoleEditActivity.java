/*
 * Presenter behind the role edit screen: it puts its view into the display region on start and
 * turns view requests into calls on the role RPC service. Each asynchronous reply goes back to the
 * view: a loaded role to renderRole, the application list to updatePermissions and user names to
 * setRoleUsers. Any failure's message goes to showErrorMessage. setView must be called before
 * onStart and before any reply arrives, because every callback writes through the view field.
 * Cancelling moves to the role list place.
 */
package com.raltarel.q.aaaconfig.client.roles;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.aaaconfig.client.place.RolePlace;
import com.raltarel.q.aaaconfig.client.rpc.RoleRpcAsync;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.SystemApplicationUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;

import java.util.List;

public class RoleEditActivity extends CommonActivity implements RoleEditPresenter {
  private View view;
  private RoleRpcAsync roleRpc;
  private PlaceController placeController;

  public RoleEditActivity(RoleRpcAsync roleRpc, PlaceController placeController) {
    this.roleRpc = roleRpc;
    this.placeController = placeController;
  }

  @Override
  public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
    panel.setWidget(view);
  }

  public void setView(View view) {
    this.view = view;
  }

  public void cancelRole() {
    placeController.goTo(new RolePlace(RolePlace.Action.LIST));
  }

  @Override
  public void saveRole(RoleUI role) {
    AsyncCallback<RoleUI> callback = new CommonAsyncCallback<RoleUI>() {

      @Override
      public void onError(Throwable caught) {
        view.showErrorMessage(caught.getMessage());
      }

      @Override
      public void onSuccess(RoleUI role) {
        // Re-selecting the returned id makes the view clear its fields and load that role again by
        // id, so a newly created role becomes the view's selected role.
        view.setSelectedRole(role.getId());
        // Passes a message key; the view looks up the text in its language.
        view.showSuccessMessage("label.roleSaved");
      }
    };
    roleRpc.saveRole(role, callback);
  }

  @Override
  public void getRole(Integer selectedRoleId) {
    AsyncCallback<RoleUI> callback = new CommonAsyncCallback<RoleUI>() {

      @Override
      public void onError(Throwable caught) {
        view.showErrorMessage(caught.getMessage());
      }

      @Override
      public void onSuccess(RoleUI role) {
        view.renderRole(role);
      }
    };
    roleRpc.getRole(selectedRoleId, callback);
  }

  @Override
  public void getApplications() {
    AsyncCallback<List<SystemApplicationUI>> callback = new CommonAsyncCallback<List<SystemApplicationUI>>() {

      @Override
      public void onError(Throwable caught) {
        view.showErrorMessage(caught.getMessage());
      }

      @Override
      public void onSuccess(List<SystemApplicationUI> applications) {
        // Used for a new role: the view builds the permission checkboxes from the full application
        // list instead of from a role.
        view.updatePermissions(applications);
      }
    };
    roleRpc.getApplications(callback);
  }
  
  public void getUsers() {}
  
  @Override
  public void getUsers(Integer selectedRoleId) {
    AsyncCallback<List<String>> callback = new CommonAsyncCallback<List<String>>() {

      @Override
      public void onError(Throwable caught) {
        view.showErrorMessage(caught.getMessage());
      }

      @Override
      public void onSuccess(List<String> users) {
        view.setRoleUsers(users);
      }
    };
    // Receives the view's selected id as it stands, which is null while no role is selected.
    roleRpc.getUsers(selectedRoleId, callback);
  }
}
