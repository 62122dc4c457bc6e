/*
 * Maps one row of system_parameter_definition, which describes a system parameter rather than
 * holding its current value: its type, default, validation text, display order and flags. The key
 * is a string chosen by the caller, not a generated number. The full constructor sets every field
 * except visibility.
 */
package com.raltarel.qp.core.domain.param;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "system_parameter_definition")
public class SystemParameterDefinitionJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No generator is declared, so the id must be set before the entity is persisted. Reusing an
     * existing id addresses the same row.
     */
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "override")
    private boolean override;

    /**
     * Starts true, and the full constructor leaves it alone, so a definition built either way
     * stays visible until setVisible(false) is called. A row loaded from the database takes the
     * stored value instead.
     */
    @Column(name = "visible")
    private boolean visible = true;

    @Column(name = "central")
    private boolean central;

    /**
     * Stored as the constant's name, so renaming a ValueType constant leaves existing rows
     * unmatched, while reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private ValueType type;

    @Column(name = "view_index")
    private Integer viewIndex;

    /**
     * The default value and the extra data are large text columns, kept here as raw strings with
     * no parsing.
     */
    @Lob
    @Column(name = "default_value")
    private String defaultValue;

    @Column(name = "validation")
    private String validation;

    @Lob
    @Column(name = "extra")
    private String extra;

    /**
     * The kind of value a parameter holds, which decides how it is edited.
     */
    public enum ValueType {
        STRING, INTEGER, BOOLEAN, OPTION, MULTI_OPTION, PASSWORD
    }

    public SystemParameterDefinitionJpa() {
    }

    /**
     * Mind the argument order: central comes last, after extra, although the field is declared
     * before type.
     */
    public SystemParameterDefinitionJpa(String id, boolean override, ValueType type, Integer viewIndex, String defaultValue,
            String validation, String extra, boolean central) {
        this.id = id;
        this.override = override;
        this.type = type;
        this.viewIndex = viewIndex;
        this.defaultValue = defaultValue;
        this.validation = validation;
        this.extra = extra;
        this.central = central;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isCentral() {
        return central;
    }

    public void setCentral(boolean central) {
        this.central = central;
    }

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
