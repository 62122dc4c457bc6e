/*
 * Bean returned by the main stub's getConfiguration and getConfiguration2. It has the same shape
 * as the local Config, but without the two ping numbers.
 */
package com.lorroro.soap.call.main;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * The configuration the main server holds for a product and serial.
 */
public class Config implements java.io.Serializable {

    private String hardwareBind;
    /**
     * False when the reply leaves it nil or absent.
     */
    private boolean showForceWarning;
    /**
     * Null when no tag values were sent.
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
     * The element names are HardwareBind, ShowForceWarning and TagValues.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(Config.class, "https://apollo/", "Config",
        new String[] {"hardwareBind", "showForceWarning", "tagValues"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
