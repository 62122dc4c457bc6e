package com.raltarel.qp.usermgmt.api;

import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.LdapUser;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Util class that holds logic for transforming between various SystemUser
 * object.
 *
 */
public class UserManagerUtil {

    /**
     * Map an Account into a SystemUserJpa.
     *
     * @param account
     *
     * @return SystemUserJpa
     */
    public static SystemUserJpa mapToSystemUser(Account account) {
        // Copies only the id, user name, first name and last name. Every other field keeps its
        // default.
        SystemUserJpa user = new SystemUserJpa();
        user.setId(account.getId());
        user.setUsername(account.getUserName());
        user.setFirstName(account.getFirstName());
        user.setLastName(account.getLastName());
        return user;
    }

    /**
     * Transform SystemUserJpa to Account. Branch ids and permissions are used
     * when authorization by branch or permission.
     *
     * @param user to transform
     * @param branchIds list of branch ids
     * @param modules the SystemUser has permission to access
     * @param permissions permissions for SystemUser
     *
     * @return Account with user info.
     */
    public static final Account transformToAccount(SystemUserJpa user, Set<Integer> branchIds, Set<String> modules, Set<String> permissions) {
        // Unlike the LdapUser overload, this one sets no roles on the account.
        Account account = new Account();
        account.setId(user.getId());
        account.setUserName(user.getUsername());
        account.setFirstName(user.getFirstName());
        account.setLastName(user.getLastName());
        // The user's language must be set, because both locale and direction come from it.
        // Direction is "RTL" for right-to-left languages and "LTR" otherwise.
        account.setLocale(user.getLanguage().getLocaleCode());
        account.setDirection(user.getLanguage().isRtl() ? "RTL" : "LTR");
        account.setBranchIds(branchIds);
        account.setModules(modules);
        account.setPermissions(permissions);
        return account;
    }

    /**
     * Transform LdapUser to Account. Branch ids and permissions are used when
     * authorization by branch or permission.
     *
     * @param user to transform
     * @param branchIds list of branch ids
     * @param roles the SystemUser has
     * @param modules the SystemUser has permission to access
     * @param permissions permissions for SystemUser
     *
     * @return Account with user info.
     */
    public static final Account transformToAccount(LdapUser user, Set<Integer> branchIds, Set<String> roles, Set<String> modules, Set<String> permissions) {
        Account account = new Account();
        account.setId(user.getId());
        account.setUserName(user.getUserName());
        account.setFirstName(user.getFirstName());
        account.setLastName(user.getLastName());
        // Locale and direction are taken from the LDAP user unchanged, with no LTR/RTL derivation
        // here.
        account.setLocale(user.getLocale());
        account.setDirection(user.getDirection());
        account.setBranchIds(branchIds);
        account.setRoles(roles);
        account.setModules(modules);
        account.setPermissions(permissions);
        return account;
    }

    /**
     * Creates a map from a list of RoleJpa.
     *
     * @param roles
     *
     * @return Map<Integer, RoleJpa>
     */
    public static final Map<Integer, RoleJpa> getRoleMap(List<RoleJpa> roles) {
        // Keyed by role id. If two roles share an id, the later one in the list wins. A null list
        // throws.
        Map<Integer, RoleJpa> map = new HashMap<>();
        for (RoleJpa r : roles) {
            map.put(r.getId(), r);
        }
        return map;
    }

}
