/*
 * Describes a service point by its numeric id, its unit id and names, a ServicePointState, the
 * device types it carries and a free-form parameter map. It is a plain bean for JAXB and Java
 * serialization: no method checks or derives any value.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServicePoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String unitId;
    private String name;
    private String profileUnitName;
    private ServicePointState state;
    /**
     * The getter and setter hand over the array itself, so a caller that changes an element
     * changes this object's state. The field is null until set.
     */
    private String[] deviceTypes;
    /**
     * Starts as an empty HashMap. Values are typed Object, so Java serialization of this object
     * succeeds only when every stored value is itself serializable; otherwise it throws
     * NotSerializableException.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileUnitName() {
        return profileUnitName;
    }

    public void setProfileUnitName(String profileUnitName) {
        this.profileUnitName = profileUnitName;
    }

    public ServicePointState getState() {
        return state;
    }

    public void setState(ServicePointState state) {
        this.state = state;
    }

    public String[] getDeviceTypes() {
        return deviceTypes;
    }

    public void setDeviceTypes(String[] deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
