/*
 * Carries the parameters as a serializable, XML-bindable map of strings to strings; the map starts
 * empty, so getParameters returns a usable map until setParameters replaces it.
 */
package com.raltarel.qp.mobile.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The parameters a mobile client sends with a new ticket; they become the visit's parameters.
 */
@XmlRootElement
public class VisitParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, String> parameters = new HashMap<String, String>();

    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Takes only a HashMap, matching the field type; passing null makes getParameters return null.
     */
    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }
}
