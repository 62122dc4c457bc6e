/*
 * JPA entity for a customer with a caller-assigned Long id. The JSON properties column is kept in
 * step with the email and phone_number columns only through setCustomFields. The plain setters
 * each change a single column and leave the others as they are. getProperties parses a new map
 * from the stored JSON on each call.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.core.util.JsonUtil;
import java.io.Serializable;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * A customer of an appointment, with central's customer id. The custom properties are kept as
 * JSON; "email" and "phoneNumber" are also copied to columns of their own for searching.
 */
@Entity
@Table(name = "app_customer")
public class CustomerJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String firstName;
    private String lastName;
    private String cardNumber;
    private String email;
    private String phoneNumber;
    private String customProperties;

    @Id
    @Column(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "first_name")
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Column(name = "last_name")
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Column(name = "card_number")
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    @Column(name = "email")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Column(name = "phone_number")
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "custom_properties")
    public String getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(String customProperties) {
        this.customProperties = customProperties;
    }

    /**
     * The custom properties as a map, or null when none are stored.
     */
    @Transient
    @SuppressWarnings("unchecked")
    public Map<String, Object> getProperties() {
        // Null and "" both give null, so a customer with no stored JSON never yields an empty map.
        if (customProperties == null || customProperties.isEmpty()) {
            return null;
        }
        return JsonUtil.convert(customProperties, Map.class);
    }

    /**
     * Stores the map as the custom properties and copies its email and phone number; null clears
     * them.
     */
    public void setCustomFields(Map<String, Object> properties) {
        // The values are cast to String, so a non-string value under "email" or "phoneNumber"
        // throws ClassCastException. Email is assigned first, so a bad phone value leaves email
        // already changed while the JSON stays as it was.
        email = properties == null ? null : (String) properties.get("email");
        phoneNumber = properties == null ? null : (String) properties.get("phoneNumber");
        // Written last from the same map, so the JSON still holds both keys; e.g.
        // {"phoneNumber":"123","vip":true} sets phone to "123" and email to null, and stores both
        // keys as JSON.
        customProperties = properties == null ? null : JsonUtil.convert(properties);
    }
}
