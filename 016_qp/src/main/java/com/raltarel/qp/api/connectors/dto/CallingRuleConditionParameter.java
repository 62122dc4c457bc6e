/*
 * Holds one parameter of a calling-rule condition as a JAXB root element and Serializable bean,
 * made of a name, a type and a value that are all strings.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CallingRuleConditionParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The type is free text, and nothing here checks that the value matches it.
     */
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
