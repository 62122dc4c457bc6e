/*
 * Holds a first and last name alongside a separate name field. Nothing derives name from the other
 * two, so a sender may fill either form and they need not agree.
 */
package com.raltarel.qp.json.model;

/**
 * A customer of a calendar appointment (POJO).
 */
public class CalCustomer {

    private Integer id;
    private String firstName;
    private String lastName;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
