/*
 * Manages system users for a stateless EJB. It turns database users or LDAP directory entries into
 * Account objects, lists and filters users for the calling administrator, and creates, updates and
 * deletes users after checking usernames, passwords, login codes and branch assignments. Access
 * decisions combine a special case for the superadmin, module privilege levels (a smaller number
 * means broader rights, with 20 as the floor) and shared branch membership. Module privilege
 * levels, the LDAP configuration and LDAP group mappings are cached in fields; their getters fill
 * them lazily and updateCachedConfig clears all three together. Updates and deletions publish
 * snapshots through MessageSender via InternalMessagesUtil.
 */
package com.raltarel.qp.core.aaa;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.domain.LdapGroupMappingJpa;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.InternalUserMessageDTO;
import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.dto.LdapUser;
import com.raltarel.qp.core.aaa.util.InternalMessagesUtil;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationDao;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleDao;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.DefaultApplicationModule;
import com.raltarel.qp.core.domain.aaa.Language;
import com.raltarel.qp.core.domain.aaa.LanguageJpa;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.domain.aaa.UserData;
import com.raltarel.qp.core.domain.aaa.UserDataValueJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.lang.LanguageDao;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.TinyUserDTO;
import com.raltarel.qp.usermgmt.api.UserBranchDTO;
import com.raltarel.qp.usermgmt.api.UserBranchGroupDTO;
import com.raltarel.qp.usermgmt.api.UserDTO;
import com.raltarel.qp.usermgmt.api.UserDataDTO;
import com.raltarel.qp.usermgmt.api.UserLanguageDTO;
import com.raltarel.qp.usermgmt.api.UserManagerBranchHierarchyUtil;
import com.raltarel.qp.usermgmt.api.UserManagerUtil;
import com.raltarel.qp.util.QExceptionUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.persistence.NonUniqueResultException;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordService;
import org.apache.shiro.crypto.hash.DefaultHashService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the UserManager interface.
 *
 */
@Stateless
@Local(UserManager.class)
public class UserManagerBean implements UserManager {

    private static final Logger log = LoggerFactory.getLogger(UserManagerBean.class);

    // used for generating login codes
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Main persistence access for users; it also supplies the username and password validation
     * patterns, the login code range and the user data field definitions.
     */
    private UserDao userDao;

    /**
     * Resolves roles by name or id, and lists every cached role when the superadmin account is
     * built.
     */
    private RoleCacheManagerBean roleCacheManagerBean;

    private BranchDao branchDao;

    private BranchGroupDao branchGroupDao;

    private LanguageDao languageDao;

    private ApplicationDao applicationDao;

    private ApplicationModuleDao applicationModuleDao;

    /**
     * Source of system parameters: the LDAP settings of group aaa.ldap, the default system locale
     * and the login code limits.
     */
    private CentralSystemManager systemManager;

    private LdapGroupManager ldapGroupManager;

    private MessageSender messageSender;

    /**
     * LDAP group name to mapping. Filled by getLdapGroupMappings and reset by updateCachedConfig;
     * a stateless bean may be pooled, so each instance holds its own copy.
     */
    private Map<String, LdapGroupMappingJpa> ldapGroupMappings;

    /**
     * Parameters of group aaa.ldap for profile 0, keyed by parameter id. Filled by
     * getLdapConfiguration and reset by updateCachedConfig.
     */
    private Map<String, String> ldapConfiguration;

    /**
     * Module id to privilege level, read from all application modules. Filled by
     * getModulePrivilegeLevels and reset by updateCachedConfig.
     */
    private Map<String, Integer> modulePrivilegeLevels;

    // cache management
    private long lastUpdate = System.currentTimeMillis();

    /**
     * 1000 * 60 * 3 = 180000 ms, so the three caches are rebuilt at most every three minutes, and
     * only when a method calls updateCachedConfig.
     */
    private long updateInterval = 1000 * 60 * 3;

    /**
     * Built on first use by getPasswordService and then reused for both hashing and verification.
     */
    private PasswordService passwordService;

    /**
     * {@inheritDoc}
     *
     *
     */
    @Override
    public Account saveAccount(Account account) throws QException {

        // Builds a detached entity from the account first, so an unknown role name aborts with
        // E1097 before anything is written.
        SystemUserJpa user = getUserJpaFromAccount(account);

        // A lookup by username decides between creating a new row and merging into the stored one.
        SystemUserJpa dbUser = userDao.getUser(account.getUserName());
        if (dbUser == null) {
            userDao.create(user);
        } else {
            // Only the first and last name and the branch list are copied onto the stored entity,
            // so roles, language and grouping unit computed for the detached entity take effect
            // only when a new user is created.
            user = applyChangesToUser(dbUser, user);
            userDao.updateUser(user);
        }
        // Reads the account back by username so the result shows the stored state, including the
        // modules that the DAO reports.
        return getAccount(user.getUsername());
    }

    /**
     * Copies the first and last name when they differ and are not null, then replaces the branch
     * list. It returns the stored entity, which is then the one that gets updated.
     */
    protected SystemUserJpa applyChangesToUser(SystemUserJpa dbUser, SystemUserJpa user) {
        if (!dbUser.getFirstName().equals(user.getFirstName())
                && user.getFirstName() != null) {
            dbUser.setFirstName(user.getFirstName());
        }
        if (!dbUser.getLastName().equals(user.getLastName())
                && user.getLastName() != null) {
            dbUser.setLastName(user.getLastName());
        }

        // Clearing and refilling keeps the same collection instance held by dbUser instead of
        // replacing it with the detached entity's list.
        dbUser.getAssignedBranches().clear();
        dbUser.getAssignedBranches().addAll(user.getAssignedBranches());

        return dbUser;
    }

    /**
     * Converts an Account into a new entity: role names are resolved through the role cache,
     * branch ids through the branch DAO, and the locale through the language DAO.
     */
    protected SystemUserJpa getUserJpaFromAccount(Account account) throws QException {
        SystemUserJpa user = new SystemUserJpa();
        user.setUsername(account.getUserName());
        user.setFirstName(account.getFirstName());
        user.setLastName(account.getLastName());

        Set<String> roles = account.getRoles();
        if (roles != null && roles.size() > 0) {
            Set<RoleJpa> roleJpaSet = new HashSet<RoleJpa>(roles.size());
            for (String role : roles) {
                // Every role name must exist in the cache; the first unknown name throws E1097
                // carrying that name.
                RoleJpa roleJpa = roleCacheManagerBean.getRole(role);
                if (roleJpa != null) {
                    roleJpaSet.add(roleJpa);
                } else {
                    throw new QException(QExceptionCode.E1097, role);
                }
            }
            user.setRoles(roleJpaSet);
        }

        Set<Integer> branchIds = account.getBranchIds();
        if (branchIds != null && branchIds.size() > 0) {

            List<Branch> assignedBranches = new ArrayList<Branch>(branchIds.size());
            for (Integer branchId : branchIds) {
                // Branch ids with no stored branch are dropped without an error.
                BranchJpa branchJpa = branchDao.findById(branchId);
                if (branchJpa != null) {
                    assignedBranches.add(branchJpa);

                }
            }
            user.setAssignedBranches(assignedBranches);
            // Receives the requested ids, including any that were dropped above, so a grouping
            // unit is only chosen when it contains all of them.
            addBranchGroupToUser(user, branchIds);
        }

        if (account.getLocale() != null) {
            Language language = languageDao.getByLocaleCode(account.getLocale());
            user.setLanguage(language);
        }
        return user;
    }

