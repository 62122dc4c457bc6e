/*
 * Holds a customer's fixed fields plus an open map for anything else.
 */
package com.raltarel.qp.json.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A customer with its custom fields and stored properties, as served by CustomerServlet (POJO).
 */
public class GenericCustomer {

    private Long id;
    private String firstName;
    private String lastName;
    private String cardNumber;
    /**
     * Values are typed Object, so any value a serializer can handle can be stored, such as
     * strings, numbers or nested maps. The map starts empty, getProperties returns it live, and
     * setProperties replaces it.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
