/*
 * Asynchronous pair of UserRpc for GWT RPC: each method takes the synchronous parameters in the
 * same order plus an AsyncCallback that later gets the result or the failure. The final modifiers
 * on some parameters play no part in the pairing.
 */
package com.raltarel.q.aaaconfig.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.aaaconfig.shared.domain.TinyUserUI;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchGroupUI;
import com.raltarel.q.aaaconfig.shared.domain.UserLanguageUI;
import com.raltarel.q.aaaconfig.shared.domain.UserUI;
import com.raltarel.q.aaaconfig.shared.domain.UserValidationPatternUI;

import java.util.List;

public interface UserRpcAsync {

    /**
     * Parameters line up with UserRpc.getUsers by position: filter, sort field, sort direction,
     * then the from and to bounds.
     */
    public void getUsers(final String filter, String orderByField, Boolean orderAscending, Integer from, Integer to, AsyncCallback<List<TinyUserUI>> asyncCallback);

    public void getUser(String username, final AsyncCallback<UserUI> asyncCallback);

    public void getUserLanguages(final AsyncCallback<List<UserLanguageUI>> callback);

    /**
     * Saves modified or newly created user.
     */
    public void updateUser(UserUI user, final AsyncCallback<String> callback);

    /**
     * The synchronous void result reaches the callback as Void.
     */
    public void deleteUser(String username, final AsyncCallback<Void> callback);

    public void generatePinCode(Integer userId, final AsyncCallback<Integer> callback);

    public void getBranchGroup(String branchGroupName, AsyncCallback<UserBranchGroupUI> branchGroupCallback);

    /**
     * Returns the regex pattern that the user name must adhere to.
     */
    public void getUserNameValidationPattern(final AsyncCallback<String> callback);

    public void getUserValidationPattern(final AsyncCallback<UserValidationPatternUI> callback);

    /**
     * The count arrives as Long, matching UserRpc.getUserCount's return type.
     */
    public void getUserCount(String filter, final AsyncCallback<Long> callback);
}
