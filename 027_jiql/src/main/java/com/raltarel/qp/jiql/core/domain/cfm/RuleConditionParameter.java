/*
 * Plain serializable bean with no JPA mapping of its own. The value is always held as a string, so
 * readers use the type to decide how to interpret it.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.io.Serializable;

/**
 * One parameter of a calling rule condition, kept as JSON in the condition's parameters column.
 * The type tells how the value is read, e.g. "Queue" for a queue template orig id.
 */
public class RuleConditionParameter implements Serializable {

    /**
     * Kept fixed so that serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
