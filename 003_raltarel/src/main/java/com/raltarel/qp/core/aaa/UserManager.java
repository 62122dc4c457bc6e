package com.raltarel.qp.core.aaa;

import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.TinyUserDTO;
import com.raltarel.qp.usermgmt.api.UserBranchGroupDTO;
import com.raltarel.qp.usermgmt.api.UserDTO;
import com.raltarel.qp.usermgmt.api.UserLanguageDTO;

import java.util.List;

/**
 * <p>
 * Note that the methods getUser, updateUser etc. are associated with
 * Authentication too. e.g. it is not possible to update an user without
 * according rights. Thus the following methods should always be matched
 * against the rights of a user. An authenticated user is allowed to change
 * his own password, for changing of other passwords appropriate actions are
 * needed of the supported user (* or Supervisorservice like, depending on
 * implementation)
 * </P>
 */
public interface UserManager {

    /**
     * Will persist or update existing account as triggered.
     *
     * @param account
     *            Account to persist
     * @return Persisted account dto.
     * @throws QException
     */
    Account saveAccount(Account account) throws QException;

    /**
     * Will set a new password for the given user. Will not do anything if given user does not exist.
     *
     * @param userName
     *            user name linked to the password
     * @param oldPwd
     *            old password
     * @param newPwd
     *            new password
     * @throws QException
     *             ACCOUNT_UPDATE the old password does not match the user name
     */
    void updatePassword(String userName, String oldPwd, String newPwd) throws QException;

    /**
     * Returns an account for the principal of the current thread.
     *
     * @return an account (may be <i>null</i>) associated with the thread call id.
     * @throws QException
     *             ACCOUNT_ACCESS_DENIED failed to read object as user
     */
    Account getAccount() throws QException;

    /**
     * Returns an account by name
     *
     * @return return account with given name
     * @throws QException
     *             ACCOUNT_ACCESS_DENIED Failed to read object as user
     */
    Account getAccount(String userName) throws QException;

    /**
     * Updates user rights
     *
     * @param userDto
     *            an updated user
     * @return persisted user
     * @throws QException
     *             ACCOUNT_ACCESS_DENIED Failed to read object as user
     *             and in case of illegal arguments
     */
    UserDTO updateUser(UserDTO userDto) throws QException;

    /**
     * Deletes a user if the user does not exist, no exception will be thrown.
     *
     * @param user
     *            user name of the user to delete
     * @throws QException
     *             ACCOUNT_ACCESS_DENIED failed to read object as user
     */
    void deleteUser(String user) throws QException;

    /**
     * Returns a list of languages defined in properties file
     *
     * @return a list of languages defined in properties file
     * @throws QException
     *             LANGUAGES_ACCESS_DENIED failed to read language(s) properties given user
     */
    List<UserLanguageDTO> getLanguages() throws QException;

    /**
     * Generates a new pin code for the user if user does not exist, no exception will be thrown. A pin code can only be
     * generated for the current user. Generates a new pin code for the user if user does not exist, no exception will be
     * thrown. A pin code can only be generated for the current user.
     *
     * @param userId the user the pin code is for; that user's own current code does not count as in use
     * @return a pin code
     * @throws QException USER_ACCESS_DENIED Failed to generate password object as user
     */
    @Deprecated
    Integer generatePinCode(Integer userId) throws QException;

    /**
     * Retrieves the username rexeg provided by LDAP if configuration is turned on.
     *
     * @return The regex set from the LDAP configuration, e.g. "[a-z]+"
     * @throws QException When retrieval of the regex fails for some reason
     */
    String getUserNameValidationPattern() throws QException;

    /**
     * @param groupingUnitName The name of the grouping unit whose empty branch group to provide
     * @return an empty branch group DTO
     * @throws QException USER_ACCESS_DENIED Failed to generate password object as user
     */
    UserBranchGroupDTO getEmptyBranchGroup(String groupingUnitName) throws QException;


    /**
     * Retrieves a list of all user DTOs with the specified subset of information
     *
     * @return a list of all user stubs in the system
     * @throws QException PERMISSION_DENIED Failed to generate password object as user
     */
    List<UserDTO> getUsers() throws QException;

    /**
     * Paged, filtered listing that returns the lighter TinyUserDTO rather than the full UserDTO of
     * getUsers(). from and to give the page window. Every parameter is a boxed type, so
     * callers may pass null, but this contract does not fix what null means.
     */
    List<TinyUserDTO> getUsers(String filter, String orderByField, Boolean orderAscending, Integer from, Integer to) throws QException;

    /**
     * Only the filter is taken here. The other parameters of the paged getUsers order the result
     * and give the page window rather than narrow it.
     */
    Long getUserCount(String filter) throws QException;


    /**
     * Get the user DTO for a given user
     *
     * @return The specific requested UserDTO
     * @throws QException PERMISSION_DENIED Failed to fill out the user DTO object for given user
     */
    UserDTO getUser(String username) throws QException;

    /**
     * Replaces all undefined "ENGLISH" language values on users with their actual values
     *
     * @throws QException PERMISSION_DENIED Failed to fill out the user DTO object for given user
     */
    void updateDefaultLanguageUsers() throws QException;

    /**
     * Get the preferred locale for the given user. Throws exception in case no user.
     *
     * @param username              Name of user to get locale for.
     * @param ldap                  Whether the user is an LDAP user; if so the locale is read from LDAP first and the stored
     *                              locale is used only when no LDAP account is found.
     * @return The preferred locale for the given user. Must never be null (service layer translates to sensible locale)
     * @throws QException Thrown in case no user was found.
     */
    String getUserLocale(String username, Boolean ldap) throws QException;

    /**
     * Returns a list of all available users.
     *
     * @return a list of all available users.
     */
    List<String> getUserNames();

    /**
     * Returns true if given user name matches a branch supervisor user.
     *
     * @param userName The name of the user to check
     * @return true if given user name matches a branch supervisor user, false otherwise.
     * @throws QException If user can not be found
     */
    Boolean isUserBranchAgnostic(String userName) throws QException;

    /**
     * Get the grouping unit fo a user
     *
     * @param userName The name of the user to check
     * @return The grouping unit with the given user name
     */
    Integer getUserGroupingUnit(String userName) throws QException;

    /**
     * Removes a branch from user, will not throw any error in case user or branch does not exist. Has no affect if
     * supplied user or branch is in system scope owned.
     *
     * @param userId   UserId owning or not owning the branch requested to be removed.
     * @param branchId Id of branch to be removed from given user.
     */
    void removeBranchFromUser(Integer userId, Integer branchId);

    /**
     * Returns user ids, not user names, for one branch. getAssignedBranches goes the other way but
     * is keyed by user name, so the two do not take each other's results as arguments.
     */
    List<Integer> getAssignedUsers(Integer branchId) throws QException;

    /**
     * Unlike the neighbouring branch lookups, this declares no QException, so callers get no
     * checked failure for an unknown user or a denied read.
     */
    List<Integer> getAssignedBranches(String userName);

    /**
     * There is no user argument, so the user checked must come from the calling context, as with
     * getAccount(). The primitive return is never null, unlike isUserBranchAgnostic.
     */
    boolean isAssignedToUser(Integer branchId) throws QException;

}
