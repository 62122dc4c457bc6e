/*
 * Represents a user with an id, a login name, first and last names, a locale and a direction
 * value, and builds a display name from the name parts. There are three constructors: the
 * no-argument one for JAXB, and two partial ones. One sets the id but no locale; the other sets
 * the locale but no id. Each partial constructor leaves the missing field null until its setter is
 * called.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String userName;
    private String firstName;
    private String lastName;
    private String locale;
    private String direction;

    public User() {
    }

    public User(Integer id, String userName, String firstName, String lastName) {
        this.id = id;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public User(String userName, String firstName, String lastName, String locale) {
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.locale = locale;
    }

    /**
     * First and last name separated by a space; a missing part is left out.
     */
    public String getFullName() {
        // Example: first name "Ann" with a null last name gives "Ann"; a null first name with last
        // name "Lee" gives "Lee" with no leading space. Both null gives an empty string, never
        // null.
        StringBuilder fullName = new StringBuilder();
        if (firstName != null) {
            fullName.append(firstName);
        }
        if (lastName != null) {
            // The space is added only when the builder already holds text, so an empty first name
            // "" with last name "Lee" also yields "Lee".
            fullName.append(fullName.length() > 0 ? " " : "").append(lastName);
        }
        return fullName.toString();
    }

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
