/*
 * Persists a named template for a unit: its UnitType, a version string, a default and a maximum
 * number of units, and a large text payload. No two templates may share a name. Nothing here links
 * the template to other entities or checks that the default count stays within the maximum.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.UnitType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "unit_template")
public class UnitTemplateJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn from the id_gen row keyed unit_templates, in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "unit_templates", allocationSize = 50)
    private Integer id;

    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Stored by UnitType constant name, so renaming a constant leaves saved rows that no longer
     * match.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "unit_type")
    private UnitType unitType;

    /**
     * Free text, neither parsed nor compared here.
     */
    @Column(name = "unit_version")
    private String unitVersion;

    /**
     * Both counts are nullable Integer values, so unboxing an unset one to int throws
     * NullPointerException.
     */
    @Column(name = "default_no_of_units")
    private Integer defaultNoOfUnits;

    @Column(name = "max_no_of_units")
    private Integer maxNoOfUnits;

    @Lob
    @Column(name = "data")
    private String data;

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

    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public String getUnitVersion() {
        return unitVersion;
    }

    public void setUnitVersion(String unitVersion) {
        this.unitVersion = unitVersion;
    }

    public Integer getDefaultNoOfUnits() {
        return defaultNoOfUnits;
    }

    public void setDefaultNoOfUnits(Integer defaultNoOfUnits) {
        this.defaultNoOfUnits = defaultNoOfUnits;
    }

    public Integer getMaxNoOfUnits() {
        return maxNoOfUnits;
    }

    public void setMaxNoOfUnits(Integer maxNoOfUnits) {
        this.maxNoOfUnits = maxNoOfUnits;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
