package com.raltarel.qp.notification.server.connectors.rest.pojo;

/**
 * A custom SMS: the receiver's phone number and the message text.
 */
public class CustomSmsEvent {
    private String phoneNumber;
    private String message;
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    }
}
