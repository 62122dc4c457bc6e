/*
 * An enum that implements SurfaceComponent but declares no constants, so it has no instances and
 * its constructor never runs. The constructor would store a template type, HTML content, a set of
 * property names and two flags for multiple instances per page and per app. Every accessor ignores
 * those fields: each getter returns null and each setter does nothing.
 */
package com.raltarel.qp.core.domain.se;

import java.util.Set;

public enum SurfaceEditorComponent implements SurfaceComponent {
    ;

    private TemplateType type;
    private String htmlContent;
    private Set<String> surfaceComponentProperties;
    private Boolean multipleInstancesPerPage;
    private Boolean multipleInstancesPerApp;

    private SurfaceEditorComponent(TemplateType type, String htmlContent, Set<String> surfaceComponentProperties,
        Boolean multipleInstancesPerPage, Boolean multipleInstancesPerApp) {
        this.htmlContent = htmlContent;
        this.type = type;
        this.surfaceComponentProperties = surfaceComponentProperties;
        this.multipleInstancesPerPage = multipleInstancesPerPage;
        this.multipleInstancesPerApp = multipleInstancesPerApp;
    }

    /**
     * Like the other getters, this returns null whatever was passed to the constructor.
     */
    @Override
    public Long getId() {
        return null;
    }

    /**
     * Has no effect; the id is not stored anywhere.
     */
    @Override
    public void setId(Long id) {

    }

    @Override
    public String getHtmlContent() {
        return null;
    }

    @Override
    public void setHtmlContent(String htmlContent) {

    }

    @Override
    public TemplateType getType() {
        return null;
    }

    @Override
    public void setType(TemplateType type) {

    }

    @Override
    public Set<String> getSurfaceComponentProperties() {
        return null;
    }

    @Override
    public void setSurfaceComponentProperties(Set<String> surfaceComponentProperties) {

    }

    @Override
    public Boolean getMultipleInstancesPerPage() {
        return null;
    }

    @Override
    public void setMultipleInstancesPerPage(Boolean multipleInstancesPerPage) {
    }

    @Override
    public Boolean getMultipleInstancesPerApp() {
        return null;
    }

    @Override
    public void setMultipleInstancesPerApp(Boolean multipleInstancesPerApp) {
    }
}
