/*
 * Holds one appointment as a bean that JAXB can marshal as a root element and Java can serialize.
 * Scalar fields are set one by one and read back unchanged, and the times are kept as strings that
 * are never parsed here. Services, customers and free-form properties start as empty, mutable
 * collections. The getters hand out those same collections, so callers add entries in place rather
 * than through a setter. getProperty and setProperty are shortcuts over the properties map.
 */
package com.raltarel.qp.api.connectors.dto;

import com.raltarel.qp.api.appointment.AppointmentStatus;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BasicAppointment implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String externalId;
    private Integer branchId;
    private String resourceId;
    private String resourceName;
    private String resourceGroupId;
    private String resourceGroupName;
    /**
     * Starts empty rather than null, so a caller can add to getServices() at once; setServices
     * replaces the list itself, and passing null makes the getter return null.
     */
    private List<AppointmentService> services = new ArrayList<AppointmentService>();
    private List<GenericCustomer> customers = new ArrayList<GenericCustomer>();
    /**
     * Stored as a plain string, with no format check and no check that it comes before endTime.
     */
    private String startTime;
    private String endTime;
    private String updateTime;
    private AppointmentStatus status;
    private String userName;
    /**
     * Keys are unique: setProperty with an existing name overwrites the old value, and HashMap
     * accepts a null key or a null value.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Returns null both for a missing name and for a name stored with a null value, and the two
     * cases cannot be told apart here.
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceGroupId() {
        return resourceGroupId;
    }

    public void setResourceGroupId(String resourceGroupId) {
        this.resourceGroupId = resourceGroupId;
    }

    public String getResourceGroupName() {
        return resourceGroupName;
    }

    public void setResourceGroupName(String resourceGroupName) {
        this.resourceGroupName = resourceGroupName;
    }

    public List<AppointmentService> getServices() {
        return services;
    }

    public void setServices(List<AppointmentService> services) {
        this.services = services;
    }

    public List<GenericCustomer> getCustomers() {
        return customers;
    }

    public void setCustomers(List<GenericCustomer> customers) {
        this.customers = customers;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public AppointmentStatus getStatus() {
        return status;
    }

    public void setStatus(AppointmentStatus status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Replaces the map wholesale, so getProperty and setProperty then act on the given map; that
     * map must not be null for them to work.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
