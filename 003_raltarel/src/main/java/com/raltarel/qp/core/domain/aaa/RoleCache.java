package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.exception.QException;

import java.util.Map;

import javax.ejb.Local;

/**
 * This is a local contract for the shared role cache. Save, update and delete go through it so the
 * cached map stays in step with the database.
 */
@Local
public interface RoleCache {

    /**
     * Populates the {@link Map} of {@link Role},
     * where key is the {@link Integer} id of a {@link Role},
     * and value is the {@link Role} itself
     *
     * @return {@link Map} of {@link Role}
     * @throws QException in case a JPA related exception occurred.
     */
    public Map<Integer, RoleJpa> populateRoleCache() throws QException;

    /**
     * Returns null before the first populateRoleCache() and after clearCache(). Callers must
     * handle that and populate on demand.
     */
    public Map<Integer, RoleJpa> getRoleCache() ;

    /**
     * Drops the whole map. The next populateRoleCache() reloads every role from the database.
     */
    public void clearCache();

    /**
     * Creates and persists a new {@link RoleJpa}
     *
     * @param newRole The new Role
     * @return The created RoleJpa
     * @throws QException In case of any error creating the role
     */
    public RoleJpa saveRole(RoleJpa newRole) throws QException;
    /**
     * Deletes a {@link RoleJpa} by id
     *
     * @param roleId The id of the role to delete
     * @throws QException In case of any error deleting the role
     */
    public void deleteRole(Integer roleId) throws QException;

    /**
     * Updates an existing {@link RoleJpa}
     *
     * @param role The new Role
     * @return The updated RoleJpa
     * @throws QException In case of any error updating the role
     */
    public RoleJpa updateRole(RoleJpa role) throws QException;

}
