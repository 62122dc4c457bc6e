/*
 * Asynchronous counterpart of LDAPGroupRpc for GWT RPC: each method takes the synchronous method's
 * parameters plus an AsyncCallback that later receives its return value, with isLDAPEnabled's
 * boolean arriving boxed as Boolean.
 */
package com.raltarel.q.aaaconfig.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.aaaconfig.shared.domain.LDAPGroupUI;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.List;

public interface LDAPGroupRpcAsync {

    public void getLDAPGroups(AsyncCallback<List<LDAPGroupUI>> ldapGroupCallback);

    public void getRoles(AsyncCallback<List<IdAndNameUI>> roleCallback);

    public void getBranches(AsyncCallback<List<IdAndNameUI>> branchesCallback);

    public void getBranchGroups(AsyncCallback<List<IdAndNameUI>> branchGroupCallback);
    
    public void saveLDAPGroups(List<LDAPGroupUI> ldapGroups, AsyncCallback<List<LDAPGroupUI>> saveCallback);

    public void isLDAPEnabled(AsyncCallback<Boolean> isEnabledCallback);
}
