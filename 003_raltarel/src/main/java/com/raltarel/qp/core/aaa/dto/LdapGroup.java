/*
 * A serializable pair of an LDAP group's name and its distinguished name. It is filled either
 * through the two-argument constructor or through the no-argument constructor and the setters;
 * nothing here checks or normalizes either value.
 */
package com.raltarel.qp.core.aaa.dto;

import java.io.Serializable;

/**
 * An LDAP group: its name, the key of its mappings, and its distinguished name.
 */
public class LdapGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String DN;

    public LdapGroup() {
    }

    public LdapGroup(String name, String DN) {
        this.name = name;
        this.DN = DN;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDN() {
        return DN;
    }

    public void setDN(String DN) {
        this.DN = DN;
    }
}
