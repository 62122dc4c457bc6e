/*
 * Holds a serializable snapshot of a surface component template. The copying constructor reads the
 * id, HTML content, type, property names and the two multiple-instance flags from the template.
 * The no-argument constructor and the setters let a reader rebuild the snapshot one field at a
 * time. Nothing here writes back to the template.
 */
package com.raltarel.qp.se.export.domain;

import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.TemplateType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Export form of a surface component template.
 */
public class SurfaceComponentTemplateExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String htmlContent;

    private TemplateType type;

    private Set<String> surfaceComponentProperties;

    /**
     * Wrapper type, so this value can be null and callers must check it before unboxing. The same
     * holds for the flag below.
     */
    private Boolean multipleInstancesPerPage;

    private Boolean multipleInstancesPerApp;

    public SurfaceComponentTemplateExport() {
    }

    /**
     * Reads every field from the template once. A null template fails with a NullPointerException
     * on the first getter call.
     */
    public SurfaceComponentTemplateExport(SurfaceComponentTemplate template) {
        this.id = template.getId();
        this.htmlContent = template.getHtmlContent();
        this.type = template.getType();
        // The property names go into a new HashSet, so adding to or removing from this set later
        // leaves the template's own set unchanged. A null set stays null rather than becoming
        // empty.
        this.surfaceComponentProperties = template.getSurfaceComponentProperties() != null
                ? new HashSet<>(template.getSurfaceComponentProperties()) : null;
        this.multipleInstancesPerPage = template.getMultipleInstancesPerPage();
        this.multipleInstancesPerApp = template.getMultipleInstancesPerApp();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public TemplateType getType() {
        return type;
    }

    public void setType(TemplateType type) {
        this.type = type;
    }

    public Set<String> getSurfaceComponentProperties() {
        return surfaceComponentProperties;
    }

    public void setSurfaceComponentProperties(Set<String> surfaceComponentProperties) {
        this.surfaceComponentProperties = surfaceComponentProperties;
    }

    public Boolean getMultipleInstancesPerPage() {
        return multipleInstancesPerPage;
    }

    public void setMultipleInstancesPerPage(Boolean multipleInstancesPerPage) {
        this.multipleInstancesPerPage = multipleInstancesPerPage;
    }

    public Boolean getMultipleInstancesPerApp() {
        return multipleInstancesPerApp;
    }

    public void setMultipleInstancesPerApp(Boolean multipleInstancesPerApp) {
        this.multipleInstancesPerApp = multipleInstancesPerApp;
    }
}
