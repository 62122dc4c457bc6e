/*
 * Wraps a Calendar so the local server's replies can carry a date that may be missing.
 */
package com.lorroro.soap.call.local;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * A date that may be absent.
 */
public class DateN implements java.io.Serializable {

    /**
     * Null when no date was sent.
     */
    private java.util.Calendar value;

    public DateN() {
    }

    public java.util.Calendar getValue() {
        return value;
    }

    public void setValue(java.util.Calendar value) {
        this.value = value;
    }

    /**
     * Maps value to the element Value under the DateN type.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(DateN.class, "https://apollo/", "DateN",
        new String[] {"value"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
