/*
 * Holds one audited change as old and new values in text form. It has a no-argument constructor
 * with setters, plus a constructor that takes both values.
 */
package com.raltarel.qp.core.aaa.audit.api;

/**
 * The old and the new value of an audited change.
 */
public class EventChange {
    private String oldValue;
    private String newValue;

    public EventChange() {}

    public EventChange(String oldValue, String newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }
}
