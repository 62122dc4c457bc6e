package com.raltarel.qp.core.aaa;

import com.raltarel.qp.core.aaa.dto.SimpleRole;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.ApplicationModuleDTO;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.SystemApplicationDTO;

import java.util.List;

import javax.ejb.Local;

/**
 * This Interface holds external methods for Role handling
 *
 */
@Local
public interface RoleManager {
    /**
     * Fetch all roles in the system and return a List with DTO objects
     * @return a list of DTOs
     * @throws QException
     */
    public List<RoleDTO> getRoles() throws QException;
    
    /**
     * Fetch all roles for current user the system and return a List with DTO objects
     * @return a list of DTOs
     * @throws QException
     */
    public List<RoleDTO> getRolesForCurrentUser() throws QException;
    
    /**
     * Returns SimpleRole objects rather than RoleDTO, for the current user.
     */
    public List<SimpleRole> getSimpleRolesForCurrentUser()throws QException;
    
    /**
     * Returns RoleDTO objects for the current user, alongside getRolesForCurrentUser.
     */
    public List<RoleDTO> getRoleListForCurrentUser() throws QException;
     
    /**
     * Save a new role
     * @param roleDto the role to save
     * @return a DTO of the saved role
     * @throws QException
     */
    public RoleDTO saveRole(RoleDTO roleDto) throws QException;
    /**
     * Delete a role and its connections
     * @param id of the role to delete
     * @throws QException
     */
    public void deleteRole(Integer id) throws QException;
    /**
     * Update a role identified by its id (DTO.id)
     * @param roleDto Values to be updated
     * @throws QException
     */
    public RoleDTO updateRole(RoleDTO roleDto) throws QException;
    /**
     * Get a role by id
     * @param id role id to fetch
     * @return the found role otherwise null
     * @throws QException
     */
    public RoleDTO getRole(Integer id) throws RuntimeException, QException;
 
    /**
     * Overload of saveRole that takes and returns SimpleRole instead of RoleDTO.
     */
    public SimpleRole saveRole (SimpleRole simpleRole) throws QException;
    
    /**
     * Get list of all system applications
     * @return A list of applications
     * @throws QException
     */
    public List<SystemApplicationDTO> getSystemApplications() throws QException;
    
    /**
     * Returns system applications for the current user, as opposed to getSystemApplications.
     */
    public List<SystemApplicationDTO> getSystemApplicationsForCurrentUser()throws QException;
    
    /**
     * Unlike the other methods, this one declares no QException.
     */
    public Boolean checkIfRoleHasAccessRights(RoleDTO roleDto);
    
    /**
     * Get a list of usernames of all users having the specified role id
     * @param roleId
     * @return A list of usernames
     * @throws QException
     */
    public List<String> getUsers(Integer roleId) throws QException;
    
    /**
     * Get a list of all defined modules
     * @return List of modules
     * @throws QException on failure
     */
    public List<ApplicationModuleDTO> getModules() throws QException;
}
