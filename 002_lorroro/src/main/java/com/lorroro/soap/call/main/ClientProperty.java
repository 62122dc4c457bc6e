/*
 * Key/value bean for the main stub's activateFull3. It is separate from the local class of the
 * same name, but both register under the same XML type name, each on its own stub's Call.
 */
package com.lorroro.soap.call.main;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * A client property (key and value) sent with an activation.
 */
public class ClientProperty implements java.io.Serializable {

    private String key;
    private String value;

    public ClientProperty() {
    }

    /**
     * Convenience constructor for callers. Axis uses the empty one.
     */
    public ClientProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Maps key and value to the elements Key and Value under the ClientProperty type.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(ClientProperty.class, "https://apollo/", "ClientProperty",
        new String[] {"key", "value"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
