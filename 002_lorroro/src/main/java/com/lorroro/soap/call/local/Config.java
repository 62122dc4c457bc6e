/*
 * Bean returned by the local stub's getConfiguration and getConfiguration2. Axis deserialises the
 * reply into it through the setters, using the element names registered in typeDesc.
 */
package com.lorroro.soap.call.local;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * The configuration the local server holds for a serial.
 */
public class Config implements java.io.Serializable {

    private String hardwareBind;
    /**
     * Primitive fields hold 0 or false when the reply leaves them nil or absent.
     */
    private int numPingFailed;
    private int pingFreq;
    private boolean showForceWarning;
    /**
     * Null when the reply has no tag values, so callers must check before iterating.
     */
    private TagValue[] tagValues;

    public Config() {
    }

    public String getHardwareBind() {
        return hardwareBind;
    }

    public void setHardwareBind(String hardwareBind) {
        this.hardwareBind = hardwareBind;
    }

    public int getNumPingFailed() {
        return numPingFailed;
    }

    public void setNumPingFailed(int numPingFailed) {
        this.numPingFailed = numPingFailed;
    }

    public int getPingFreq() {
        return pingFreq;
    }

    public void setPingFreq(int pingFreq) {
        this.pingFreq = pingFreq;
    }

    public boolean isShowForceWarning() {
        return showForceWarning;
    }

    public void setShowForceWarning(boolean showForceWarning) {
        this.showForceWarning = showForceWarning;
    }

    public TagValue[] getTagValues() {
        return tagValues;
    }

    public void setTagValues(TagValue[] tagValues) {
        this.tagValues = tagValues;
    }

    /**
     * The element names are HardwareBind, NumPingFailed, PingFreq, ShowForceWarning and TagValues.
     * A new field here also needs a getter and setter of matching name.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(Config.class, "https://apollo/", "Config",
        new String[] {"hardwareBind", "numPingFailed", "pingFreq", "showForceWarning", "tagValues"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
