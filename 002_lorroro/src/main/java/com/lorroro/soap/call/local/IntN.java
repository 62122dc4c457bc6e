/*
 * Wraps one int so the local server's replies can carry a number inside an object.
 */
package com.lorroro.soap.call.local;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * A number that may be absent.
 */
public class IntN implements java.io.Serializable {

    /**
     * An int cannot be null, so an unset instance reports 0.
     */
    private int value;

    public IntN() {
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    private static TypeDesc typeDesc = AxisSupport.typeDesc(IntN.class, "https://apollo/", "IntN",
        new String[] {"value"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
