/*
 * Data access contract for RoleJpa: bulk and id-list queries, single lookups by id or by name, and
 * save, update and delete.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface RoleDao extends Dao<RoleJpa> {

    public List<RoleJpa> getRoles() throws QException;

    List<RoleJpa> getRoles(List<Integer> ids) throws QException;

    RoleJpa saveRole(RoleJpa newRole) throws QException;

    void deleteRole(Integer roleId) throws QException;

    RoleJpa updateRole(RoleJpa role) throws QException;

    RoleJpa getRole(Integer roleId) throws QException;

    /**
     * Unlike the other methods, the name lookup declares no QException.
     */
    RoleJpa getRole(String roleName);
}
