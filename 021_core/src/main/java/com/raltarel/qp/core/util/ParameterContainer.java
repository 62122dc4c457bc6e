/*
 * Holds named parameter values in a map and converts them to and from one JSON object text through
 * a shared Jackson ObjectMapper. The setters remove a name when given null, so they never store a
 * null value. setParametersString and setParameters each replace the whole map rather than merging
 * into it.
 */
package com.raltarel.qp.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named parameters (text, numbers, booleans) of an entity, stored in one column as a JSON object.
 */
public class ParameterContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The mapper is static, so all instances share it and it is not part of the serialized form.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private Map<String, Serializable> parameters = new HashMap<String, Serializable>();

    /**
     * The parameters as a JSON object, e.g. {"ticket":"A001","level":2}.
     */
    public String getParametersString() {
        try {
            return mapper.writeValueAsString(parameters);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write parameters " + parameters, e);
        }
    }

    /**
     * Replaces the parameters with those of the JSON object; null or blank text leaves none.
     */
    public void setParametersString(final String parametersString) {
        parameters = new HashMap<String, Serializable>();
        if (parametersString != null && !parametersString.trim().isEmpty()) {
            try {
                parameters.putAll((Map) mapper.readValue(parametersString, HashMap.class));
            } catch (IOException e) {
                throw new IllegalArgumentException("Could not read parameters " + parametersString, e);
            }
        }
    }

    public void setParameter(final String name, final String value) {
        put(name, value);
    }

    public void setParameter(final String name, final Number value) {
        // Number itself is not Serializable, hence the cast. A Number subclass that is not
        // Serializable fails here with ClassCastException.
        put(name, (Serializable) value);
    }

    public void setParameter(final String name, final Boolean value) {
        put(name, value);
    }

    /**
     * A parameter set without a value is not kept: the events made from these parameters go to the stat server, whose
     * events take no null value.
     */
    private void put(final String name, final Serializable value) {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    public void removeParameter(final String name) {
        parameters.remove(name);
    }

    public Serializable getParameter(final String name) {
        return parameters.get(name);
    }

    public Set<String> getParameterNames() {
        // Both this key set and getParameters below are live views of the internal map, so changes
        // made through them change the container.
        return parameters.keySet();
    }

    public Map<String, Serializable> getParameters() {
        return parameters;
    }

    public void setParameters(final Map<String, Serializable> newParameters) {
        // The given map is copied, so later changes to it do not reach the container. Its entries
        // are taken as they are, and a null map throws NullPointerException.
        parameters = new HashMap<String, Serializable>(newParameters);
    }

    public Map<String, Serializable> copyParameters() {
        // Returns a detached copy, unlike getParameters.
        return new HashMap<String, Serializable>(parameters);
    }
}
