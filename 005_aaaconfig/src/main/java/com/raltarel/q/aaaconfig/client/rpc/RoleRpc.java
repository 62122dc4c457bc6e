/*
 * Declares the GWT RPC service for roles, served at the "roles" path relative to the module base
 * URL. It lists, fetches, saves and deletes roles, lists applications, returns the user names tied
 * to a role and returns the current user's roles, and each call can fail with QGwtException.
 */
package com.raltarel.q.aaaconfig.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.SystemApplicationUI;
import com.raltarel.q.common.gwt.exception.QGwtException;

import java.util.List;

@RemoteServiceRelativePath("roles")
public interface RoleRpc extends RemoteService {

    public List<RoleUI> getRoles() throws QGwtException;

    public RoleUI saveRole(RoleUI role) throws QGwtException;

    public void deleteRole(Integer roleId) throws QGwtException;

    public RoleUI getRole(Integer roleId) throws QGwtException;

    public List<SystemApplicationUI> getApplications() throws QGwtException;

    public List<String> getUsers(Integer roleId) throws QGwtException;

    public List<RoleUI> getCurrentUserRoles() throws QGwtException;

}
