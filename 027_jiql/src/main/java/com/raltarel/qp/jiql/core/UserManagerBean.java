/*
 * Resolves users and accounts from two sources, database rows and LDAP directory entries, and
 * maintains database users and their branch and permission child rows. Lookups for the logged-in
 * user take the name and the LDAP flag from SecurityUtil; lookups for other names try the database
 * first and then LDAP. LDAP users get integer ids from a user-id map so that they can share
 * id-based calls with database users. Ids split into three ranges: 0 is the shared anonymous user,
 * ids below 1000000 are database rows, and larger ids are looked up in the id map. The four DAO
 * and manager fields are set through setters and must be set before any lookup runs.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.aaa.LdapManager;
import com.raltarel.qp.jiql.core.domain.QAgentUserDao;
import com.raltarel.qp.jiql.core.domain.QPUserBranchIdJpa;
import com.raltarel.qp.jiql.core.domain.QPUserJpa;
import com.raltarel.qp.jiql.core.domain.QPUserPermissionJpa;
import com.raltarel.qp.jiql.core.domain.UserIdMapDao;
import com.raltarel.qp.jiql.core.domain.UserIdMapJpa;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;

public class UserManagerBean implements UserManager {
    protected static final Logger log = LoggerFactory.getLogger(UserManager.class);
    QAgentUserDao userDao;
    UserIdMapDao userIdMapDao;
    BranchManager branchManager;
    LdapManager ldapManager;
    /**
     * Shared instance with id 0, returned by getUser(Integer) for id 0 and by getUser(String) for
     * the name "anonymous", without touching any store.
     */
    private static final User anonymousUser = new User(0, "anonymous", "N/A", "N/A");

    @Override
    public Account getAccount() throws QException {
        return getAccount(SecurityUtil.getCurrentUserName(), SecurityUtil.isLdapUser());
    }

    @Override
    public Account getAccount(String username) throws QException {
        Account account;
        if (SecurityUtil.getCurrentUserName().equals(username)) {
            account = getAccount();
        } else {
            account = getAccount(username, false);
            if (account == null && ldapManager.isLdapEnabled()) {
                account = getAccount(username, true);
            }
        }
        return account;
    }

    /**
     * The ldap flag picks exactly one source; there is no fallback here. For LDAP accounts, the id
     * is replaced with the mapped id, so it matches the id getUser gives for the same name.
     */
    public Account getAccount(String username, boolean ldap) throws QException {
        Account account = null;
        if (ldap) {
            account = ldapManager.getAccount(username);
            if (account != null) {
                //if the account is for a ldap user the method below will get an synthetic id for this user
                account.setId(getUserIdForUserName(username));
            }
        } else {
            account = getDbAuthorizationInfo(username);
        }
        return account;
    }

    @Override
    public User getUser() throws QException {
        User u = new User(SecurityUtil.getCurrentUserName(), SecurityUtil.getFirstName(), SecurityUtil.getLastName(), SecurityUtil.getLocale());

        u.setDirection(SecurityUtil.getDirection());
        u.setId(getUserIdForUserName(SecurityUtil.getCurrentUserName(), SecurityUtil.isLdapUser()));
        return u;
    }

    @Override
    public User getUser(Integer userId) throws QException {
        User user = null;

        if (userId.equals(0)) {
            user = anonymousUser;
        } else if (userId < 1000000) {
            // ids below 1000000 belong to database users, higher ids are synthetic ids of LDAP users
            QPUserJpa jpa = (QPUserJpa) userDao.findById(userId);
            if (jpa != null) {
                user = createDtoUser(jpa);
            }
        } else {
            UserIdMapJpa usermap = (UserIdMapJpa) userIdMapDao.findById(userId);

            if (usermap != null) {
                user = getUser(usermap.getUserName(), true);
            }
        }

        return user;
    }

    /**
     * The localization code is read as locale[:direction]. For example, "ar:rtl" gives locale "ar"
     * and direction "rtl", while "en" sets only the locale. A null code leaves both unset.
     */
    private User createDtoUser(QPUserJpa jpa) {
        User user = new User();

        user.setId(jpa.getId());
        user.setUserName(jpa.getUsername());
        user.setFirstName(jpa.getFirstName());
        user.setLastName(jpa.getLastName());

        String localeCode = jpa.getLocalizationCode();

        if (localeCode != null) {
            String[] parts = localeCode.split(":");
            user.setLocale(parts[0]);

            if (parts.length > 1) {
                user.setDirection(parts[1]);
            }
        }

        return user;
    }

    /**
     * Results are kept in the userCache cache keyed by userName, so later calls with the same name
     * can be answered without the lookups below. The LDAP attempt runs whenever the database has
     * no row. With the shown LdapManagerBean, this yields null while LDAP is disabled.
     */
    @Cacheable("userCache")
    @Override
    public User getUser(String userName) throws QException {
        if ("anonymous".equals(userName)) {
            return anonymousUser;
        }

        User u = null;

        if (SecurityUtil.getCurrentUserName().equals(userName)) {
            u = getUser();
        } else {
            u = getUser(userName, false);

            if (u == null) {
                u = getUser(userName, true);
            }
        }
        return u;
    }

    /**
     * Unlike createDtoUser, the database branch here passes the raw localization code as the
     * locale, without splitting off a direction.
     */
    protected User getUser(String userName, boolean ldap) throws QException {
        User u = null;
        if (ldap) {
            u = ldapManager.getUser(userName);

            if (u != null) {
                // this method will get and synthetic userID for this user
                Integer userId = getUserIdForUserName(userName, true);
                u.setId(userId);
            }
        } else {
            QPUserJpa jpa = userDao.findByUserName(userName);

            if (jpa != null) {
                u = new User(jpa.getUsername(), jpa.getFirstName(), jpa.getLastName(), jpa.getLocalizationCode());
                u.setId(jpa.getId());
            }
        }
        return u;
    }

    @Override
    public boolean updateUser(QPUserJpa user) throws QException {
        String username = user.getUsername();
        QPUserJpa currentUser = userDao.findByUserName(username);
        setPermissionIds(user, currentUser);
        setBranchIds(user, currentUser);
        if ((user != null && currentUser == null)
            || ((currentUser != null && !currentUser.same(user)))) {
            userDao.update(user);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Child rows are matched by branch id string. Incoming branches that have no match keep their
     * own id.
     */
    private void setBranchIds(QPUserJpa user, QPUserJpa currentUser) {
        // set branch ids from current user JPA
        if (currentUser != null) {
            for (QPUserBranchIdJpa branchIdItem : user.getBranchIds()) {
                Integer currentBranchJpaId = getUserBranchIdJpaId(currentUser, branchIdItem.getBranchId());
                // set the same id in order to prevent creating of new branchId JPA
                if (currentBranchJpaId != null) {
                    branchIdItem.setId(currentBranchJpaId);
                }
            }
        }

    }

    /**
     * @param currentUser
     * @param branchIdValue
     * @return the id of the QPUserBranchIdJpa record with branchIdValue as branch id
     */
    private Integer getUserBranchIdJpaId(QPUserJpa currentUser, String branchIdValue) {
        for (QPUserBranchIdJpa branchIdItem : currentUser.getBranchIds()) {
            if (branchIdValue.equals(branchIdItem.getBranchId())) {
                return branchIdItem.getId();
            }
        }
        return null;
    }

    private void setPermissionIds(QPUserJpa user, QPUserJpa currentUser) {
        // set permission ids from current user JPA
        if (currentUser != null) {
            for (QPUserPermissionJpa permissionIdItem : user.getPermissions()) {
                Integer currentPermissionJpaId = getUserPermissionJpaId(currentUser, permissionIdItem.getPermission());
                if (currentPermissionJpaId != null) {
                    permissionIdItem.setId(currentPermissionJpaId);
                }
            }
        }
    }

    /**
     * @param currentUser
     * @param permissionValue
     * @return id of QPUserPermissionJpa which has as value permissionValue
     */
    private Integer getUserPermissionJpaId(QPUserJpa currentUser, String permissionValue) {
        for (QPUserPermissionJpa permissionItem : currentUser.getPermissions()) {
            if (permissionValue.equals(permissionItem.getPermission())) {
                return permissionItem.getId();
            }
        }
        return null;
    }

    @Override
    public void deleteUser(Integer userId) throws QException {
        userDao.deleteById(userId);
    }

    @Override
    public void deleteUser(String username) throws QException {

        if (log.isDebugEnabled()) {
            log.debug("Deleting database user [{}]", username);
        }

        QPUserJpa user = userDao.findByUserName(username);

        if (user != null) {
            userDao.delete(user);
        }
    }

    @Override
    public List<Integer> getBranchIdsForUser(String userName) throws QException {
        if (SecurityUtil.isLdapUser()) {
            return getBranchIdsForUserFromLdap();
        }

        return userDao.getBranchIds(userName);
    }

    private List<Integer> getBranchIdsForUserFromLdap() throws QException {
        return branchManager.findAllBranchIds();
    }

    @Override
    public List<QPUserJpa> getUsers(Integer branchId) throws QException {
        if (branchId == null) {
            return Collections.emptyList();
        }
        return userDao.getUsersForBranch(branchId);

    }

    @Override
    public Integer getUserIdForUserName(String userName) throws QException {
        Integer userId = 0;
        String currentUser = SecurityUtil.getCurrentUserName();
        if (currentUser.equals(userName)) {
            userId = getUserIdForUserName(userName, SecurityUtil.isLdapUser());
        } else {
            User u = getUser(userName);
            if (u != null) {
                userId = u.getId();
            }

        }
        return userId;

    }

    /**
     * With ldap true, the id comes from the user-id map. Otherwise it is the user row's primary
     * key, or 0 when no row exists.
     */
    protected Integer getUserIdForUserName(String userName, boolean ldap) throws QException {
        Integer userId = 0;
        if (ldap) {
            userId = userIdMapDao.getUserIdForUserName(userName);
        } else {
            QPUserJpa u = userDao.findByUserName(userName);
            if (u != null) {
                userId = u.getId();
            }
        }
        return userId;
    }

    /**
     * Builds the account from one query that fetches branches and permissions together. Returns
     * null when the user does not exist.
     */
    protected Account getDbAuthorizationInfo(String username) throws QException {
        Account account = null;
        QPUserJpa userJpa = userDao.findUserAndFetchBranchAndPermissions(username);

        if (userJpa != null) {
            account = new Account();
            account.setId(userJpa.getId());
            account.setUserName(username);
            account.setFirstName(userJpa.getFirstName());
            account.setLastName(userJpa.getLastName());
            account.setLocale(userJpa.getLocalizationCode());

            Set<Integer> branchIds = new HashSet<>();

            for (com.raltarel.qp.jiql.core.domain.QPUserBranchIdJpa bid : userJpa.getBranchIds()) {
                // A "*" branch entry expands to every branch id and stops the loop. Any other
                // entry must parse as an integer, or NumberFormatException is thrown.
                if (bid.getBranchId() != null && bid.getBranchId().equals("*")) {
                    branchIds.addAll(branchManager.findAllBranchIds());
                    break;
                }

                branchIds.add(Integer.parseInt(bid.getBranchId()));
            }
            account.setBranchIds(branchIds);

            Set<String> modules = new HashSet<>();

            // The module is the text before the first colon. For example, "reports:view" adds
            // module "reports", while the full value goes into the permissions set below.
            for (com.raltarel.qp.jiql.core.domain.QPUserPermissionJpa permission : userJpa.getPermissions()) {
                String permissionValue = permission.getPermission();
                modules.add(permissionValue.substring(0, permissionValue.indexOf(':')));
            }

            account.setModules(modules);

            Set<String> permissions = getPermissions(userJpa.getPermissions());
            account.setPermissions(permissions);
            return account;
        }

        return account;
    }

    @Override
    public Account getUserForLoginCode(String loginCode) {
        QPUserJpa userJpa = userDao.getUserForLoginId(loginCode);
        Account account = null;
        try {
            account = (userJpa != null) ? getAccount(userJpa.getUsername(), false) : null;
        } catch (Exception e) {
            log.error("Could not retrieve user [" + userJpa.getUsername() + "] from database ", e);
        }
        return account;
    }

    @Override
    public List<Integer> getAllUserIds() throws QException {
        return userDao.getAllUserIds();
    }

    private Set<String> getPermissions(List<QPUserPermissionJpa> permissions) {
        Set<String> result = new HashSet<>();
        for (QPUserPermissionJpa permissionItem : permissions) {
            result.add(permissionItem.getPermission());
        }

        return result;
    }

    public void setUserDao(QAgentUserDao userDao) {
        this.userDao = userDao;
    }

    public void setUserIdMapDao(UserIdMapDao userIdMapDao) {
        this.userIdMapDao = userIdMapDao;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void setLdapManager(LdapManager ldapManager) {
        this.ldapManager = ldapManager;
    }
}
