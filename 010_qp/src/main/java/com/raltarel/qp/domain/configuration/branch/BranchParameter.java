/*
 * Holds one key and value pair as plain strings. The no-argument constructor leaves both null, and
 * the setters replace them at any time, with no checks on either value.
 */
package com.raltarel.qp.domain.configuration.branch;

/**
 * A named parameter value of a branch.
 */
public class BranchParameter {

    private String key;
    private String value;

    public BranchParameter() {
    }

    public BranchParameter(String key, String value) {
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
}
