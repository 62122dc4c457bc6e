/*
 * JPA entity for an appointment, mapped by property access on its getters. It has a required
 * branch, a list of service orig ids in a side table, and customers linked through a join table.
 * The start, end and update times are kept as strings exactly as given. Custom properties are one
 * JSON CLOB column. getProperties parses it on each call and setCustomFields writes it, so the map
 * form and the raw getCustomProperties/setCustomProperties pair share one stored value.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.jiql.core.domain.BranchJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * An appointment as synchronised from central, with central's id. Services are kept by their
 * orig ids; the custom properties are kept as JSON.
 */
@Entity
@Table(name = "app_appointment")
public class AppointmentJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned from outside with no generator; must be set before persist.
     */
    private Integer id;
    private String externalId;
    private BranchJpa branch;
    private String resourceId;
    private String resourceName;
    private String resourceGroupId;
    private String resourceGroupName;
    private List<Integer> serviceIds = new ArrayList<Integer>();
    private List<CustomerJpa> customers = new ArrayList<CustomerJpa>();
    private AppointmentStatus status;
    private String updateTime;
    private String startTime;
    private String endTime;
    private String customProperties;

    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "external_id")
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @ManyToOne
    @JoinColumn(name = "branch_id", nullable = false)
    public BranchJpa getBranch() {
        return branch;
    }

    public void setBranch(BranchJpa branch) {
        this.branch = branch;
    }

    @Column(name = "resource_id")
    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Column(name = "resource_name")
    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    @Column(name = "resource_group_id")
    public String getResourceGroupId() {
        return resourceGroupId;
    }

    public void setResourceGroupId(String resourceGroupId) {
        this.resourceGroupId = resourceGroupId;
    }

    @Column(name = "resource_group_name")
    public String getResourceGroupName() {
        return resourceGroupName;
    }

    public void setResourceGroupName(String resourceGroupName) {
        this.resourceGroupName = resourceGroupName;
    }

    /**
     * Loaded eagerly with the appointment. The elements are plain Integers in
     * app_appointment_service, so services are not joined as entities.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "app_appointment_service", joinColumns = @JoinColumn(name = "appointment_id"))
    @Column(name = "service_orig_id")
    public List<Integer> getServiceIds() {
        return serviceIds;
    }

    public void setServiceIds(List<Integer> serviceIds) {
        this.serviceIds = serviceIds;
    }

    /**
     * Owning side of the customer link with no cascade, so the customers must already be stored or
     * be saved on their own.
     */
    @ManyToMany
    @JoinTable(name = "app_appointment_customer", joinColumns = @JoinColumn(name = "appointment_id"), inverseJoinColumns = @JoinColumn(name = "customer_id"))
    public List<CustomerJpa> getCustomers() {
        return customers;
    }

    public void setCustomers(List<CustomerJpa> customers) {
        this.customers = customers;
    }

    /**
     * Stored by constant name, so reordering AppointmentStatus leaves stored rows readable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    public AppointmentStatus getStatus() {
        return status;
    }

    public void setStatus(AppointmentStatus status) {
        this.status = status;
    }

    @Column(name = "update_time")
    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Kept as text, so any ordering or comparison by time works on the string form and depends on
     * the format used.
     */
    @Column(name = "start_time")
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    @Column(name = "end_time")
    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "custom_properties")
    public String getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(String customProperties) {
        this.customProperties = customProperties;
    }

    /**
     * The custom properties as a map, or null when none are stored.
     */
    @Transient
    @SuppressWarnings("unchecked")
    public Map<String, Object> getProperties() {
        // Null and "" both give null; an empty map stored through setCustomFields becomes "{}" and
        // comes back as an empty map.
        if (customProperties == null || customProperties.isEmpty()) {
            return null;
        }
        return JsonUtil.convert(customProperties, Map.class);
    }

    /**
     * Stores the map as the custom properties; null clears them.
     */
    public void setCustomFields(Map<String, Object> properties) {
        // Replaces the whole JSON value; keys already stored are not merged with the new map.
        customProperties = properties == null ? null : JsonUtil.convert(properties);
    }
}
