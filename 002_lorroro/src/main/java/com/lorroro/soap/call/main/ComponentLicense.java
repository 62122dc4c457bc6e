/*
 * Bean returned by the main stub's getComponentLicense. Its only content is the component's
 * expiry.
 */
package com.lorroro.soap.call.main;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * The licence of one component as the main server holds it.
 */
public class ComponentLicense implements java.io.Serializable {

    /**
     * Null when the reply carries no Expire element.
     */
    private Expire expire;

    public ComponentLicense() {
    }

    public Expire getExpire() {
        return expire;
    }

    public void setExpire(Expire expire) {
        this.expire = expire;
    }

    /**
     * Maps expire to the element Expire, which Axis reads with the Expire mapping registered in
     * the main stub.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(ComponentLicense.class, "https://apollo/", "ComponentLicense",
        new String[] {"expire"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
