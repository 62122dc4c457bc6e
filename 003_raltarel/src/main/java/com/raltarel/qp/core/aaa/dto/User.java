/*
 * A serializable bean for a user's id, user name, first and last name, locale and direction, with
 * one getter and one setter per field and no checks.
 */
package com.raltarel.qp.core.aaa.dto;

import java.io.Serializable;

/**
 * A signed-in user: name, locale and writing direction ("LTR" or "RTL").
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An Integer, so the id can be null; every field of a new User is null.
     */
    private Integer id;

    private String userName;

    private String firstName;

    private String lastName;

    private String locale;

    /**
     * Stored as given; nothing here limits it to "LTR" or "RTL".
     */
    private String direction;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
