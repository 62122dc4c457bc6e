/*
 * Bean for one tag and its value, held in the tagValues array of the local Config.
 */
package com.lorroro.soap.call.local;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * A configuration tag and its value.
 */
public class TagValue implements java.io.Serializable {

    private String tag;
    private String value;

    public TagValue() {
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Maps tag and value to the elements Tag and Value.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(TagValue.class, "https://apollo/", "TagValue",
        new String[] {"tag", "value"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
