/*
 * Holds an office id and a group name as immutable fields, with no accessors.
 */
package com.raltarel.qp.core.aaa.shiro.preauth;

public class Group {
    private final String officeId;
    private final String ivGroup;

    public Group(String officeId, String ivGroup) {
        this.officeId = officeId;
        this.ivGroup = ivGroup;
    }
}
