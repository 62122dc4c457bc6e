/*
 * Maps one row of the appointment table together with its branch, its services through a join
 * table and its customer ids through a collection table. The scalar fields are plain get/set
 * pairs; the only logic converts the custom-properties column between JSON text and a map with one
 * shared ObjectMapper. getProperties reads that column and setCustomFields writes it;
 * setCustomProperties stores text unchecked, and getProperties throws later if that text is not a
 * JSON object.
 */
package com.raltarel.qp.appointment.domain;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;

import java.io.IOException;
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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A booked appointment. Times are stored as strings of one layout, so they sort as text; custom
 * properties are stored as a JSON object.
 */
@Entity
@Table(name = "appointment")
public class AppointmentJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One mapper for all instances; an ObjectMapper can be shared across threads once configured,
     * and it is never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Ids come from the appointment row of id_gen; with an allocation size of 50 each table read
     * reserves a block of 50, so ids can skip unused values after a restart.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "appointment", allocationSize = 50)
    private Integer id;

    @Column(name = "external_id")
    private String externalId;

    /**
     * The join column is not nullable, so an appointment cannot be saved without a branch.
     */
    @ManyToOne
    @JoinColumn(name = "branch_id", nullable = false)
    private BranchJpa branch;

    @Column(name = "resource_id")
    private String resourceId;

    @Column(name = "resource_name")
    private String resourceName;

    @Column(name = "resource_group_id")
    private String resourceGroupId;

    @Column(name = "resource_group_name")
    private String resourceGroupName;

    /**
     * Loaded eagerly with the appointment; removing a service from this list deletes only the link
     * row, not the service.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "appointment_service", joinColumns = { @JoinColumn(name = "appointment_id") }, inverseJoinColumns = { @JoinColumn(name = "service_id") })
    private List<ServiceJpa> services = new ArrayList<>();

    /**
     * The subselect loads the customer ids of all appointments fetched together in one extra query
     * instead of one per appointment.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @CollectionTable(name = "appointment_customer")
    private List<Long> customerIds = new ArrayList<>();

    /**
     * Stored by constant name, so renaming a constant leaves existing rows unmapped.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private AppointmentStatus status;

    @Column(name = "update_time")
    private String updateTime;

    @Column(name = "start_time")
    private String startTime;

    @Column(name = "end_time")
    private String endTime;

    /**
     * Mapped as a large object so the JSON text is not limited by an ordinary column length.
     */
    @Lob
    @Column(name = "custom_properties")
    private String customProperties;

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

    public BranchJpa getBranch() {
        return branch;
    }

    public void setBranch(BranchJpa branch) {
        this.branch = branch;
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

    public List<ServiceJpa> getServices() {
        return services;
    }

    public void setServices(List<ServiceJpa> services) {
        this.services = services;
    }

    public List<Long> getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(List<Long> customerIds) {
        this.customerIds = customerIds;
    }

    public AppointmentStatus getStatus() {
        return status;
    }

    public void setStatus(AppointmentStatus status) {
        this.status = status;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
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
    public Map<String, Object> getProperties() {
        // Null and empty text both yield null rather than an empty map.
        if (customProperties == null || customProperties.isEmpty()) {
            return null;
        }
        try {
            // The anonymous TypeReference keeps the generic type; nested objects come back as
            // maps, arrays as lists and numbers as Jackson's default boxed types.
            return MAPPER.readValue(customProperties, new TypeReference<Map<String, Object>>() { });
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable custom properties of appointment " + id, e);
        }
    }

    /**
     * Stores the given map as the custom properties; null clears them.
     */
    public void setCustomFields(Map<String, ?> properties) {
        // An empty map is not treated like null: it is stored as {}, which getProperties reads
        // back as an empty map.
        if (properties == null) {
            customProperties = null;
            return;
        }
        try {
            // Replaces the whole column, so keys missing from the new map are dropped.
            customProperties = MAPPER.writeValueAsString(properties);
        } catch (IOException e) {
            throw new IllegalArgumentException("Custom properties cannot be written as JSON", e);
        }
    }
}
