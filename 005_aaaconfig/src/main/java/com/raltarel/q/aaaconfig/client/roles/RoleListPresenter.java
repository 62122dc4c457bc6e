/*
 * Contract between the role list screen and its presenter: the view reports open, delete, create
 * and filter requests, and receives role lists and status messages back.
 */
package com.raltarel.q.aaaconfig.client.roles;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;

import java.util.List;

public interface RoleListPresenter {

  public static interface View extends IsWidget {
    void updateRoleList(List<RoleUI> roles);

    void showSuccessMessage(String message);

    void showErrorMessage(String message);
    
    void filterRoleList(List<RoleUI> roles);
  }

  void showSelectedRole(Integer roleId);

  void deleteRole(Integer roleId);

  void goToRoleView();

  void getLocalRoles();
  
}
