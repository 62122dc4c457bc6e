/*
 * Turns a journey into a serializable tree: name, description, icon, workstation message and
 * modify time. It adds one ServiceMappingJpaExport per service mapping. That class reduces each
 * mapping's service to its internal name, so the tree holds no entity references from the
 * mappings.
 */
package com.raltarel.qp.surfacexplorer.export.domain;

import com.raltarel.qp.core.domain.vm.ServiceMapping;
import com.raltarel.qp.core.domain.vm.VerticalMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Export form of a journey with its schedules.
 */
public class VerticalMessageJpaExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private String icon;

    private String workstationMessage;

    private Date modifyTime;

    /**
     * Starts empty, so a journey without mappings exports an empty list rather than null. The
     * getter returns this same list.
     */
    private List<ServiceMappingJpaExport> exportServiceMappings = new ArrayList<>();

    public VerticalMessageJpaExport() {
    }

    /**
     * A null journey fails on its first getter.
     */
    public VerticalMessageJpaExport(VerticalMessage message) {
        this.name = message.getName();
        this.description = message.getDescription();
        this.icon = message.getIcon();
        this.workstationMessage = message.getWorkstationMessage();
        this.modifyTime = message.getModifyTime();
        // A null mapping collection is skipped. Otherwise entries are converted in the
        // collection's iteration order, so two mappings yield two exports in that order.
        if (message.getServiceMappings() != null) {
            for (ServiceMapping mapping : message.getServiceMappings()) {
                exportServiceMappings.add(new ServiceMappingJpaExport(mapping));
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getWorkstationMessage() {
        return workstationMessage;
    }

    public void setWorkstationMessage(String workstationMessage) {
        this.workstationMessage = workstationMessage;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<ServiceMappingJpaExport> getExportServiceMappings() {
        return exportServiceMappings;
    }

    public void setExportServiceMappings(List<ServiceMappingJpaExport> exportServiceMappings) {
        this.exportServiceMappings = exportServiceMappings;
    }
}
