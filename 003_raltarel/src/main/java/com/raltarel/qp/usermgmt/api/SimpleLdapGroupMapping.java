package com.raltarel.qp.usermgmt.api;

import com.raltarel.qp.core.aaa.ldap.LdapGroupMappingType;

import java.io.Serializable;

/**
 * A plain serializable holder. The no-arg constructor and setters allow every field to stay null.
 */
public class SimpleLdapGroupMapping implements Serializable {

    /**
     * Kept fixed, so field changes must stay compatible with instances that are already
     * serialized.
     */
    private static final long serialVersionUID = 1L;
    protected String name;
    protected Integer mappedId;
    protected LdapGroupMappingType type;

    public SimpleLdapGroupMapping() {

    }

    /**
     * The argument order is name, type, mappedId, which differs from the field order.
     */
    public SimpleLdapGroupMapping(final String name, final LdapGroupMappingType type, final Integer mappedId) {
        this.type = type;
        this.name = name;
        this.mappedId = mappedId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type
     */
    public LdapGroupMappingType getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(LdapGroupMappingType type) {
        this.type = type;
    }

    /**
     * @return the mappedId
     */
    public Integer getMappedId() {
        return mappedId;
    }

    /**
     * @param mappedId the mappedId to set
     */
    public void setMappedId(Integer mappedId) {
        this.mappedId = mappedId;
    }

}
