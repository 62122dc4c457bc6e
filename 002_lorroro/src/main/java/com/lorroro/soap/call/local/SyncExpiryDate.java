/*
 * Bean returned by the local stub's getSyncExpiryDate. It carries a date and a signature string as
 * they were received, with no check made in this class.
 */
package com.lorroro.soap.call.local;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * The date until which the local server is synchronised, with the main server's signature over it.
 */
public class SyncExpiryDate implements java.io.Serializable {

    /**
     * Null when the reply has no date.
     */
    private java.util.Calendar syncExpiryDate;
    private String signature;

    public SyncExpiryDate() {
    }

    public java.util.Calendar getSyncExpiryDate() {
        return syncExpiryDate;
    }

    public void setSyncExpiryDate(java.util.Calendar syncExpiryDate) {
        this.syncExpiryDate = syncExpiryDate;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * The field and its getter and setter share the name syncExpiryDate, so the XML element is
     * SyncExpiryDate, the same name as the type.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(SyncExpiryDate.class, "https://apollo/", "SyncExpiryDate",
        new String[] {"syncExpiryDate", "signature"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
