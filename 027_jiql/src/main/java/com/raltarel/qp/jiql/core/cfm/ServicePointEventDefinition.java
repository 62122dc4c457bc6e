/*
 * Lists service point event definitions, each pairing a numeric event code with an event name;
 * SET_WORK_PROFILE is the only one defined.
 */
package com.raltarel.qp.jiql.core.cfm;

public enum ServicePointEventDefinition {
    SET_WORK_PROFILE(24, "SetWorkProfile");

    protected int code;
    protected String name;

    public int getEventCode() {
        return code;
    }

    public String getEventName() {
        return name;
    }

    ServicePointEventDefinition(int code, String name) {
        this.code = code;
        this.name = name;
    }

}
