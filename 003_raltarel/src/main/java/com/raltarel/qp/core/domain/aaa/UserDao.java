/*
 * Data access contract for SystemUserJpa: user lookup, paged and filtered listing, counts, user
 * data fields, login code checks, validation patterns, branch, role and module assignments, and
 * user ids paired with save dates. Most methods declare QException, but several lookups and
 * removals declare none.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public interface UserDao extends Dao<SystemUserJpa> {

    public List<SystemUserJpa> getUsers() throws QException;

    /**
     * from and to select one slice of the result. Sorting is given as a column name; the Account is
     * the current user.
     */
    List<SystemUserJpa> getUsers(String filter, String orderByField, Boolean isAscending, Integer from, Integer to,
                                 Account currentUser, Boolean branchAgnostic, Boolean ldapCurrentUser,
                                 Integer currentUserPrivilegeLevel) throws QException;

    /**
     * Takes the same filter, current user and privilege level as the paged getUsers, so a count
     * can match one page query.
     */
    Long getUserCount(Account currentUser, Integer currentUserPrivilegeLevel, Boolean ldapUser, String filter);

    /**
     * Returns user ids only, not entities.
     */
    List<Integer> getActiveSysAdmUsers() throws QException;

    List<Integer> getActiveUsers(Integer branchId) throws QException;

    Integer getNumberOfUsers(Integer branchId) throws QException;

    Set<String> getQAgentsForUser(Integer userId) throws QException;

    SystemUserJpa getUser(Integer userId) throws QException;

    List<Integer> getBranchIdsForUser(Integer userId) throws QException;

    SystemUserJpa getUser(String username) throws QException;

    /**
     * Save and update both return a SystemUserJpa, so callers should keep the returned object.
     */
    SystemUserJpa saveUser(SystemUserJpa user) throws QException;

    SystemUserJpa updateUser(SystemUserJpa user) throws QException;

    void createUserDataField(UserData userData) throws QException;

    UserData getUserData(String parameterKey) throws QException;

    List<UserData> getUserDataFields() throws QException;

    /**
     * Takes the user entity, while removeUserDataByParameterKey below removes by field key.
     */
    void removeUserData(SystemUserJpa user) throws QException;

    /**
     * The given user's own code does not count, so an edited user can keep its code.
     */
    Boolean loginCodeInUse(Integer userId, Integer code) throws QException;

    /**
     * The bounds take no arguments, so one login code range applies to every user.
     */
    Integer getLoginCodeMin();

    Integer getLoginCodeMax();

    String getUsernameValidationPattern();

    String getPasswordValidationPattern();

    /**
     * Rows come back as untyped Object arrays, so callers must know the column order;
     * getUserProperties below does the same.
     */
    List<Object[]> getPermissions(Integer userId) throws QException;

    List<Object[]> getUserProperties(Integer userId);

    boolean isAssignedToUser(Integer branchId) throws QException;

    List<String> getUserNames();

    List<Integer> getAssignedBranches(final String userName);

    List<Integer> getAssignedUsers(Integer branchId) throws QException;

    Set<String> getModules(Integer userId);

    String getLocale(String userName);

    void removeBranchFromUser(Integer userId, Integer branchId);

    void removeBranchesFromUser(Integer userId);

    void removeBranchGroupsFromUser(Integer userId);

    void removeRolesFromUser(Integer userId);

    void removeUserDataByParameterKey(String parameterKey) throws QException;

    void synchronizeSystemUserAfterImport(Integer userId, String imageUserName) throws QException;

    /**
     * Each map entry pairs a user id with a Calendar; the two methods below return the same shape
     * for narrower sets of users.
     */
    HashMap<Integer, Calendar> getSystemUserIdsAndSaveDate() throws QException;

    HashMap<Integer, Calendar> getIdAndSaveDateForUsersWithCentralApplications() throws QException;

    HashMap<Integer, Calendar> getAgentActiveUserIdAndSaveDate(String agentId) throws QException;
}
