/*
 * Holds four strings describing a unit type so they can travel over GWT RPC. The class has no
 * logic, and every field stays null until its setter is called, so readers must allow for any of
 * them being absent.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A unit type offered when adding a unit to an equipment profile.
 */
public class BasicUnitTypeUI implements IsSerializable {

    private String name;
    private String description;
    /**
     * The template name and version are separate strings. Nothing here ties one to the other or
     * checks their format.
     */
    private String templateName;
    private String templateVersion;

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

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateVersion() {
        return templateVersion;
    }

    public void setTemplateVersion(String templateVersion) {
        this.templateVersion = templateVersion;
    }
}
