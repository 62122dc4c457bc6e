/*
 * Holds a user read from LDAP on top of User. setField puts the known attribute names
 * (accountName, firstName, lastName, locale, rtl) into the inherited User properties and keeps any
 * other attribute in a map created on first use. Groups collect in a list that addLdapGroups can
 * extend. The id is not stored but worked out from the user name on each call.
 */
package com.raltarel.qp.core.aaa.dto;

import com.raltarel.qp.core.aaa.constants.AAAConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A model for an LDAP user.
 *
 */
public class LdapUser extends User implements Serializable {
    
    private List<LdapGroup> ldapGroups;
    private HashMap<String, Serializable> fields;

    @Override
    public Integer getId() {
        // Two users with the same user name get the same id, and a user with no user name gets -1.
        return getUserName() != null ? getUserName().hashCode() : -1;
    }

    public Serializable getField(String name) {
        return fields == null ? null : fields.get(name);
    }

    public void setField(String name, Serializable value) {
        if (fields == null) {
            fields = new HashMap<String, Serializable>();
        }

        // These names set User properties and are not put in the map, so getField returns null for
        // them. Their values must be Strings, except for rtl.
        switch (name) {
            case "accountName":
                super.setUserName((String) value);
                break;
            case "firstName":
                super.setFirstName((String) value);
                break;
            case "lastName":
                super.setLastName((String) value);
                break;
            case "locale":
                super.setLocale((String) value);
                break;
            case "rtl":
                // A value whose text equals "true", ignoring case, gives RTL. Anything else, such
                // as "yes" or "1", gives LTR.
                Boolean rtl = Boolean.parseBoolean(value.toString());
                super.setDirection((rtl ? AAAConstants.RTL_IDENTIFIER : AAAConstants.LTR_IDENTIFIER));
                break;
            default:
                fields.put(name, value);
        }

    }

    public HashMap<String, Serializable> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, Serializable> fields) {
        this.fields = fields;
    }

    public List<LdapGroup> getLdapGroups() {
        return ldapGroups;
    }

    public void setLdapGroups(List<LdapGroup> ldapGroups) {
        this.ldapGroups = ldapGroups;
    }

    public void addLdapGroups(List<LdapGroup> ldapGroups) {
        if (this.ldapGroups == null) {
            this.ldapGroups = new ArrayList<LdapGroup>();
        }
        // Groups are appended, so a group added twice appears twice.
        this.ldapGroups.addAll(ldapGroups);
    }

    @Override
    public String toString() {
        return "LdapUser={" + "id=" + this.getId() + ", userName='" + this.getUserName() + '\'' + ", firstName='" + this.getFirstName() + '\'' + ", lastName='" + this.getLastName() + '\'' + ", locale='" + this.getLocale() + '\'' + ", direction='" + this.getDirection() + '\'' + ", ldapGroups=" + ldapGroups + ", fields=" + fields + '}';
    }

}
