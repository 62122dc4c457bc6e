/*
 * A serializable value holder for a device type's id, name and parameter map, filled by its
 * constructors or its setters.
 */
package com.raltarel.qp.core.domain.connectors.internal.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A device type as the administration REST interface shows it: id, name and parameters.
 */
public class SimpleDeviceTypeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String name;

    /**
     * Starts as an empty map, so a default-constructed instance returns a map rather than null.
     * The three-argument constructor and the setter store the given map reference itself, which
     * may be null.
     */
    private Map<String, Object> parameters = new HashMap<>();

    public SimpleDeviceTypeDTO() {
    }

    public SimpleDeviceTypeDTO(Integer id, String name, Map<String, Object> parameters) {
        this.id = id;
        this.name = name;
        this.parameters = parameters;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
