/*
 * Presenter for the role list. On start it shows its view and loads all roles through the role RPC
 * service, keeping the last loaded list in a field. Deleting a role reports success by message key
 * and reloads the list. Errors go to the view's error message. Opening or creating a role moves to
 * the edit place, and getLocalRoles hands the kept list back to the view for filtering without
 * another server call.
 */
package com.raltarel.q.aaaconfig.client.roles;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.aaaconfig.client.place.RolePlace;
import com.raltarel.q.aaaconfig.client.rpc.RoleRpcAsync;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;

import java.util.List;

public class RoleListActivity extends CommonActivity implements RoleListPresenter {
  private View view;
  private RoleRpcAsync roleRpc;
  private PlaceController placeController;
  private List<RoleUI> rolelist;
  public RoleListActivity(RoleRpcAsync roleRpc, PlaceController placeController) {
    this.roleRpc = roleRpc;
    this.placeController = placeController;
  }

  @Override
  public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
    panel.setWidget(view);
    // The list loads on every start, so it reflects changes made on the edit screen.
    getRoles();
  }

  public void setView(View view) {
    this.view = view;
  }

  public void getRoles() {
	AsyncCallback<List<RoleUI>> callback = new CommonAsyncCallback<List<RoleUI>>() {

      @Override
      public void onError(Throwable caught) {
        view.showErrorMessage(caught.getMessage());
      }

      @Override
      public void onSuccess(List<RoleUI> roles) {
    	  rolelist = roles;
          view.updateRoleList(rolelist);
      }
    };
    roleRpc.getRoles(callback);
  }

  @Override
  public void deleteRole(Integer roleId) {
    AsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {

      @Override
      public void onError(Throwable caught) {
        view.showErrorMessage(caught.getMessage());
      }

      @Override
      public void onSuccess(Void voidResult) {
        view.showSuccessMessage("label.roleDeleted");
        // Reloading after a delete keeps both the view and the kept list in step with the server.
        getRoles();
      }
    };
    roleRpc.deleteRole(roleId, callback);
  }

  @Override
  public void showSelectedRole(Integer roleId) {
    placeController.goTo(new RolePlace(RolePlace.Action.EDIT, roleId));
  }

  @Override
  public void goToRoleView() {
    // A place with no id opens the form for a new role.
    placeController.goTo(new RolePlace(RolePlace.Action.EDIT));
  }
  
  @Override
  public void getLocalRoles() {
      // Before the first load completes, the kept list is null.
      view.filterRoleList(rolelist);
  }
}
