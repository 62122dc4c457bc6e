/*
 * A serializable holder that ties an authorization group name to one granted item. The type tells
 * whether mapping holds a domain action or a target. The no-argument constructor and the setters
 * allow filling it field by field; the three-argument constructor builds it in one step.
 */
package com.raltarel.qp.core.aaa.dto;

import java.io.Serializable;

/**
 * What the members of an authorization group (LDAP or pre-authentication) are given.
 */
public class AuthorizationGroupMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupName;

    private AuthorizationGroupMappingType mappingType;

    /**
     * Read according to mappingType: the name of a domain action for DOMAIN_ACTION, or a target
     * for TARGET. Nothing in this class checks that the two agree.
     */
    private String mapping;

    /**
     * What the mapping gives a member: domain actions (permissions) or targets (branches, groups).
     */
    public enum AuthorizationGroupMappingType {
        DOMAIN_ACTION, TARGET
    }

    public AuthorizationGroupMapping() {
    }

    public AuthorizationGroupMapping(String groupName, AuthorizationGroupMappingType mappingType, String mapping) {
        this.groupName = groupName;
        this.mappingType = mappingType;
        this.mapping = mapping;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public AuthorizationGroupMappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(AuthorizationGroupMappingType mappingType) {
        this.mappingType = mappingType;
    }

    public String getMapping() {
        return mapping;
    }

    public void setMapping(String mapping) {
        this.mapping = mapping;
    }
}
