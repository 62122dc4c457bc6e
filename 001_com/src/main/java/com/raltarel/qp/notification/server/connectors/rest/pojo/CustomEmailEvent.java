package com.raltarel.qp.notification.server.connectors.rest.pojo;

/**
 * A custom e-mail: the receiver's address, the subject and the message text.
 */
public class CustomEmailEvent {
    private String to;
    private String subject;
    private String message;
    public void setTo(String to) {
        this.to = to;
    }
    public String getTo() {
        return to;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public String getSubject() {
        return subject;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    }
}
