/*
 * Editable unit type passed between the server and the GWT client. It holds its own id, name,
 * description and type, and copies of its template's name, description and version. It also holds
 * two lists for parameters and unit identifiers. The validation rules on name report message keys
 * rather than text, and UnitTypeComparator sorts these objects by name.
 */
package com.raltarel.q.administration.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * A unit type (global unit) made from a unit template, with its parameters and unit identifiers.
 */
public class UnitTypeUI implements IsSerializable {

    private Integer id;
    /**
     * The name must be non-null and 1 to 100 characters long. For example, "" fails Size with
     * error.gui.name.length.invalid, and null fails NotNull with error.gui.name.required.
     */
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String name;
    private String description;
    private String type;
    /**
     * These three template fields are kept apart from this type's own name and description;
     * nothing here copies one into the other.
     */
    private String templateName;
    private String templateDescription;
    private String templateVersion;
    /**
     * Both lists start empty, so a new object never returns null from their getters.
     */
    private List<UnitParameterUI> parameters = new ArrayList<UnitParameterUI>();
    private List<UnitIdentifierUI> unitIdentifiers = new ArrayList<UnitIdentifierUI>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateDescription() {
        return templateDescription;
    }

    public void setTemplateDescription(String templateDescription) {
        this.templateDescription = templateDescription;
    }

    public String getTemplateVersion() {
        return templateVersion;
    }

    public void setTemplateVersion(String templateVersion) {
        this.templateVersion = templateVersion;
    }

    public List<UnitParameterUI> getParameters() {
        return parameters;
    }

    /**
     * Stores the given list as it is, null included, so this object then shares that list with the
     * caller.
     */
    public void setParameters(List<UnitParameterUI> parameters) {
        this.parameters = parameters;
    }

    public List<UnitIdentifierUI> getUnitIdentifiers() {
        return unitIdentifiers;
    }

    /**
     * Like setParameters, this keeps the caller's list rather than a copy.
     */
    public void setUnitIdentifiers(List<UnitIdentifierUI> unitIdentifiers) {
        this.unitIdentifiers = unitIdentifiers;
    }
}
