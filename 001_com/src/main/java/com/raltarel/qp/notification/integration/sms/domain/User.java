package com.raltarel.qp.notification.integration.sms.domain;

/**
 * A central user that alerts are sent to, with the contact data read from user_data_value.
 */
public class User {

    private Integer id;
    private String userName;
    private String mobilePhone;
    private String email;

    public User(Integer id, String userName, String mobilePhone, String email) {
        this.id = id;
        this.userName = userName;
        this.mobilePhone = mobilePhone;
        this.email = email;
    }

    public Integer getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "User [id=" + id + ", userName=" + userName + ", mobilePhone=" + mobilePhone + ", email=" + email + "]";
    }
}
