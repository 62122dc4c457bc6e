package com.raltarel.qp.api.domain;

import com.raltarel.qp.core.domain.se.TemplateType;

import java.io.Serializable;
import java.util.Set;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape, and any change to
 * fields or methods breaks reading earlier serialized forms.
 */
public class SurfaceComponentTemplateDto implements Serializable {
    private Long id;
    private String htmlContent;
    /**
     * The set is held by reference, and the getter returns it unchanged.
     */
    private Set<String> surfaceComponentProperties;
    /**
     * Boxed flags: null means not set and must be handled apart from false.
     */
    private Boolean multipleInstancesPerPage;
    private Boolean multipleInstancesPerApp;
    private TemplateType type;

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the htmlContent
     */
    public String getHtmlContent() {
        return htmlContent;
    }

    /**
     * @param htmlContent the htmlContent to set
     */
    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    /**
     * @return the type
     */
    public TemplateType getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(TemplateType type) {
        this.type = type;
    }

    /**
     * @return the surfaceComponentProperties
     */
    public Set<String> getSurfaceComponentProperties() {
        return surfaceComponentProperties;
    }

    /**
     * @param surfaceComponentProperties the surfaceComponentProperties to set
     */
    public void setSurfaceComponentProperties(Set<String> surfaceComponentProperties) {
        this.surfaceComponentProperties = surfaceComponentProperties;
    }

    /**
     * @return the multipleInstancesPerPage
     */
    public Boolean getMultipleInstancesPerPage() {
        return multipleInstancesPerPage;
    }

    /**
     * @param multipleInstancesPerPage the multipleInstancesPerPage to set
     */
    public void setMultipleInstancesPerPage(Boolean multipleInstancesPerPage) {
        this.multipleInstancesPerPage = multipleInstancesPerPage;
    }

    /**
     * @return the multipleInstancesPerApp
     */
    public Boolean getMultipleInstancesPerApp() {
        return multipleInstancesPerApp;
    }

    /**
     * @param multipleInstancesPerApp the multipleInstancesPerApp to set
     */
    public void setMultipleInstancesPerApp(Boolean multipleInstancesPerApp) {
        this.multipleInstancesPerApp = multipleInstancesPerApp;
    }
}
