/*
 * A mutable pair of tag and value strings with public fields.
 */
package com.lorroro.lime.client;

public class TagValue {

    public String tag;
    public String val;

    public TagValue(String tag, String val) {
        this.tag = tag;
        this.val = val;
    }
}
