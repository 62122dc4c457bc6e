/*
 * Holds one history entry as four strings, and only the change gets special handling when written
 * out.
 */
package com.raltarel.qp.json.model;

import com.fasterxml.jackson.annotation.JsonRawValue;

/**
 * One audited change of a calendar appointment (POJO). The change is JSON text and is written as is.
 */
public class CalAppHistory {

    private String change;
    private String operation;
    private String timestamp;
    private String user;

    /**
     * Jackson writes this string unquoted and unescaped, so it must already be valid JSON, such as
     * {"status":"BOOKED"}. Plain text here would make the whole output malformed.
     */
    @JsonRawValue
    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
