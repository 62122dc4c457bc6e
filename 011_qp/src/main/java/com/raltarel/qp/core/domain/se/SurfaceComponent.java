/*
 * Bean-style contract for a surface component: an id, HTML content, a template type, a set of
 * property strings, and two Boolean flags for multiple instances per page and per app.
 */
package com.raltarel.qp.core.domain.se;

import java.util.Set;

public interface SurfaceComponent {

    Long getId();

    void setId(Long id);

    String getHtmlContent();

    void setHtmlContent(String htmlContent);

    TemplateType getType();

    void setType(TemplateType type);

    Set<String> getSurfaceComponentProperties();

    void setSurfaceComponentProperties(Set<String> surfaceComponentProperties);

    Boolean getMultipleInstancesPerPage();

    void setMultipleInstancesPerPage(Boolean multipleInstancesPerPage);

    Boolean getMultipleInstancesPerApp();

    void setMultipleInstancesPerApp(Boolean multipleInstanceInApp);
}
