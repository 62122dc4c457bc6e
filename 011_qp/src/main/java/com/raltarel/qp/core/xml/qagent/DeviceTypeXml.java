/*
 * Holds a deviceType element (required id and name attributes, plus an optional list of parameter
 * children) and also implements DeviceType. Any DeviceType can therefore be turned into XML and
 * read back through the same interface. The copying constructor turns each named parameter into a
 * DeviceParameterXml whose type comes from the value's runtime class and whose value is its text.
 * getParameter and getParameterNames then answer from that list by scanning it.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.template.DeviceParameterXml;
import com.raltarel.qp.core.xml.template.ParameterType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple descriptive class for storing DeviceType, adhere to XML schema specification.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "parameters" })
@XmlRootElement(name = "deviceType")
public class DeviceTypeXml implements DeviceType, XmlUtil.Xml {
    @XmlAttribute(name = "id", required = true)
    Integer id;

    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlElementWrapper(name = "parameters", required = false)
    @XmlElement(name = "parameter", required = true)
    private List<DeviceParameterXml> parameters;
    /**
     * Creates an empty DeviceTypeXml instance.
     */
    public DeviceTypeXml() {
        super();
    }

    // Parameters are added in the iteration order of deviceType.getParameterNames(). Each value
    // must be non-null, because value.getClass() would throw NullPointerException.
    public DeviceTypeXml(final DeviceType deviceType) {
        this.id = deviceType.getId();
        this.name = deviceType.getName();
        parameters = new ArrayList<DeviceParameterXml>();
        for (String name : deviceType.getParameterNames()) {
            Object value = deviceType.getParameter(name);
            DeviceParameterXml parameterXml = new DeviceParameterXml();
            parameterXml.setName(name);
            parameterXml.setEvaluate(false);
            // The simple class name must exactly match a ParameterType constant, or valueOf throws
            // IllegalArgumentException. For example, a java.lang.Integer value looks up the name
            // Integer.
            parameterXml.setType(ParameterType.valueOf(value.getClass().getSimpleName()));
            // Only the toString text of the value is kept, so the original object type survives
            // only through the ParameterType recorded above.
            parameterXml.setValue(value.toString());
            parameters.add(parameterXml);
        }
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * @param id id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    public List<DeviceParameterXml> getParameters() {
        return parameters;
    }

    public void setParameters(List<DeviceParameterXml> parameters) {
        this.parameters = parameters;
    }

    @Override
    public Object getParameter(String id) {
        // Returns null both when there are no parameters and when no name matches, so callers
        // cannot tell the two apart.
        if (parameters == null) {
            return null;
        }
        // Linear scan in list order: if names repeat, the first match wins, and a parameter with a
        // null name would throw NullPointerException here.
        for (DeviceParameterXml parameter : parameters) {
            if (parameter.getName().equals(id)) {
                return parameter.getValue();
            }
        }
        return null;
    }

    @Override
    public Set<String> getParameterNames() {
        // Builds a fresh HashSet on each call, so repeated names collapse and callers may change
        // the result without affecting this bean; it returns an empty set, never null.
        final Set<String> names = new HashSet<String>();
        if (parameters == null) {
            return names;
        }
        for (DeviceParameterXml parameter : parameters) {
            names.add(parameter.getName());
        }
        return names;
    }
}
