/*
 * Serializable snapshot of a GenericCustomer for export. It copies the id, names and card number,
 * and turns the property map into one string through CustomerPropertiesUtil.
 */
package com.raltarel.qp.customer.export.domain;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.customer.export.CustomerPropertiesUtil;

import java.io.Serializable;

/**
 * Export form of a customer; the properties are kept as a JSON object.
 */
public class GenericCustomerExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String firstName;

    private String lastName;

    private String cardNumber;

    /**
     * Holds the properties as text, so the export has no nested map to serialize.
     */
    private String customerProperties;

    /**
     * No-argument constructor for tools that build the object through its setters.
     */
    public GenericCustomerExport() {
    }

    /**
     * Fields are copied once at construction, so later changes to the customer are not reflected.
     * A null customer fails on the first getter.
     */
    public GenericCustomerExport(GenericCustomer customer) {
        this.id = customer.getId();
        this.firstName = customer.getFirstName();
        this.lastName = customer.getLastName();
        this.cardNumber = customer.getCardNumber();
        this.customerProperties = CustomerPropertiesUtil.getProperties(customer.getProperties());
    }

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

    public String getCustomerProperties() {
        return customerProperties;
    }

    public void setCustomerProperties(String customerProperties) {
        this.customerProperties = customerProperties;
    }
}
