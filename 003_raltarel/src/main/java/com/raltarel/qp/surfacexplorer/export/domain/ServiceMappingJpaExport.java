/*
 * Flattens a service mapping into serializable values. The service entity is replaced by its
 * internal name, and the start, end and modify times are kept. VerticalMessageJpaExport builds one
 * of these per mapping of a journey.
 */
package com.raltarel.qp.surfacexplorer.export.domain;

import com.raltarel.qp.core.domain.vm.ServiceMapping;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Export form of a journey schedule; the service is named by its internal name.
 */
public class ServiceMappingJpaExport implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only trace of the service in the export.
     */
    private String serviceInternalName;

    private Calendar startDate;

    private Calendar endDate;

    private Date modifyTime;

    public ServiceMappingJpaExport() {
    }

    public ServiceMappingJpaExport(ServiceMapping mapping) {
        // A mapping without a service yields a null name instead of an exception. A null mapping
        // itself still fails on its first getter.
        this.serviceInternalName = mapping.getService() != null ? mapping.getService().getInternalName() : null;
        this.startDate = mapping.getStartDate();
        this.endDate = mapping.getEndDate();
        this.modifyTime = mapping.getModifyTime();
    }

    public String getServiceInternalName() {
        return serviceInternalName;
    }

    public void setServiceInternalName(String serviceInternalName) {
        this.serviceInternalName = serviceInternalName;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
