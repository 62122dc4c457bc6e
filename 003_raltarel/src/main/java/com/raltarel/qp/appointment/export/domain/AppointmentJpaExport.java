/*
 * Serializable copy of an appointment entity for export. It extends the entity, so it carries the
 * same fields, but it hides the id, branch and services from Jackson. The branch and services are
 * replaced by a branch name and a list of service internal names, which the import side resolves
 * back to entities.
 */
package com.raltarel.qp.appointment.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.appointment.domain.AppointmentJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;

import java.util.ArrayList;
import java.util.List;

public class AppointmentJpaExport extends AppointmentJpa {

    private List<String> serviceInternalNames;

    private String branchName;

    /**
     * No-argument constructor, which Jackson needs in order to build instances while reading the
     * export array.
     */
    public AppointmentJpaExport() {
    }

    /**
     * Copies each exported field from the entity, but not the id; a null branch leaves branchName
     * null.
     */
    public AppointmentJpaExport(AppointmentJpa appointment) {
        setExternalId(appointment.getExternalId());
        setResourceId(appointment.getResourceId());
        setResourceName(appointment.getResourceName());
        setResourceGroupId(appointment.getResourceGroupId());
        setResourceGroupName(appointment.getResourceGroupName());
        setupServiceInternalNames(appointment.getServices());
        setStatus(appointment.getStatus());
        setUpdateTime(appointment.getUpdateTime());
        setStartTime(appointment.getStartTime());
        setEndTime(appointment.getEndTime());
        setCustomProperties(appointment.getCustomProperties());
        if (appointment.getBranch() != null) {
            branchName = appointment.getBranch().getName();
        }
        setCustomerIds(appointment.getCustomerIds());
    }

    /**
     * Always sets a fresh list, so the export holds an empty list rather than null when the entity
     * has no services; the names keep the order of the services.
     */
    private void setupServiceInternalNames(List<ServiceJpa> services) {
        this.serviceInternalNames = new ArrayList<String>();
        if (services != null) {

            for (ServiceJpa serviceItem : services) {
                this.serviceInternalNames.add(serviceItem.getInternalName());
            }
        }
    }

    @Override
    @JsonIgnore
    public BranchJpa getBranch() {
        return super.getBranch();
    }

    @Override
    @JsonIgnore
    public void setBranch(BranchJpa branch) {
        super.setBranch(branch);
    }

    @Override
    @JsonIgnore
    public List<ServiceJpa> getServices() {
        return super.getServices();
    }

    @Override
    @JsonIgnore
    public void setServices(List<ServiceJpa> services) {
        super.setServices(services);
    }

    @Override
    @JsonIgnore
    public Integer getId() {
        return super.getId();
    }

    @Override
    @JsonIgnore
    public void setId(Integer id) {
        super.setId(id);
    }

    public void setServiceInternalNames(List<String> serviceInternalNames) {
        this.serviceInternalNames = serviceInternalNames;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getBranchName() {
        return branchName;
    }

    public List<String> getServiceInternalNames() {
        return serviceInternalNames;
    }

}
