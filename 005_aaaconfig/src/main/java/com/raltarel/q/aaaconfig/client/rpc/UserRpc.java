package com.raltarel.q.aaaconfig.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.aaaconfig.shared.domain.TinyUserUI;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchGroupUI;
import com.raltarel.q.aaaconfig.shared.domain.UserLanguageUI;
import com.raltarel.q.aaaconfig.shared.domain.UserUI;
import com.raltarel.q.aaaconfig.shared.domain.UserValidationPatternUI;
import com.raltarel.q.common.gwt.exception.QGwtException;

import java.util.List;

/**
 * RPC calls for configuring users.
 */
@RemoteServiceRelativePath("users")
public interface UserRpc extends RemoteService {

    /**
     * Only parameter types and order must match between this and the async interface, not their
     * names.
     */
    public List<TinyUserUI> getUsers(String filter, String orderByField, Boolean orderAscending, Integer from, Integer to) throws QGwtException;

    public UserUI getUser(String username) throws QGwtException;

    /**
     * Saves modified or newly created user.
     */
    public String updateUser(UserUI updatedUser) throws QGwtException;

    public void deleteUser(String username) throws QGwtException;

    public  List<UserLanguageUI> getUserLanguages() throws QGwtException;

    /**
     * The result is an Integer, so a PIN with leading zeros arrives without them. For example,
     * 0427 would come back as 427.
     */
    public Integer generatePinCode(Integer userId) throws QGwtException;

    public UserBranchGroupUI getBranchGroup(String branchGroupName) throws QGwtException;

    /**
     * Returns the regex pattern that the user name must adhere to.
     */
    public String getUserNameValidationPattern() throws QGwtException;

    public UserValidationPatternUI getUserValidationPattern() throws QGwtException;

    public Long getUserCount(String filter) throws QGwtException;

}
