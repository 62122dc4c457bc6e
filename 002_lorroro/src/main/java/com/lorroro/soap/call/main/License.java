/*
 * Bean returned by the main stub's activateFull2, activateFull3 and activateTrial. It carries the
 * serial, the signature string as received and the installations that were made.
 */
package com.lorroro.soap.call.main;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * A licence issued by the main server: the serial, the server's signature over it and the installations.
 */
public class License implements java.io.Serializable {

    private String serial;
    private String signature;
    /**
     * Filled through the ArrayOfInstallation mapping. It is null when the reply has no
     * installations.
     */
    private Installation[] installations;

    public License() {
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Installation[] getInstallations() {
        return installations;
    }

    public void setInstallations(Installation[] installations) {
        this.installations = installations;
    }

    /**
     * The element names are Serial, Signature and Installations.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(License.class, "https://apollo/", "License",
        new String[] {"serial", "signature", "installations"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
