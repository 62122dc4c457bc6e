/*
 * Contract between the role edit screen and its presenter. The view asks for a role, the
 * applications or the users, and submits saves. The presenter answers through the View callbacks
 * and shows status messages by key.
 */
package com.raltarel.q.aaaconfig.client.roles;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.SystemApplicationUI;

import java.util.List;

public interface RoleEditPresenter {

  public static interface View extends IsWidget {

    void setSelectedRole(Integer selectedRoleId);

    void updatePermissions(List<SystemApplicationUI> applications);

    void renderRole(RoleUI role);

    void setRoleUsers(List<String> usernames);

    void showErrorMessage(String message);

    void showSuccessMessage(String message);
  }

  void saveRole(RoleUI role);

  void getRole(Integer selectedRoleId);
  
  void getApplications();

  void getUsers(Integer selectedRoleId);

  void cancelRole();
}
