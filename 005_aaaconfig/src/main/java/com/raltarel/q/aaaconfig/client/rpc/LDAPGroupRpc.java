package com.raltarel.q.aaaconfig.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.aaaconfig.shared.domain.LDAPGroupUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.List;

/**
 * RPC calls for configuring LDAP groups.
 */
@RemoteServiceRelativePath("ldap")
public interface LDAPGroupRpc extends RemoteService {

    /**
     * Get all configured LDAP groups
     */
    public List<LDAPGroupUI> getLDAPGroups() throws QGwtException;

    /**
     * Gets all available Roles
     */
    public List<IdAndNameUI> getRoles() throws QGwtException;

    /**
     * Gets all available Branches
     */
    public List<IdAndNameUI> getBranches() throws QGwtException;

    /**
     * Gets all available Branch Groups
     */
    public List<IdAndNameUI> getBranchGroups() throws QGwtException;

    /**
     * Save one or more ldap groups
     */
    public List<LDAPGroupUI> saveLDAPGroups(List<LDAPGroupUI> ldapGroups) throws QGwtException;
    
    /**
     * Returns true if LDAP authentication is enabled.
     */
    public boolean isLDAPEnabled() throws QGwtException;
}
