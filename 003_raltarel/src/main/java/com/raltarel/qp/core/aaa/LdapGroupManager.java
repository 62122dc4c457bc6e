package com.raltarel.qp.core.aaa;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.core.aaa.domain.LdapGroupMappingJpa;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.SimpleLdapGroupMapping;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Local business interface. The container injects its bean implementation into other beans in the
 * same application.
 */
@Local
public interface LdapGroupManager {

    /**
     * Get a list of all the ldap mappings.
     * @return A list of mappings.
     * @throws QException If anything fails
     */
    public List<LdapGroupMapping> getLdapGroupMappings() throws QException;


    /**
     * Get a map of all the LDAP mappings based on their "name".
     * @return A map of {@link LdapGroupMappingJpa} objects with the name as the key.
     * @throws QException
     */
    public Map<String, LdapGroupMappingJpa> getLdapGroupMap() throws QException;

    /**
     * Get a list of ldap group dtos.
     * @return List of ldap group dtos
     */
    public List<? extends SimpleLdapGroupMapping> getLDAPGroupDtos() throws QException;

    /**
     * Gather all the roles that exists in the system.
     * @return a list of roles
     * @throws QException on fail
     */
    public List<RoleDTO> getRoles() throws QException;


    /**
     * Gather all the branches that exists in the system.
     * @return a list of branches
     * @throws QException on fail
     */
    public List<IdAndNameDTO> getBranches() throws QException;

    /**
     * Gather all the branch groups that exists in the system.
     * @return a list of branches
     * @throws QException on fail
     */
    public List<IdAndNameDTO> getBranchGroups() throws QException;


    /**
     * Save the given ldap group mappings, delete existing mappings that are not in the list
     * and send an update event.
     * @param ldapGroups List of defined ldap groups
     * @return A list of the saved mappings
     * @throws QException on fail
     */
    public List<SimpleLdapGroupMapping> saveLDAPGroups(List<SimpleLdapGroupMapping> ldapGroups) throws QException;


    /**
     * Delete all the ldap groups that have been marked as deleted
     * @param deletedGroups List of groups to be deleted
     * @throws QException on fail
     */
    public void deleteLDAPGroups(List<SimpleLdapGroupMapping> deletedGroups) throws QException;

    /**
     * Get the DN of the LDAP group.
     * @throws QException on fail
     */
     public String getLdapGroupId(String groupName) throws QException;

    /**
     * Is LDAP enabled
     * @throws QException on fail
     */
     public Boolean isEnabled() throws QException;


     /**
      * Removes the ROLE mappings for this role id and sends an update event, even if nothing
      * matched.
      */
     public void deleteRoleLdapGroupMapping (Integer roleId) throws QException;
     
     /**
      * Removes the BRANCH mappings for this branch id and sends an update event.
      */
     public void deleteBranchLdapGroupMapping (Integer branchId) throws QException;
     
     /**
      * Removes the BRANCH_GROUP mappings for this branch group id and sends an update event.
      */
     public void deleteBranchGroupLdapGroupMapping (Integer branchGroupId) throws QException;
     
     /**
      * Re-saves every stored mapping, which rebuilds role-derived values and sends an update
      * event.
      */
     public void updateRoleLdapGroupMapping (Integer roleId) throws QException;
     
     /**
      * Re-saves every stored mapping, so changed branch membership of groups is reflected, and
      * sends an update event.
      */
     public void updateBranchGroupLdapGroupMapping () throws QException;
 
}
