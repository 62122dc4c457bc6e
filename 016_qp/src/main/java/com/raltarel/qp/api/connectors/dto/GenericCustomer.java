/*
 * Implements Customer as a plain bean that JAXB can marshal as a root element and Java can
 * serialize, with names, a public id, a card number and a property map. createGenericCustomer
 * turns any Customer into this form. getProperty and setProperty work on the same map the getter
 * returns.
 */
package com.raltarel.qp.api.connectors.dto;

import com.raltarel.qp.api.customer.Customer;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GenericCustomer implements Serializable, Customer {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String publicId;
    private String firstName;
    private String lastName;
    private String cardNumber;
    private Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Builds the DTO of a customer; a GenericCustomer is copied field by field.
     */
    public static GenericCustomer createGenericCustomer(Customer customer) {
        // A new object is always built, even when the argument is already a GenericCustomer.
        GenericCustomer genericCustomer = new GenericCustomer();
        // Only the id comes through the Customer interface, and it is read first, so a null
        // customer throws here.
        genericCustomer.setId(customer.getId());
        // Any other Customer type yields only its id, with the other fields null and an empty map;
        // for example, a customer with id 7 gives a GenericCustomer with id 7 and nothing else.
        if (customer instanceof GenericCustomer) {
            GenericCustomer other = (GenericCustomer) customer;
            genericCustomer.setPublicId(other.getPublicId());
            genericCustomer.setFirstName(other.getFirstName());
            genericCustomer.setLastName(other.getLastName());
            genericCustomer.setCardNumber(other.getCardNumber());
            // putAll copies the entries into the new map, so later key changes on either side stay
            // separate, though the value objects are shared.
            genericCustomer.getProperties().putAll(other.getProperties());
        }
        return genericCustomer;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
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
