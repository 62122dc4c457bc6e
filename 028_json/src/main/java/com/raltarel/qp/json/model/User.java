/*
 * Flat user record holding a numeric id, a login name and personal and contact details. Every
 * field is optional and unchecked.
 */
package com.raltarel.qp.json.model;

/**
 * A user with the attributes served by UserServlet (POJO).
 */
public class User {

    private Long id;
    private String userName;
    private String firstName;
    private String lastName;
    /**
     * Held as text; nothing here checks that it is a well-formed URL.
     */
    private String imageUrl;
    private String mobilePhone;
    private String email;
    private String department;
    /**
     * A String rather than a boolean, so any text the source supplies passes through unchanged,
     * and an absent value stays null.
     */
    private String available;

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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }
}
