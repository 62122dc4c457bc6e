/*
 * Carries a named command of a given CommandType as a JAXB root element and Serializable bean,
 * together with a map of parameters whose values may be of any type.
 */
package com.raltarel.qp.api.connectors.dto;

import com.raltarel.qp.api.command.CommandType;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Command implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private CommandType type;
    /**
     * Starts empty and is returned live by getParameters, so callers add entries in place, and a
     * repeated key overwrites the earlier one.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CommandType getType() {
        return type;
    }

    public void setType(CommandType type) {
        this.type = type;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
