/*
 * Persists a unit defined in an equipment profile, built on a required global unit. It keeps its
 * own name and description. It owns its parameters through the profile_unit_unit_param join table
 * and deletes any parameter removed from the list. Through the Unit interface it reports the
 * global unit as its parent. Branch units in turn report it as their parent and take their name
 * from it.
 */
package com.raltarel.qp.core.domain.cfm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "profile_unit")
public class ProfileUnitJpa implements Serializable, Unit {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn from the id_gen row keyed profile_units, in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "profile_units", allocationSize = 50)
    private Integer id;

    /**
     * Not unique: several profile units may share a name, and every branch unit built on this one
     * returns this value from its getName.
     */
    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Required and not cascaded: the global unit must already be persisted before this unit is
     * flushed.
     */
    @ManyToOne
    @JoinColumn(name = "global_unit_id", nullable = false)
    private GlobalUnitJpa globalUnit;

    /**
     * Kept in its own join table, apart from the branch units' parameters; cascade ALL and
     * orphanRemoval tie each listed parameter's life to this profile unit.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinTable(name = "profile_unit_unit_param", joinColumns = { @JoinColumn(name = "profile_unit_id") }, inverseJoinColumns = { @JoinColumn(name = "unit_parameter_id") })
    private List<UnitParameterJpa> parameters = new ArrayList<>();

    /**
     * A profile unit is made from its global unit.
     */
    @Override
    public Unit getParent() {
        // Returns null until a global unit is set, although the column requires one before the
        // unit can be saved.
        return globalUnit;
    }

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

    public GlobalUnitJpa getGlobalUnit() {
        return globalUnit;
    }

    public void setGlobalUnit(GlobalUnitJpa globalUnit) {
        this.globalUnit = globalUnit;
    }

    public List<UnitParameterJpa> getParameters() {
        return parameters;
    }

    public void setParameters(List<UnitParameterJpa> parameters) {
        this.parameters = parameters;
    }
}
