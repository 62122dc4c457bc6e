/*
 * Holds a component licence's expiry date as a DateN.
 */
package com.lorroro.soap.call.main;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * The expiry of a component licence; no date means no limit.
 */
public class Expire implements java.io.Serializable {

    /**
     * The date can be missing at two levels: this field can be null, or the DateN can hold a null
     * value. A reader must check both.
     */
    private DateN date;

    public Expire() {
    }

    public DateN getDate() {
        return date;
    }

    public void setDate(DateN date) {
        this.date = date;
    }

    /**
     * Maps date to the element Date.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(Expire.class, "https://apollo/", "Expire",
        new String[] {"date"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