    /**
     * Picks the first root grouping unit whose branches cover every requested id. It does nothing
     * when the user has no assigned branches or already has a grouping unit. Example: ids {3,7};
     * root A holds {1,3} and is skipped; root B holds {3,7,9} and is chosen, and the loop then
     * stops.
     */
    protected void addBranchGroupToUser(SystemUserJpa user, Set<Integer> branchIds) throws QException {
        if (user != null && user.getAssignedBranches() != null && !user.getAssignedBranches().isEmpty()) {
            if (branchIds != null && !branchIds.isEmpty()) {
                if (user.getGroupingUnitId() == null) {
                    List<BranchGroupJpa> rootBranchGroups = branchGroupDao.getGroupingUnits();
                    Iterator<BranchGroupJpa> rootBranchGroupIterator = rootBranchGroups.iterator();
                    // The loop condition ends the search as soon as a grouping unit has been set.
                    while (user.getGroupingUnitId() == null && rootBranchGroupIterator.hasNext()) {
                        BranchGroupJpa rootGroup = rootBranchGroupIterator.next();
                        // The second argument, true, is passed through to the DAO for how the
                        // branch ids of the group are collected.
                        Set<Integer> locatedBranchIds = branchGroupDao.getBranchIds(rootGroup.getId(), true);
                        boolean allBranchIdsFound = true;
                        // Every id is checked even after a miss; a single missing id rules out
                        // this root group.
                        for (Integer branchId : branchIds) {
                            if (!locatedBranchIds.contains(branchId)) {
                                allBranchIdsFound = false;
                            }
                        }
                        if (allBranchIdsFound) {
                            user.setGroupingUnitId(rootGroup.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the password of the given user with the new password (not hashed). If the given user is the current
     * user, verification is done that the first password parameter matches the password in database.
     *
     * @throws QException
     *          If the old password does not match the current password in the database.
     */
    @Override
    public void updatePassword(String userName, String oldPassword,
                               String newPassword) throws QException {
        SystemUserJpa userJpa = userDao.getUser(userName);
        if (userJpa != null) {
            // When users change their own password, the old password must match and the new one
            // must fit the pattern. When the caller changes someone else's password,
            // checkUpdatePermission is used instead, with no old password and no pattern check.
            if (SecurityUtil.getCurrentUserName().equals(userName)) {
                // Shiro compares the plaintext with the stored hash string, using the salt and
                // settings read from that string.
                if (!getPasswordService().passwordsMatch(oldPassword, userJpa.getPassword())) {
                    throw new QException(QExceptionCode.E5012, "password");
                }

                validatePasswordPattern(newPassword);

                // Shiro produces a formatted hash string that carries its own salt and iteration
                // count, so no separate salt column is written here.
                String encryptPassword = getPasswordService().encryptPassword(newPassword);
                userJpa.setPassword(encryptPassword);
                userDao.updateUser(userJpa);
            } else {
                checkUpdatePermission(userJpa);

                String encryptPassword = getPasswordService().encryptPassword(newPassword);
                userJpa.setPassword(encryptPassword);
                userDao.updateUser(userJpa);
            }
        } else {
            // An unknown username fails with E1104 whichever branch would otherwise have run.
            throw new QException(QExceptionCode.E1104, userName);
        }
    }

    /**
     * Grants only when the caller is the superadmin, or holds the USERADM_USER module, has a
     * strictly smaller privilege number than the target, and shares at least one branch with them.
     * Otherwise it throws E1096. Example: caller level 5 with branches {1,2}, target level 10 with
     * {2,4}: allowed through branch 2. Two users both at level 5 are refused.
     */
    protected void checkUpdatePermission(SystemUserJpa userJpa) throws QException {
        String currentUserName = SecurityUtil.getCurrentUserName();
        // OK if super admin
        if ("superadmin".equals(currentUserName)) {
            return;
        }
        
        Account caller = getAccount();
        if (caller.getModules().contains(DefaultApplicationModule.USERADM_USER.getId())) {
            Integer callerPrivilegeLevel = getPrivilegeLevel(caller);
            // The target is always read from the database (ldap false), so directory users are
            // checked against their stored record.
            Account account = getAccount(userJpa.getUsername(), false);            
            Integer userPrivilegeLevel = getPrivilegeLevel(account);
            if (callerPrivilegeLevel < userPrivilegeLevel) {
                // Check that the caller and the target user have
                // a shared branch.                
                for (Integer branchId : account.getBranchIds()) {
                    if (caller.getBranchIds().contains(branchId)) {
                        return;
                    }
                }
            }
        }
        throw new QException(QExceptionCode.E1096, currentUserName);
    }

    /**
     * Takes the smallest module level, starting from 20, so an account without modules stays at
     * 20. Example: modules at levels 8 and 12 give 8.
     */
    private Integer getPrivilegeLevel(Account caller)
            throws QException {
        Integer callerPrivilegeLevel = 20;
        for (String module: caller.getModules()) {
            Integer level = getModulePrivilegeLevels().get(module);
            callerPrivilegeLevel = Math.min(callerPrivilegeLevel, level);
        }
        return callerPrivilegeLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Account getAccount() throws QException {
        // The session's LDAP flag decides whether the current user is read from the directory or
        // from the database.
        return getAccount(SecurityUtil.getCurrentUserName(), SecurityUtil.isLdapUser());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Account getAccount(String username) throws QException {
        Account account;
        // For the logged-in user, the session decides the source; any other name is tried in the
        // database first.
        if (SecurityUtil.getCurrentUserName().equals(username)) {
            account = getAccount();
        } else {
            account = getAccount(username, false);
            // The directory is asked only after the database lookup returns null and LDAP is
            // enabled.
            if (account == null && isLdapEnabled()) {
                // Try LDAP if it's on and the ordinary account isn't found.
                account = getAccount(username, true);
            }
        }
        return account;
    }

    /**
     * With ldap true the account comes from the directory through group mappings. Otherwise it
     * comes from the database, and the result is null when no such user is stored.
     */
    public Account getAccount(String username, boolean ldap) throws QException {

        Account account = null;

        if (ldap) {
            account = getLdapAuthorizationInfo(username);
        } else {

            SystemUserJpa dbUser = userDao.getUser(username);
            if (dbUser != null) {

                Set<Integer> branchIds = new HashSet<Integer>();
                for (Branch branch : dbUser.getAssignedBranches()) {
                    branchIds.add(branch.getId());
                }

                Set<String> roles = new HashSet<String>();
                // Modules are read from the DAO by user id rather than from the role entities
                // loaded below.
                Set<String> modules = userDao.getModules(dbUser.getId());
                Set<String> permissions = Collections.emptySet();

                account = UserManagerUtil.transformToAccount(dbUser, new HashSet<Integer>(branchIds), modules, permissions);
                account.setRoles(roles);

                Set<RoleJpa> roleJpas = dbUser.getRoles();
                // The superadmin gets the name of every cached role, whatever roles are stored for
                // it.
                if ("superadmin".equals(username)) {
                    roleJpas = new HashSet<RoleJpa>(roleCacheManagerBean.getCachedRoles());
                }

                for (RoleJpa role : roleJpas) {
                    roles.add(role.getName());
                }
            }
        }

        return account;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserDTO> getUsers() throws QException {
        // Loads every user; transformUserList then drops those the caller may not see.
        List<SystemUserJpa> foundUsers = userDao.getUsers();
        Account currentUser = getAccount(SecurityUtil.getCurrentUserName());
        return transformUserList(foundUsers, currentUser);
    }

    @Override
    public List<TinyUserDTO> getUsers(String filter, String orderByField, Boolean orderAscending, Integer from, Integer to) throws QException {
        Account currentUser = getAccount();
        List<SystemUserJpa> foundUsers;

        // The caller's privilege level is passed to the DAO, which uses it when selecting rows.
        Integer currentUserPrivilegeLevel = calculateUserPrivilegeLevel(currentUser.getUserName());
        // The four calls differ only in two booleans: whether the caller is the superadmin and
        // whether the session is an LDAP session.
        if (SecurityUtil.isLdapUser()) {
            if ("superadmin".equals(currentUser.getUserName())) {
                foundUsers = userDao.getUsers(filter, orderByField, orderAscending, from, to, currentUser, true, true, currentUserPrivilegeLevel);
            } else {
                foundUsers = userDao.getUsers(filter, orderByField, orderAscending, from, to, currentUser, false, 
                        true, currentUserPrivilegeLevel);
            }
        } else if ("superadmin".equals(currentUser.getUserName())) {
            foundUsers = userDao.getUsers(filter, orderByField, orderAscending, from, to, currentUser, true, false, 
                    currentUserPrivilegeLevel);
        } else {
            foundUsers = userDao.getUsers(filter, orderByField, orderAscending, from, to, currentUser, false, false,
                    currentUserPrivilegeLevel);
        }

        // Besides mapping, this removes the superadmin row for any caller other than the
        // superadmin.
        return transformTinyUserList(foundUsers, currentUser);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getUserCount(String filter) throws QException {
        Long count = 0L;
        Account currentUser = getAccount();
        // Uses the same privilege level and LDAP flag as the paged getUsers, so a count can match
        // the paged lists.
        Integer currentUserPrivilegeLevel = calculateUserPrivilegeLevel(currentUser.getUserName());
        count = userDao.getUserCount(currentUser, currentUserPrivilegeLevel, SecurityUtil.isLdapUser(), filter);
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserDTO getUser(String username) throws QException {
        // A null username leaves foundUser null, and transformUser then returns a blank template
        // for creating a user.
        SystemUserJpa foundUser = null;
        if (username != null) {
            foundUser = userDao.getUser(username);
        }

        Account administrator = getAccount();
        UserDTO transformedUser = transformUser(foundUser, administrator);

        return transformedUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserDTO updateUser(UserDTO user) throws QException {

        // These stay null when no grouping units exist; a null branch list then fails the check
        // below unless the user is branch agnostic.
        List<BranchGroupJpa> userAssignedBranchGroups = null;
        List<Branch> userAssignedBranches = null;
        InternalUserMessageDTO userBefore = null;

        // already saved user
        SystemUserJpa userToUpdate;
        // With an id, the stored user is loaded and a before snapshot is taken for the update
        // message. Without one, a new entity is built and the before snapshot stays null.
        if (user.getId() != null) {
            userToUpdate = (SystemUserJpa) userDao.findById(user.getId());
            userBefore = new InternalUserMessageDTO(userToUpdate);
        } else {
            // new user
            userToUpdate = new SystemUserJpa();
        }

        // Checks the username format, uniqueness and the pin code before any field is changed, and
        // returns the previous image URL for cleanup after saving.
        String currentImage = setNameAndImage(user, userToUpdate);

        // Branch data from the DTO is read only when at least one grouping unit exists.
        if (branchGroupDao.getGroupingUnits().size() > 0) {
            if (log.isDebugEnabled()) {
                log.debug("Saving user with branch information.");
            }
            setGroupingUnitId(user, userToUpdate);
            /**
             * setting user's branch groups
             */
            userAssignedBranchGroups = new ArrayList<BranchGroupJpa>();
            userAssignedBranches = new ArrayList<Branch>();

            // Walks the DTO branch tree and fills both lists with the selected groups and
            // branches.
            getAssignedBranchesAndBranchGroups(user, userAssignedBranchGroups, userAssignedBranches);

            // just for logging
            if (log.isDebugEnabled()) {
                log.debug("Saving user with {} assigned branches and {} assigned branch groups.",
                        user.getBranches().getBranches().size(),
                        userAssignedBranches.size());
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("No branch groups defined. Saving user without branch information");
            }
        }

        // Replaces language, status, pin code and all user data values; stored user data rows are
        // removed first.
        setUserData(user, userToUpdate);

        // Note: getRoles() will create a
        // new Set object that's not a HibernateBag,
        // assigned to the session.

        Set<RoleJpa> userRoles = getRoles(user);

        // Uses the username already copied onto the entity and the roles from the DTO, so a rename
        // or a role change is judged by its new values.
        Boolean isBranchAgnostic = isUserBranchAgnostic(userToUpdate.getUsername(), userRoles);

        // A user whose roles all belong to branch applications must have at least one selected
        // branch, or E1112 is thrown before the password is touched.
        if (!isBranchAgnostic && (userAssignedBranches == null || userAssignedBranches.size() == 0)) {
            throw new QException(QExceptionCode.E1112);
        }

        // A null password leaves the stored hash unchanged.
        setPassword(user, userToUpdate);

        userToUpdate.setRoles(userRoles);

        // The entity with id 1 keeps its stored privilege level; every other user gets the
        // smallest module level of its roles. Example: roles with modules at 4 and 9 give 4.
        if (userToUpdate.getId() == null || userToUpdate.getId() != 1) {
            userToUpdate.setPrivilegeLevel(calculateRolePrivilegeLevel(userRoles));
        }

        userToUpdate.setAssignedBranchGroups(userAssignedBranchGroups);
        userToUpdate.setAssignedBranches(userAssignedBranches);

        // Update the "savedDate" value with current time.
        userToUpdate.setSavedDate(Calendar.getInstance());

        // The DAO returns the saved entity, and its id is copied back so a new user's DTO carries
        // the generated id.
        SystemUserJpa updatedUser = userDao.updateUser(userToUpdate);
        user.setId(updatedUser.getId());

        // The old image file is removed only after the save has succeeded.
        removeUnusedImage(currentImage, updatedUser.getImageUrl());

        // For a new user this after snapshot is paired with a null before snapshot.
        InternalUserMessageDTO userAfter = new InternalUserMessageDTO(updatedUser);

        // Send out a message telling about the update.
        InternalMessagesUtil.sendUserUpdateMessage(messageSender, userBefore, userAfter);

        return user;
    }

    /**
     * Resolves each DTO role by id through the role cache into a new HashSet that is then placed
     * on the entity.
     */
    private Set<RoleJpa> getRoles(UserDTO user)
            throws QException {
        Set<RoleJpa> userRoles = new HashSet<RoleJpa>();
        for (RoleDTO role : user.getRoles()) {
            RoleJpa assignedRole = roleCacheManagerBean.getRole(role.getId());
            userRoles.add(assignedRole);
        }
        return userRoles;
    }

    /**
     * Null leaves the password as it is; an empty string clears both hash and salt; any other
     * value is hashed. Empty strings also pass through the pattern check first, so clearing only
     * works when the pattern accepts them.
     */
    private void setPassword(UserDTO user, SystemUserJpa userToUpdate)
            throws QException {
        // password
        if (user.getPassword() != null) {
            validatePasswordPattern(user.getPassword());
            // a blank password unsets hash and salt
            if (user.getPassword().equals("")) {
                userToUpdate.setPassword(null);
                userToUpdate.setPasswordSalt(null);
            } else {
                userToUpdate.setPassword(getPasswordService().encryptPassword(user.getPassword()));
            }
        }
    }

    /**
     * The new username must match the DAO pattern (E5000 with "username"). A changed name that
     * already exists fails with a QException built from NonUniqueResultException; an unchanged
     * name skips that lookup.
     */
    private String setNameAndImage(UserDTO user, SystemUserJpa userToUpdate)
            throws QException {
        // check for unique username, validate format
        String currentUsername = userToUpdate.getUsername();
        String newUsername = user.getUsername();
        if (!newUsername.matches(userDao.getUsernameValidationPattern())) {
            String[] parameters = {"username"};
            throw new QException(QExceptionCode.E5000, parameters);
        }
        // For a new user currentUsername is null, so the comparison fails and the existence check
        // always runs.
        if (!(newUsername.equals(currentUsername)) && (userExists(newUsername))) {
            throw QExceptionUtil.createQException(new NonUniqueResultException());
        }
        validatePinCode(user);
        userToUpdate.setUsername(user.getUsername());
        userToUpdate.setFirstName(user.getFirstName());
        userToUpdate.setLastName(user.getLastName());
        // The old URL is read before it is overwritten, so the caller can delete the file it
        // points to.
        String currentImage = userToUpdate.getImageUrl();
        userToUpdate.setImageUrl(user.getImageUrl());

        return currentImage;
    }

    /**
     * Language is required, and a missing one throws IllegalArgumentException rather than
     * QException. User data is rebuilt from scratch: stored values are removed and only non-empty
     * DTO values are added back.
     */
    private void setUserData(UserDTO user, SystemUserJpa userToUpdate)
            throws QException {
        // General
        Language language = getLanguage(user.getLanguage());
        userToUpdate.setLanguage(language);
        userToUpdate.setStatus(user.getStatus());
        userToUpdate.setPinCode(user.getPinCode());

        // User Data
        userDao.removeUserData(userToUpdate);
        List<UserDataValueJpa> userDataValues = new ArrayList<UserDataValueJpa>();

        for (UserDataDTO userDataDto : user.getUserData()) {
            // Null or empty values are skipped, so clearing a field in the DTO deletes its stored
            // value.
            if (userDataDto.getValue() != null && !userDataDto.getValue().equals("") && userDataDto.getValue().length() != 0) {
                UserDataValueJpa userDataValue = new UserDataValueJpa();

                UserData userData = userDao.getUserData(userDataDto.getKey());
                // When the field defines a pattern, the whole value must match. Example: pattern
                // \d+ with value 12a fails with E5000 carrying "userdata" and the field key.
                String validationPattern = userData.getValidationPattern();
                if (!StringUtils.isEmpty(validationPattern)) {
                    if (!userDataDto.getValue().matches(validationPattern)) {
                        String[] parameters = {"userdata", userDataDto.getKey()};
                        throw new QException(QExceptionCode.E5000, parameters);
                    }
                }

                userDataValue.setUserData(userDao.getUserData(userDataDto.getKey()));
                userDataValue.setValue(userDataDto.getValue());
                userDataValue.setUser(userToUpdate);
                userDataValues.add(userDataValue);
            }
        }
        userToUpdate.setUserData(userDataValues);
    }

    /**
     * A DTO without a branch tree leaves both lists empty.
     */
    private void getAssignedBranchesAndBranchGroups(UserDTO user, List<BranchGroupJpa> userAssignedBranchGroups,
                                                    List<Branch> userAssignedBranches) throws QException {
        if (user.getBranches() != null) {
            updateBranchGroupList(user.getBranches(), userAssignedBranchGroups);
            updateBranchList(user.getBranches(), userAssignedBranches);
        }
    }

    /**
     * Uses the root id of the DTO branch tree when present. Otherwise it takes the branch group
     * with id 1, or failing that the first grouping unit the DAO returns.
     */
    private void setGroupingUnitId(UserDTO user, SystemUserJpa userToUpdate)
            throws QException {
        /**
         * the grouping unit is used to limit access/list of users etc.
         */
        if (user.getBranches() != null && user.getBranches().getId() != null) {
            userToUpdate.setGroupingUnitId(user.getBranches().getId());
        } else {
            // if no branch group has been specified for the user we give him the default one...
            BranchGroupJpa defaultGroup = branchGroupDao.findById(1);
            if (defaultGroup == null) {
                defaultGroup = branchGroupDao.getGroupingUnits().get(0);
            }
            userToUpdate.setGroupingUnitId(defaultGroup.getId());
        }
    }

    /**
     * Any QException while loading the account is logged at debug level and reported as not
     * agnostic.
     */
    @Override
    public Boolean isUserBranchAgnostic(String username) {
        Boolean isAgnostic = false;
        try {
            Account account = getAccount(username);
            isAgnostic = isAccountBranchAgnostic(account);
        } catch (QException e) {
            // We can ignore this, so just log.
            if (log.isDebugEnabled()) {
                log.debug("Could not find user {}.", username);
            }
        }

        return isAgnostic;
    }

    /**
     * The superadmin is always agnostic. Any other account is agnostic when one of its roles holds
     * a module of an application that is not a branch application. Lookup failures are logged and
     * that module is skipped.
     */
    private Boolean isAccountBranchAgnostic(Account account)
            throws QException {
        Boolean isBranchAgnostic = false;
        // super admin is special
        Set<RoleJpa> userRoles = new HashSet<RoleJpa>();
        for (String roleName : account.getRoles()) {
            RoleJpa roleJpa = roleCacheManagerBean.getRole(roleName);
            userRoles.add(roleJpa);
        }

        if (!"superadmin".equals(account.getUserName())) {
            for (RoleJpa roleJpa : userRoles) {
                // Stops scanning further roles once an agnostic module has been found.
                if (isBranchAgnostic) {
                    break;
                }
                for (ApplicationModule module : roleJpa.getAssignedModules()) {
                    String applicationId = module.getApplicationId();
                    if (applicationId != null) {
                        try {
                            // Modules without an application id are not looked up and never make
                            // the account agnostic.
                            Application application = applicationDao.findById(applicationId);
                            if (!application.isBranchApplication()) {
                                // One encounter of a Non branch application entails Branch Agnostism.
                                isBranchAgnostic = true;
                                break;
                            }
                        } catch (QException e) {
                            if (log.isDebugEnabled()) {
                                log.debug("Could not determine if application with id " + applicationId + " is branch application.");
                            }
                        }
                    }
                }
            }
        } else {
            isBranchAgnostic = true;
        }

        return isBranchAgnostic;
    }

    /**
     * Works on role entities rather than an Account, so updateUser can judge the roles about to be
     * saved.
     */
    private Boolean isUserBranchAgnostic(String userName, Collection<RoleJpa> userRoles) throws QException {

        // Superadmin user is always branch agnostic.
        if ("superadmin".equals(userName)) {
            return true;
        }

        for (RoleJpa role : userRoles) {
            // Each role is reloaded from the cache by id, so its assigned modules come from the
            // cached entity rather than from an entity built from the DTO.
            role = roleCacheManagerBean.getRole(role.getId());
            for (ApplicationModule module : role.getAssignedModules()) {
                // The application is read from the module entity itself instead of through the
                // application DAO.
                Application application = ((ApplicationModuleJpa) module).getApplication();
                if (application != null && !application.isBranchApplication()) {
                    return true; // The Role has access to at least one application which is not connected to a branch.
                }

            }
        }
        return false;
    }

    /**
     * A null pin code is accepted. A code that the DAO reports in use for anyone other than this
     * user id fails with E5002; one outside the inclusive DAO range fails with E5000. Example:
     * range 1000 to 9999 rejects 999 and accepts 9999.
     */
    private void validatePinCode(UserDTO user) throws QException {
        // check code, update values
        Integer pinCode = user.getPinCode();
        if (pinCode != null) {
            Integer newLoginCode = pinCode;
            if (userDao.loginCodeInUse(user.getId(), newLoginCode)) {
                String[] parameters = {"logincode"};
                throw new QException(QExceptionCode.E5002, parameters);
            } else {
                if (newLoginCode < userDao.getLoginCodeMin() || newLoginCode > userDao.getLoginCodeMax()) {
                    String[] parameters = {"logincode"};
                    throw new QException(QExceptionCode.E5000, parameters);
                }
            }
        }
    }

    /**
     * If the user had an image and upploaded another one the old image should be deleted.
     */
    private void removeUnusedImage(String currentImage, String newImage) {
        // Only acts when the user had an image and the new URL differs, including when the new URL
        // is null.
        if (currentImage != null && !currentImage.equals(newImage)) {
            // getName keeps only the last path element of the stored URL, so just a file name is
            // appended to the fixed relative directory, which resolves against the process working
            // directory.
            String filename = "../../../../../../media/usermgmt/userimages/" + new File(currentImage.trim()).getName();
            File fileToDelete = new File(filename);

            // These two checks only log; deletion is still attempted and a failure is logged as an
            // error rather than thrown.
            if (!fileToDelete.exists()) {
                log.debug("Old user image file does not exist");
            }
            if (!fileToDelete.canWrite()) {
                log.debug("Has no write right to old user image file");
            }
            if (!fileToDelete.delete()) {
                log.error("Could not delete old user image file " + fileToDelete.getAbsolutePath());
            }
        }
    }

    /**
     * Depth-first walk that adds every selected branch of a group, then recurses into its
     * subgroups. Subgroups are visited only when the group's own branch list is not null.
     */
    private void updateBranchList(UserBranchGroupDTO branchGroup, List<Branch> assignedBranches) throws QException {
        if (branchGroup.getBranches() != null) {
            for (UserBranchDTO branch : branchGroup.getBranches()) {
                // if branch is selected add it to list of assigned branches
                if (branch.getSelected()) {
                    assignedBranches.add((Branch) branchDao.findById(branch.getId()));
                }
            }
            // make recursive call for sub branch groups
            if (branchGroup.getSubGroups() != null) {
                for (UserBranchGroupDTO subGroup : branchGroup.getSubGroups()) {
                    updateBranchList(subGroup, assignedBranches);
                }
            }
        }
    }

    /**
     * Depth-first walk that adds every selected group, starting at the root, then recurses into
     * the subgroups.
     */
    private void updateBranchGroupList(UserBranchGroupDTO branchGroup,
                                       List<BranchGroupJpa> assignedBranchGroups) throws QException {
        if (branchGroup != null) {
            // if branch group is selected add it to list of assigned branch groups
            if (branchGroup.getSelected()) {
                BranchGroupJpa branchGroupJpa = branchGroupDao.findById(branchGroup.getId());
                assignedBranchGroups.add(branchGroupJpa);
            }
            // make recursive call for sub branch groups
            if (branchGroup.getSubGroups() != null) {
                for (UserBranchGroupDTO subGroupDTO : branchGroup.getSubGroups()) {
                    updateBranchGroupList(subGroupDTO, assignedBranchGroups);
                }

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserBranchGroupDTO getEmptyBranchGroup(String groupingUnitName) throws QException {

        // Looks up the grouping unit by name; the hierarchy utility builds an unselected tree for
        // it, limited by the caller's account and branch groups.
        BranchGroupJpa groupingUnit = branchGroupDao.getGroupingUnitByName(groupingUnitName);
        
        // Refreshes expired caches before the LDAP mappings may be used by
        // getAccountBranchGroupIds.
        updateCachedConfig();
        Account administrator = getAccount();
        List<Integer> currentUserBranchGroups = getAccountBranchGroupIds(administrator.getUserName());

        UserBranchGroupDTO userBranchHierarchy = UserManagerBranchHierarchyUtil.getEmptyBranchHierarchy(
                administrator, 
                groupingUnit, 
                currentUserBranchGroups, 
                branchGroupDao);

        return userBranchHierarchy;
    }

    private Boolean userExists(String username) throws QException {
        SystemUserJpa user = userDao.getUser(username);

        return user != null;
    }

    /**
     * Returns the stored language for the DTO's id; a null DTO or id is rejected.
     */
    private Language getLanguage(UserLanguageDTO languageDto) throws QException {
        Integer languageId = languageDto != null ? languageDto.getId() : null;
        if (languageId == null) {
            throw new IllegalArgumentException(
                    "A language must be specified for the user.");

        }

        return languageDao.findById(languageId);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String getUserLocale(String username, Boolean ldap) throws QException {
        // "en" is returned when an LDAP account exists but has no locale.
        String locale = "en"; // fallback language in case something goes wrong
        if (ldap) {
            try {
                // A directory miss, given as either null or UnknownAccountException, falls through
                // to the database.
                Account account = getLdapAuthorizationInfo(username);
                if (account != null) {
                    if (account.getLocale() != null) {
                        locale = account.getLocale();
                    }
                    return locale;
                }
            } catch (UnknownAccountException e) {
            } // fall through
        }

        locale = userDao.getLocale(username);

        // A stored "xx" (in any case) is replaced by the default agent profile's
        // general.system.locale. If that read fails, the error is logged and the value read from
        // the database is returned.
        if (locale.equalsIgnoreCase("xx")) {
            try {
                locale = systemManager.getSystemParameterForDefaultAgentProfile("general.system.locale").getValue();
            } catch (QException qe) {
                log.error("Could not read default locale. Falling back to English");
            }
        }

        return locale;

    }

    @Override
    public List<String> getUserNames() {
        return userDao.getUserNames();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteUser(String username) throws QException {
        Account administrator = getAccount();

        SystemUserJpa user = userDao.getUser(username);
        // The user must exist, since its branch list is read right away.
        Integer[] userBranchIds = getBranchIdsForUser(user);

        // check if logged on administrator user
        if (!"superadmin".equals(administrator.getUserName())) {
            // can only delete user from assigned branches
            for (Integer branchId : userBranchIds) {
                // A caller other than the superadmin must hold every branch of the target, or
                // E1111 is thrown. A target with no branches passes this check.
                if (!administrator.getBranchIds().contains(branchId)) {
                    throw new QException(QExceptionCode.E1111);
                }
            }
        }

        // Administrators may not delete their own account (E1110), even the superadmin.
        if (user.getUsername().equals(administrator.getUserName())) {
            throw new QException(QExceptionCode.E1110);
        }

        // Get the internal user DTO before deletion, for sending out
        // to any listeners who are interested.
        InternalUserMessageDTO userDto = new InternalUserMessageDTO(user);

        // The snapshot is taken before deletion, and the delete message is sent only after the DAO
        // call has returned.
        userDao.delete(user);

        InternalMessagesUtil.sendUserDeleteMessage(messageSender, username, userDto);
    }

    /**
     * Copies the ids of the user's assigned branches into an array, in iteration order.
     */
    private Integer[] getBranchIdsForUser(SystemUserJpa user) {
        Integer[] branchIds = new Integer[user.getAssignedBranches().size()];
        int index = 0;
        for (Branch branch : user.getAssignedBranches()) {
            branchIds[index] = branch.getId();
            index++;
        }
        return branchIds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserLanguageDTO> getLanguages() throws QException {
        
        String systemLocale = null;
        Language defaultLanguage = null;
        
        try {
            // If this fails, the error is logged and defaultLanguage stays null, which affects
            // only the language with id 1 below.
            systemLocale = systemManager.getSystemParameterValueForDefaultAgentProfile("general.system.locale");
            defaultLanguage = languageDao.getByLocaleCode(systemLocale);
        } catch (Exception e) {
            log.error("Could not get default system language from General parameters");
        }

        List<UserLanguageDTO> languageDtos = new ArrayList<UserLanguageDTO>();
        List<LanguageJpa> languages = languageDao.getAll();
        for (Language lang : languages) {
            UserLanguageDTO dto = new UserLanguageDTO();
            dto.setId(lang.getId());
            dto.setLanguageDescription(lang.getDescription());
            // Language 1 is shown with the default language's description in parentheses and takes
            // its locale and RTL flag, or is left out when no default was resolved. Example:
            // "Default" with system locale resolving to "English" gives "Default (English)".
            if (lang.getId() == 1) {
                if (defaultLanguage == null) {
                    continue;
                }
                dto.setLanguageDescription(lang.getDescription() + " (" + defaultLanguage.getDescription() + ")");
                dto.setIsRtl(defaultLanguage.isRtl());
                dto.setLocaleCode(defaultLanguage.getLocaleCode());
            } else {
                dto.setIsRtl(lang.isRtl());
                dto.setLocaleCode(lang.getLocaleCode());
            }

            languageDtos.add(dto);
        }
         
        return languageDtos;
    }

    /**
     * The superadmin id sees every user. Others never see the superadmin, and see only users who
     * share a branch with them and have a strictly larger privilege number. Example: caller at 5
     * sees a user at 10 but not one at 5.
     */
    protected List<UserDTO> transformUserList(List<SystemUserJpa> users, Account currentUser) throws QException {
        List<UserDTO> transformedUsers = new ArrayList<UserDTO>();

        if (currentUser.getId().equals(UserUtil.SUPERADMIN_ID)) {
            for (SystemUserJpa user : users) {
                UserDTO transformedUser = transformUser(user, currentUser);
                transformedUsers.add(transformedUser);
            }

        } else {
            // Computed once for the caller; the target's level is computed per user below, each
            // time through getAccount.
            Integer currentUserLevel = calculateUserPrivilegeLevel(currentUser.getUserName());
            
            for (SystemUserJpa user : users) {
                // Do not show superadmin for ordinary user
                if ("superadmin".equals(user.getUsername())) {
                    continue;
                }
                // Filter out user not in the current branch.
                Boolean hasBranch = false;
                Set<Integer> currentUserBranchIds = currentUser.getBranchIds();
                for (Branch b : user.getAssignedBranches()) {
                    if (currentUserBranchIds.contains(b.getId())) {
                        hasBranch = true;
                        break;
                    }
                }

                if (hasBranch) {
                    Integer targetUserLevel = calculateUserPrivilegeLevel(user.getUsername());
                    if (targetUserLevel > currentUserLevel) {
                        UserDTO transformedUser = transformUser(user, currentUser);
                        transformedUsers.add(transformedUser);
                    }
                }
            }
        }

        return transformedUsers;
    }

    /**
     * Unlike transformUserList, this only hides the superadmin from other callers; branch and
     * level filtering are left to the DAO query.
     */
    protected List<TinyUserDTO> transformTinyUserList(List<SystemUserJpa> users, Account currentUser) throws QException {
        List<TinyUserDTO> transformedUsers = new ArrayList<TinyUserDTO>();
        String currentUserName = currentUser.getUserName();
        for (SystemUserJpa user : users) {
            // Do not show superadmin for ordinary user
            if (!"superadmin".equals(currentUserName)) {
                if ("superadmin".equals(user.getUsername())) {
                    continue;
                }
            }
            TinyUserDTO transformedUser = transformTinyUser(user);
            transformedUsers.add(transformedUser);
        }

        return transformedUsers;
    }

    /**
     * The superadmin is fixed at 1. Others take the smallest level among their account's modules,
     * starting from 20. The account may come from LDAP through getAccount(String).
     */
    private Integer calculateUserPrivilegeLevel(String userName) throws QException {
        Integer userPrivilegeLevel = 20;

        if ("superadmin".equals(userName)) {
            return 1;
        }

        Account account = getAccount(userName);
        for (String module : account.getModules()) {
            Integer level = getModulePrivilegeLevels().get(module);
            userPrivilegeLevel = Math.min(userPrivilegeLevel, level);
        }

        return userPrivilegeLevel;
    }

    /**
     * Smallest level over all modules of all given roles, starting from 20. Example: one role with
     * modules at 6 and 12 and another at 9 gives 6.
     */
    private Integer calculateRolePrivilegeLevel(Set<RoleJpa> roles) throws QException {
        Integer rolePrivilegeLevel = 20;
        for (RoleJpa role : roles) {
            for (ApplicationModule module : role.getAssignedModules()) {
                Integer level = getModulePrivilegeLevels().get(module.getId());
                rolePrivilegeLevel = Math.min(rolePrivilegeLevel, level);
            }
        }
        return rolePrivilegeLevel;
    }

    /**
     * Same rule for a single role; transformRoleList uses it to decide which roles a caller may
     * see.
     */
    private Integer calculateRolePrivilegeLevel(RoleJpa role) throws QException {
        Integer rolePrivilegeLevel = 20;
        for (ApplicationModule module : role.getAssignedModules()) {
            Integer level = getModulePrivilegeLevels().get(module.getId());
            rolePrivilegeLevel = Math.min(rolePrivilegeLevel, level);
        }
        return rolePrivilegeLevel;
    }

    /**
     * Language and status are dereferenced directly, so the list expects both to be set on every
     * user.
     */
    private TinyUserDTO transformTinyUser(SystemUserJpa user) throws QException {
        TinyUserDTO transformedUser = new TinyUserDTO();
        transformedUser.setUsername(user.getUsername());
        transformedUser.setFirstName(user.getFirstName());
        transformedUser.setLastName(user.getLastName());

        transformedUser.setLanguageDescription(user.getLanguage().getDescription());
        transformedUser.setAccountStatus(user.getStatus().name());

        Set<String> userRoles = new HashSet<String>();
        for (RoleJpa role : user.getRoles()) {
            userRoles.add(role.getName());
        }
        transformedUser.setRoles(userRoles);

        Set<String> userBranches = new HashSet<String>();
        for (Branch branch : user.getAssignedBranches()) {
            userBranches.add(branch.getName());
        }
        transformedUser.setBranches(userBranches);

        return transformedUser;
    }

    /**
     * Returns one of three shapes: a blank template when user is null, a branchless view when the
     * superadmin views itself, and otherwise a full view with roles, user data and branch tree.
     */
    protected UserDTO transformUser(SystemUserJpa user, Account administrator) throws QException {
        // Expired caches are cleared before branch groups are read through LDAP mappings.
        updateCachedConfig();
        List<Integer> currentUserBranchGroups = getAccountBranchGroupIds(administrator.getUserName());

        UserDTO transformedUser = new UserDTO();

        // The template has one empty value for every defined user data field and an unselected
        // branch tree limited to the caller's branch groups.
        if (user == null) {
            // new user
            // create list of userdata
            List<UserDataDTO> userDataDtos = new ArrayList<UserDataDTO>();
            List<UserData> dataFields = userDao.getUserDataFields();
            for (UserData field : dataFields) {
                UserDataDTO userDataDto = new UserDataDTO();
                userDataDto.setKey(field.getParameterKey());
                userDataDto.setValue("");
                userDataDtos.add(userDataDto);
            }
            transformedUser.setUserData(userDataDtos);

            // create branches tree
            UserBranchGroupDTO userBranchHierarchy = UserManagerBranchHierarchyUtil.createEmptyUserBranchHierarchy(
                    administrator,                     
                    currentUserBranchGroups,
                    branchGroupDao);
            transformedUser.setBranches(userBranchHierarchy);

        } else if (user.getUsername().equals("superadmin") && administrator.getUserName().equals("superadmin")) {

            // The superadmin viewing its own account gets no branch tree.
            transformedUser = transformSuperadminUser(user, administrator);

        } else {
            // already saved user

            // general
            transformedUser.setId(user.getId());
            transformedUser.setUsername(user.getUsername());
            // The password is never returned, not even as a hash.
            transformedUser.setPassword(null);
            transformedUser.setFirstName(user.getFirstName());
            transformedUser.setLastName(user.getLastName());
            transformedUser.setImageUrl(user.getImageUrl());

            // Roles are filtered to those the viewing administrator may see.
            List<RoleDTO> transformedRoles = transformRoleList(new ArrayList<RoleJpa>(user.getRoles()), administrator);
            transformedUser.setRoles(transformedRoles);

            transformedUser.setLanguage(languageToDto(user.getLanguage()));
            transformedUser.setStatus(user.getStatus());
            transformedUser.setPinCode(user.getPinCode());

            // create list of userdata for current user
            List<UserDataDTO> userDataDtos = new ArrayList<UserDataDTO>();
            List<UserData> dataFields = userDao.getUserDataFields();
            List<UserDataValueJpa> userDataValues = user.getUserData();
            // One entry per defined field in DAO order, taking the stored value for the same key
            // or "" when none exists.
            for (UserData field : dataFields) {
                UserDataDTO userDataDto = new UserDataDTO();
                userDataDto.setKey(field.getParameterKey());
                userDataDto.setValue("");
                for (UserDataValueJpa userDataValue : userDataValues) {
                    if (userDataValue.getUserData().getParameterKey().equals(
                            field.getParameterKey())) {
                        userDataDto.setValue(userDataValue.getValue());
                        break;
                    }
                }
                userDataDtos.add(userDataDto);
            }

            transformedUser.setUserData(userDataDtos);

            // create branches tree for current user
            UserBranchGroupDTO userBranchHierarchy = UserManagerBranchHierarchyUtil.createExistingUserBranchHierarchy(
                    user,
                    administrator,                     
                    currentUserBranchGroups,
                    branchGroupDao);
            transformedUser.setBranches(userBranchHierarchy);

        }

        return transformedUser;
    }

    /**
     * Same fields as the general case in transformUser, but no branch hierarchy is attached.
     */
    private UserDTO transformSuperadminUser(SystemUserJpa user, Account administrator) throws QException {

        UserDTO transformedUser = new UserDTO();

        // general
        transformedUser.setId(user.getId());
        transformedUser.setUsername(user.getUsername());
        transformedUser.setPassword(null);
        transformedUser.setFirstName(user.getFirstName());
        transformedUser.setLastName(user.getLastName());
        transformedUser.setImageUrl(user.getImageUrl());

        List<RoleDTO> transformedRoles = transformRoleList(new ArrayList<RoleJpa>(user.getRoles()), administrator);
        transformedUser.setRoles(transformedRoles);

        transformedUser.setLanguage(languageToDto(user.getLanguage()));
        transformedUser.setStatus(user.getStatus());
        transformedUser.setPinCode(user.getPinCode());

        // create list of userdata for current user
        List<UserDataDTO> userDataDtos = new ArrayList<UserDataDTO>();
        List<UserData> dataFields = userDao.getUserDataFields();
        List<UserDataValueJpa> userDataValues = user.getUserData();
        for (UserData field : dataFields) {
            UserDataDTO userDataDto = new UserDataDTO();
            userDataDto.setKey(field.getParameterKey());
            userDataDto.setValue("");
            for (UserDataValueJpa userDataValue : userDataValues) {
                if (userDataValue.getUserData().getParameterKey().equals(
                        field.getParameterKey())) {
                    userDataDto.setValue(userDataValue.getValue());
                    break;
                }
            }
            userDataDtos.add(userDataDto);
        }

        transformedUser.setUserData(userDataDtos);

        return transformedUser;
    }

    /**
     * Returns null for a null language, so a user without language gets a null DTO rather than an
     * exception.
     */
    protected UserLanguageDTO languageToDto(Language language) {
        UserLanguageDTO dto = null;
        if (language != null) {
            dto = new UserLanguageDTO();
            dto.setId(language.getId());
            dto.setLanguageDescription(language.getDescription());
            dto.setLocaleCode(language.getLocaleCode());
            dto.setIsRtl(language.isRtl());
        }
        return dto;
    }

    /**
     * The superadmin sees all roles; anyone else sees a role only if its level number is strictly
     * larger than their own. Example: a caller at 5 does not see a role whose modules are at 3 and
     * 8 (level 3).
     */
    protected List<RoleDTO> transformRoleList(List<RoleJpa> roles, Account administrator) throws QException {
        List<RoleDTO> transformedRoles = new ArrayList<RoleDTO>();
        if (roles != null) {
            for (RoleJpa role : roles) {
                // The caller's level is recomputed for every role in the list.
                if (administrator.getUserName().equals("superadmin")
                        || calculateUserPrivilegeLevel(administrator.getUserName()) 
                            < calculateRolePrivilegeLevel(role)) {
                    RoleDTO transformedRole = new RoleDTO();
                    transformedRole.setId(role.getId());
                    transformedRole.setName(role.getName());
                    transformedRole.setDescription(role.getDescription());
                    transformedRoles.add(transformedRole);
                }
            }
        }
        return transformedRoles;
    }

    private void validatePasswordPattern(String newpass) throws QException {
        // String.matches requires the whole password to match the DAO pattern.
        if (!newpass.matches(userDao.getPasswordValidationPattern())) {
            String[] parameters = {"password"};
            throw new QException(QExceptionCode.E5000, parameters);
        }
    }

    @Override
    public String getUserNameValidationPattern() throws QException {
        return userDao.getUsernameValidationPattern();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer generatePinCode(Integer userId) throws QException {

        // Both limits are parsed as integers from system parameters of the default agent profile;
        // a non-numeric value throws NumberFormatException.
        Integer min = Integer.parseInt(systemManager.getSystemParameterValueForDefaultAgentProfile("aaa.user.loginCodeMin"));
        Integer max = Integer.parseInt(systemManager.getSystemParameterValueForDefaultAgentProfile("aaa.user.loginCodeMax"));
        Integer randomCode;
        do {
            // nextDouble is in [0,1), so the result is between min and max inclusive. Example: min
            // 1000 and max 9999 give 9000 possible codes from 1000 to 9999. Drawing repeats while
            // the DAO reports the code in use.
            randomCode = min + (int) (secureRandom.nextDouble() * ((max - min) + 1));
        } while (userDao.loginCodeInUse(userId, randomCode));

        return randomCode;
    }

    @Override
    public Integer getUserGroupingUnit(String username) throws QException {

        // Returns null both for an unknown username and for a user without a grouping unit.
        SystemUserJpa user = userDao.getUser(username);

        if (user != null && user.getGroupingUnitId() != null) {
            return user.getGroupingUnitId();
        } else {
            return null;
        }
    }

    @EJB
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    @EJB
    public void setApplicationModuleDao(ApplicationModuleDao applicationModuleDao) {
        this.applicationModuleDao = applicationModuleDao;
    }

    @EJB
    public void setRoleCacheManagerBean(RoleCacheManagerBean roleCacheManagerBean) {
        this.roleCacheManagerBean = roleCacheManagerBean;
    }

    @EJB
    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    @EJB
    public void setBranchGroupDao(BranchGroupDao branchGroupDao) {
        this.branchGroupDao = branchGroupDao;
    }

    @EJB
    public void setLanguageDao(LanguageDao languageDao) {
        this.languageDao = languageDao;
    }

    @EJB
    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    @EJB
    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @EJB
    public void setSystemManager(CentralSystemManager systemManager) {
        this.systemManager = systemManager;
    }

    @EJB
    public void setLdapGroupManager(LdapGroupManager ldapGroupManager) {
        this.ldapGroupManager = ldapGroupManager;
    }

    /**
     * Built once per instance: SHA-256, 20000 iterations and a newly generated public salt for
     * each hash.
     */
    private PasswordService getPasswordService() {
        if (this.passwordService == null) {
            DefaultHashService hashService = new DefaultHashService();
            hashService.setHashIterations(20000);
            hashService.setHashAlgorithmName("SHA-256");
            hashService.setGeneratePublicSalt(true);
            DefaultPasswordService passwordService = new DefaultPasswordService();
            passwordService.setHashService(hashService);
            this.passwordService = passwordService;
        }
        return this.passwordService;
    }

    /**
     * Sends an update message for every user on language id 1, the entry that getLanguages maps to
     * the system default, using the same snapshot as both before and after.
     */
    @Override
    public void updateDefaultLanguageUsers() throws QException {
        List<SystemUserJpa> foundUsers = userDao.getUsers();
        for (SystemUserJpa user : foundUsers) {
            if (user.getLanguage().getId().equals(1)) {
                log.debug("Sending update event for " + user.getUsername());
                InternalUserMessageDTO userDTO = new InternalUserMessageDTO(user);
                InternalMessagesUtil.sendUserUpdateMessage(messageSender, userDTO, userDTO);
            }
        }
    }


    /**
     * Clears expired caches, loads the directory user, and closes the context in finally even when
     * the lookup throws. It returns null when the user is not in the directory; otherwise group
     * mappings supply branches, roles and modules.
     */
    private Account getLdapAuthorizationInfo(String username) throws QException {
        updateCachedConfig();

        LdapContext context = getLdapContext();
        Map<String, String> ldapConfiguration = getLdapConfiguration();

        LdapUser ldapUser;
        try {
            ldapUser = LdapUtil.getUser(username, context, ldapConfiguration);
        } finally {
            LdapUtil.closeContext(context);
        }

        if (ldapUser == null) {
            return null;
        }

        Map<String, LdapGroupMappingJpa> ldapGroupMappings = getLdapGroupMappings();

        Set<Integer> branchIds = new HashSet<Integer>();
        Set<String> roles = new HashSet<String>();
        Set<String> modules = new HashSet<String>();
        Set<String> permissions = Collections.emptySet();

        performLdapGroupMapping(ldapUser, ldapGroupMappings, branchIds, roles, modules);
        Account account = UserManagerUtil.transformToAccount(ldapUser, branchIds, roles, modules, permissions);

        return account;
    }

    /**
     * Groups without a mapping are ignored. ROLE adds the role name and all its module ids; BRANCH
     * adds one branch id; BRANCH_GROUP adds every branch id of that group. Example: groups mapped
     * to ROLE 4 and BRANCH 7 give role 4's name and modules plus branch 7.
     */
    private void performLdapGroupMapping(LdapUser ldapUser, Map<String, LdapGroupMappingJpa> ldapGroupMappings,
                                         Set<Integer> branchIds, Set<String> roles, Set<String> modules)
            throws QException {
        for (LdapGroup ldapGroup : ldapUser.getLdapGroups()) {
            LdapGroupMappingJpa userGroup = ldapGroupMappings.get(ldapGroup.getName());
            if (userGroup != null) {
                switch (userGroup.getType()) {
                    case ROLE:
                        RoleJpa role = roleCacheManagerBean.getCachedRole(userGroup.getMappedId());
                        roles.add(role.getName());
                        for (ApplicationModule module : role.getAssignedModules()) {
                            modules.add(module.getId());
                        }
                        break;
                    case BRANCH:
                        branchIds.add(userGroup.getMappedId());
                        break;
                    case BRANCH_GROUP:
                        branchIds.addAll(branchGroupDao.getBranchIds(userGroup.getMappedId(), true));
                        break;
                    default:
                        // Unknown type, don't handle
                }
            }
        }
    }

    /**
     * Opens a new context from the cached configuration on every call; callers close it.
     * NamingException is wrapped in E3601 with its message.
     */
    public LdapContext getLdapContext() throws QException {
        try {
            return LdapUtil.openDefaultContext(getLdapConfiguration());
        } catch (NamingException e) {
            throw new QException(QExceptionCode.E3601, e.getMessage());
        }
    }

    /**
     * The configuration is read once and reused until updateCachedConfig resets it; an empty map
     * from a failed read is cached the same way.
     */
    public Map<String, String> getLdapConfiguration() {
        if (ldapConfiguration == null) {
            ldapConfiguration = getConfiguration(systemManager);
        }
        return ldapConfiguration;
    }

    /**
     * Loaded from the LDAP group manager on first use after a reset.
     */
    private Map<String, LdapGroupMappingJpa> getLdapGroupMappings() throws QException {
        if (ldapGroupMappings == null) {
            ldapGroupMappings = ldapGroupManager.getLdapGroupMap();
        }
        return ldapGroupMappings;
    }

    /**
     * Built from all application modules on first use after a reset, mapping module id to
     * privilege level.
     */
    private Map<String, Integer> getModulePrivilegeLevels() throws QException {
        if (modulePrivilegeLevels == null) {
            modulePrivilegeLevels = new HashMap<String, Integer>();
            List<ApplicationModuleJpa> applicationModuleJpas = applicationModuleDao.getAll();
            for (ApplicationModuleJpa applicationModuleJpa : applicationModuleJpas) {
                modulePrivilegeLevels.put(applicationModuleJpa.getId(), applicationModuleJpa.getPrivilegeLevel());
            }
        }
        return modulePrivilegeLevels;
    }

    private void updateCachedConfig() {
        long now = System.currentTimeMillis();
        // Example: lastUpdate at t and a call at t + 200000 ms exceeds 180000, so all three caches
        // are cleared and the clock restarts; their getters reload them on next use.
        if ((now - lastUpdate) > updateInterval) {
            ldapGroupMappings = null;
            ldapConfiguration = null;
            modulePrivilegeLevels = null;
            lastUpdate = now;
        }
    }

    protected boolean isLdapEnabled() {
        Boolean enabled = false;
        try {
            updateCachedConfig();
            // A missing key gives parseBoolean(null), which is false, and any exception while
            // reading is logged and also yields false.
            enabled = Boolean.parseBoolean(getLdapConfiguration().get("aaa.ldap.enabled"));
        } catch (Exception e) {
            log.error("Configuration error. Could not parse required application parameter [{}]", "aaa.ldap.enabled");
        }
        return enabled;
    }

    private List<Integer> getAccountBranchGroupIds(String username) throws QException {
        List<Integer> branchGroupIds = new ArrayList<Integer>();
        
        // The source follows the session's LDAP flag, not where the named user is stored.
        if (SecurityUtil.isLdapUser()) {
            branchGroupIds = getLdapBranchGroupInformation(username);
        } else {
            for (BranchGroupJpa branchGroup : userDao.getUser(username).getAssignedBranchGroups()) {
                branchGroupIds.add(branchGroup.getId());
            }
        }

        return branchGroupIds;
    }
    
    /**
     * Keeps only BRANCH_GROUP mappings of the user's directory groups and returns null when the
     * directory has no such user.
     */
    private List<Integer> getLdapBranchGroupInformation(String username) throws QException {
    
        List<Integer> branchGroupIds = new ArrayList<Integer>();
    
        LdapContext context = getLdapContext();
        Map<String, String> ldapConfiguration = getLdapConfiguration();

        LdapUser ldapUser;
        try {
            ldapUser = LdapUtil.getUser(username, context, ldapConfiguration);
        } finally {
            LdapUtil.closeContext(context);
        }

        if (ldapUser == null) {
            return null;
        }

        for (LdapGroup ldapGroup : ldapUser.getLdapGroups()) {
            LdapGroupMappingJpa userGroup = ldapGroupMappings.get(ldapGroup.getName());
            if (userGroup != null) {
                switch (userGroup.getType()) {
                    case BRANCH_GROUP:
                        branchGroupIds.add(userGroup.getMappedId());
                        break;
                    default:
                        // Not interested, skipping
                }
            }
        }
        return branchGroupIds;
    }
    

    private Map<String, String> getConfiguration(SystemManager systemManager) {
        if (systemManager != null) {
            try {
                List<SystemParameter> parameters = systemManager.getApplicationParametersByGroup("aaa.ldap");
                Map<String, String> config = new HashMap<String, String>(parameters.size());
                for (SystemParameter parameter : parameters) {
                    // Only parameters of profile 0 are kept, keyed by parameter id.
                    if (((SystemParameterJpa) parameter).getPrimaryKey().getProfileId() == 0) {
                        config.put(parameter.getId(), parameter.getValue());
                    }
                }
                return config;
            } catch (QException e) {
                log.error("Could not read LDAP configuration [{}]", e.getMessage());
            }
        }

        // Reached when no system manager is set or reading failed; the empty map means every LDAP
        // setting is absent.
        return Collections.emptyMap();
    }

    /**
     * These remaining operations pass straight to the user DAO without permission checks or cache
     * use.
     */
    @Override
    public void removeBranchFromUser(Integer userId, Integer branchId) {
        userDao.removeBranchFromUser(userId,branchId);
    }

    @Override
    public List<Integer> getAssignedUsers(Integer branchId) throws QException {
        return userDao.getAssignedUsers(branchId);
    }

    @Override
    public List<Integer> getAssignedBranches(String username) {
        return userDao.getAssignedBranches(username);
    }

    @Override
    public boolean isAssignedToUser(Integer branchId) throws QException {
        return userDao.isAssignedToUser(branchId);
    }
}
