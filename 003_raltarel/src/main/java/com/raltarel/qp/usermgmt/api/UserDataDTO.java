/*
 * Holds one key and its value from a user's data fields; a UserDTO keeps a list of these, and keys
 * are not checked for duplicates here.
 */
package com.raltarel.qp.usermgmt.api;

import java.io.Serializable;

/**
 * A value of a user data field.
 */
public class UserDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
