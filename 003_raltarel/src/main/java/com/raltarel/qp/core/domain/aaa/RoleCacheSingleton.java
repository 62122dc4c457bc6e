package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.exception.QException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;

/**
 * The container manages the locks. READ methods run concurrently, and WRITE methods run alone and
 * wait for readers to finish.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class RoleCacheSingleton implements RoleCache {

    private Map<Integer, RoleJpa> roleCache;

    @EJB
    private RoleDao roleDao;

    /**
     * Populates the {@link Map} of {@link Role},
     * where key is the {@link Integer} id of a {@link Role},
     * and value is the {@link Role} itself
     *
     * @return {@link Map} of {@link Role}
     * @throws QException in case a JPA related exception occurred.
     */
    @Override
    @Lock(LockType.WRITE)
    public Map<Integer, RoleJpa> populateRoleCache() throws QException {
        // Checked again here because another caller may have filled the cache while this one
        // waited for the lock.
        if (roleCache == null) {
            Map<Integer, RoleJpa> roleMap = new HashMap<>();
            List<RoleJpa> roles = roleDao.getRoles();
            if (roles != null) {
                for (RoleJpa role : roles) {
                    // Collections are touched now, while the transaction is open. Cached roles
                    // outlive it.
                    lazyLoadReferences(role);
                    roleMap.put(role.getId(), role);
                }
            }
            // Assigned only once fully built, so getRoleCache() never sees a partly filled map.
            this.roleCache = roleMap;
        }
        return this.roleCache;
    }

    @Override
    @Lock(LockType.READ)
    public Map<Integer, RoleJpa> getRoleCache() {
        // Returns the live map, not a copy, or null when unpopulated.
        return roleCache;
    }

    @Override
    @Lock(LockType.WRITE)
    public void clearCache() {
        this.roleCache = null;
    }

    /**
     * Creates and persists a new {@link RoleJpa}
     *
     * @param newRole The new Role
     * @return The created RoleJpa
     * @throws QException In case of any error creating the role
     */
    @Override
    @Lock(LockType.WRITE)
    public RoleJpa saveRole(RoleJpa newRole) throws QException {
        newRole = roleDao.saveRole(newRole);
        updateEntryInCache(newRole);
        return newRole;
    }

    /**
     * When the cache is not loaded, nothing is added. The next populate reads the saved role from
     * the database.
     */
    private void updateEntryInCache(RoleJpa newRole) {
        if (roleCache != null) {
            lazyLoadReferences(newRole);
            roleCache.put(newRole.getId(), newRole);
        }
    }

    /**
     * Deletes a {@link RoleJpa} by id
     *
     * @param roleId The id of the role to delete
     * @throws QException In case of any error deleting the role
     */
    @Override
    @Lock(LockType.WRITE)
    public void deleteRole(Integer roleId) throws QException {
        // Clears the whole cache instead of one entry. If the delete then fails, the next read
        // simply reloads.
        clearCache();
        roleDao.deleteRole(roleId);
    }

    /**
     * Updates an existing {@link RoleJpa}
     *
     * @param role The new Role
     * @return The updated RoleJpa
     * @throws QException In case of any error updating the role
     */
    @Override
    @Lock(LockType.WRITE)
    public RoleJpa updateRole(RoleJpa role) throws QException {
        role = roleDao.updateRole(role);
        updateEntryInCache(role);
        return role;
    }


    /**
     * Touches the assigned modules and permissions of the {@link RoleJpa} so that
     * they are loaded while the transaction is still open.
     *
     * @param role
     */
    private void lazyLoadReferences(RoleJpa role) {
        if (role.getAssignedModules() != null) {
            // Calling size() forces the lazy collection to load.
            role.getAssignedModules().size();
        }
        if (role.getAssignedPermissions() != null) {
            role.getAssignedPermissions().size();
        }
    }

}
