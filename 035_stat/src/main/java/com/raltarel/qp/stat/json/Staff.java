/*
 * Bean for a staff member's id, login name and first and last names, as Jackson reads and writes
 * them.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Staff member (user) in statistics.
 */
public class Staff {

    private Long id;
    /**
     * The JSON keys are snake_case (user_name, first_name, last_name), so each of these fields
     * carries its key. id needs no annotation because its key already matches the field name.
     */
    @JsonProperty("user_name")
    private String userName;
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("last_name")
    private String lastName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
}
