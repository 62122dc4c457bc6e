/*
 * Asynchronous pair of RoleRpc used from the browser: each method keeps the synchronous parameters
 * in order and appends an AsyncCallback typed with the return value, so deleteRole's void becomes
 * Void and results arrive later rather than being returned.
 */
package com.raltarel.q.aaaconfig.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.SystemApplicationUI;

import java.util.List;

public interface RoleRpcAsync {

    public void getRoles(AsyncCallback<List<RoleUI>> rolesCallback);

    public void saveRole(RoleUI role, AsyncCallback<RoleUI> roleCallback);

    public void deleteRole(Integer roleId, AsyncCallback<Void> deleteRoleCallback);

    public void getRole(Integer roleId, AsyncCallback<RoleUI> roleCallback);

    public void getApplications(AsyncCallback<List<SystemApplicationUI>> systemApplicationCallback);

    public void getUsers(Integer roleId, AsyncCallback<List<String>> usersCallback);

    public void getCurrentUserRoles(AsyncCallback<List<RoleUI>> currentUserRolesCallback);
}
