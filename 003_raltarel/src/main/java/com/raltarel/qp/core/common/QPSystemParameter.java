/*
 * Immutable id and value pair implementing SystemParameter, so a parameter can be passed on or
 * serialized apart from its stored form. Both fields are fixed at construction and may be null.
 */
package com.raltarel.qp.core.common;

import com.raltarel.qp.core.domain.aaa.SystemParameter;

import java.io.Serializable;

/**
 * A system parameter by id and value, detached from where it is stored.
 */
public class QPSystemParameter implements SystemParameter, Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String value;

    public QPSystemParameter(String id, String value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getValue() {
        return value;
    }
}
