/*
 * Persists one unit set up at a branch, built on a profile unit it must reference. It keeps a unit
 * count and a disabled flag. It owns its unit parameters through the branch_unit_unit_param join
 * table, and it owns identifiers that point back to it; both lists cascade and delete removed
 * elements. Its name is not stored but read from the profile unit. Through the Unit interface it
 * reports that profile unit as its parent, so the chain runs branch unit, profile unit, global
 * unit.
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
@Table(name = "branch_unit")
public class BranchUnitJpa implements Serializable, Unit {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn from the id_gen row keyed branch_units, in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "branch_units", allocationSize = 50)
    private Integer id;

    @Column(name = "number_of_units")
    private Integer numberOfUnits;

    /**
     * Starts as false on new instances, but a NULL column read from the database overwrites it
     * with null, so unboxing the result of getDisabled can throw.
     */
    @Column(name = "disabled")
    private Boolean disabled = false;

    /**
     * Required, and not cascaded: the profile unit must already be persisted before this unit is
     * flushed.
     */
    @ManyToOne
    @JoinColumn(name = "profile_unit_id", nullable = false)
    private ProfileUnitJpa profileUnit;

    /**
     * Unidirectional through a join table, so UnitParameterJpa holds no back reference; removing a
     * parameter from the list drops its link and, through orphanRemoval, the parameter itself.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinTable(name = "branch_unit_unit_param", joinColumns = { @JoinColumn(name = "branch_unit_id") }, inverseJoinColumns = { @JoinColumn(name = "unit_parameter_id") })
    private List<UnitParameterJpa> parameters = new ArrayList<>();

    /**
     * Inverse side of BranchUnitIdentifierJpa.branchUnit: set that field on each identifier added
     * here, or its foreign key is not written.
     */
    @OneToMany(mappedBy = "branchUnit", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<BranchUnitIdentifierJpa> identifiers = new ArrayList<>();

    /**
     * A branch unit takes its name from its profile unit.
     */
    public String getName() {
        // Returns null while no profile unit is set, as on a freshly constructed instance, rather
        // than throwing.
        return profileUnit != null ? profileUnit.getName() : null;
    }

    /**
     * A branch unit is made from its profile unit.
     */
    @Override
    public Unit getParent() {
        return profileUnit;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getNumberOfUnits() {
        return numberOfUnits;
    }

    public void setNumberOfUnits(Integer numberOfUnits) {
        this.numberOfUnits = numberOfUnits;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public ProfileUnitJpa getProfileUnit() {
        return profileUnit;
    }

    public void setProfileUnit(ProfileUnitJpa profileUnit) {
        this.profileUnit = profileUnit;
    }

    public List<UnitParameterJpa> getParameters() {
        return parameters;
    }

    public void setParameters(List<UnitParameterJpa> parameters) {
        this.parameters = parameters;
    }

    public List<BranchUnitIdentifierJpa> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(List<BranchUnitIdentifierJpa> identifiers) {
        this.identifiers = identifiers;
    }
}
