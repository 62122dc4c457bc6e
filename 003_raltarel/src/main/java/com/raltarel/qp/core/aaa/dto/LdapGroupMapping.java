/*
 * Ties an LDAP group to one granted item, in the same shape as AuthorizationGroupMapping but keyed
 * by the LDAP group name. It has its own enum type, so values of the two enums convert into each
 * other only by name.
 */
package com.raltarel.qp.core.aaa.dto;

import java.io.Serializable;

/**
 * What the members of an LDAP group are given.
 */
public class LdapGroupMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ldapGroup;

    private LdapGroupMappingType mappingType;

    /**
     * Its meaning depends on mappingType; nothing in this class ties the two together.
     */
    private String mapping;

    /**
     * What the mapping gives a member: domain actions (permissions) or targets (branches, groups).
     */
    public enum LdapGroupMappingType {
        DOMAIN_ACTION, TARGET
    }

    public LdapGroupMapping() {
    }

    public LdapGroupMapping(String ldapGroup, LdapGroupMappingType mappingType, String mapping) {
        this.ldapGroup = ldapGroup;
        this.mappingType = mappingType;
        this.mapping = mapping;
    }

    public String getLdapGroup() {
        return ldapGroup;
    }

    public void setLdapGroup(String ldapGroup) {
        this.ldapGroup = ldapGroup;
    }

    public LdapGroupMappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(LdapGroupMappingType mappingType) {
        this.mappingType = mappingType;
    }

    public String getMapping() {
        return mapping;
    }

    public void setMapping(String mapping) {
        this.mapping = mapping;
    }
}
