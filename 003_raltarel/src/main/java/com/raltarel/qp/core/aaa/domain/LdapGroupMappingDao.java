package com.raltarel.qp.core.aaa.domain;

import com.raltarel.qp.core.aaa.ldap.LdapGroupMappingType;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.Set;

/**
 * Rows are keyed by LdapGroupMappingJpa.createId(type, group name), so a group name can be mapped
 * at most once per mapping type.
 */
public interface LdapGroupMappingDao extends Dao<LdapGroupMappingJpa> {

    /**
     * Makes sure a new mapping with the given data i created or saved.
     * @param mapping The entity bean to persist
     * @return The persisted bean
     * @throws QException
     */
    LdapGroupMappingJpa save(LdapGroupMappingJpa mapping) throws QException;

    /**
     * Removes all mappings of the given type to the given id. As of now, only one
     * group can be mapped to one raltarel object.
     * @param type The type of Raltarel object this group maps to
     * @param objectId The object id to remove the mappings for
     */
    void deleteMapping(LdapGroupMappingType type, Integer objectId);


    /**
     * Fetches all the known mapping ids. Can be used to filter out the mapped groups from the full list
     * of LDAP groups.
     * @return The known mapping ids
     */
    Set<String> getAllMappingIds();

}
