/*
 * Stateless facade over roles that splits traffic two ways. Save, update and delete go through the
 * RoleCache singleton, so the cached map is kept in step with the database. getRole and getRoles
 * read straight from RoleDao, while the getCached methods read the shared map, which
 * getRoleCacheMap builds on first use or after the cache has been cleared.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class RoleCacheManagerBean {

    @EJB
    private RoleDao roleDao;

    @EJB
    private RoleCache roleCache;

    public RoleJpa saveRole(RoleJpa newRole) throws QException {
        return roleCache.saveRole(newRole);
    }

    public void deleteRole(Integer roleId) throws QException {
        roleCache.deleteRole(roleId);
    }

    public RoleJpa updateRole(RoleJpa role) throws QException {
        return roleCache.updateRole(role);
    }

    public List<RoleJpa> getRoles() throws QException {
        return roleDao.getRoles();
    }

    public RoleJpa getRole(Integer roleId) throws QException {
        return roleDao.getRole(roleId);
    }

    public RoleJpa getRole(String roleName) throws QException {
        return roleDao.getRole(roleName);
    }

    /**
     * Looks the role up by id in the cached map and returns null when the id is absent.
     */
    public RoleJpa getCachedRole(Integer roleId) throws QException {
        Map<Integer, RoleJpa> roleCache = getRoleCacheMap();
        return roleCache.get(roleId);
    }

    /**
     * Linear scan of the cached roles, returning the first whose name equals the argument in the
     * map's iteration order, or null when none matches.
     */
    public RoleJpa getCachedRole(String roleName) throws QException {
        Map<Integer, RoleJpa> roleCacheMap = getRoleCacheMap();
        for (RoleJpa role : roleCacheMap.values()) {
            if (role.getName().equals(roleName)) {
                return role;
            }
        }
        return null;
    }

    /**
     * Copies the values into a new list, so changes to the list leave the shared map unchanged.
     */
    public List<RoleJpa> getCachedRoles() throws QException {
        Map<Integer, RoleJpa> roleMap = getRoleCacheMap();
        return new ArrayList<RoleJpa>(roleMap.values());
    }

    /**
     * A null map means the cache was never built or was cleared; populateRoleCache then rebuilds
     * it under the singleton's write lock and returns the new map.
     */
    private Map<Integer, RoleJpa> getRoleCacheMap() throws QException {
        Map<Integer, RoleJpa> roleCache = this.roleCache.getRoleCache();
        if (roleCache == null) {
            roleCache = this.roleCache.populateRoleCache();
        }
        return roleCache;
    }

    public void clearRoleCacheMap() {
        roleCache.clearCache();
    }



}
