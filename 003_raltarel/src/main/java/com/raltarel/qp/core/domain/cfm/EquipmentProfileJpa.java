/*
 * Persists a named equipment profile that belongs to exactly one branch profile and owns the
 * profile units it is made of. The branch profile cascades to it, but this side holds the foreign
 * key, so setBranchProfile must be called for the link to be stored. Its units live in the
 * equipment_profile_unit join table and are deleted with the profile or when removed from the
 * list. Branches only reference it.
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
@Table(name = "equipment_profile")
public class EquipmentProfileJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn from the id_gen row keyed equipment_profiles, in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "equipment_profiles", allocationSize = 50)
    private Integer id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Owning side of BranchProfileJpa.equipmentProfiles: required, and the only side whose value
     * reaches the branch_profile_id column.
     */
    @ManyToOne
    @JoinColumn(name = "branch_profile_id", nullable = false)
    private BranchProfileJpa branchProfile;

    /**
     * Unidirectional, so ProfileUnitJpa has no field naming its equipment profile; with cascade
     * ALL and orphanRemoval, each listed unit is saved and deleted along with this profile, and a
     * unit dropped from the list is deleted.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinTable(name = "equipment_profile_unit", joinColumns = { @JoinColumn(name = "equipment_profile_id") }, inverseJoinColumns = { @JoinColumn(name = "profile_unit_id") })
    private List<ProfileUnitJpa> units = new ArrayList<>();

    /**
     * Inverse side of BranchJpa.equipmentProfile with no cascade: branches are neither saved nor
     * removed with the profile, and the link is changed from the branch side.
     */
    @OneToMany(mappedBy = "equipmentProfile")
    private List<BranchJpa> branches = new ArrayList<>();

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

    public BranchProfileJpa getBranchProfile() {
        return branchProfile;
    }

    public void setBranchProfile(BranchProfileJpa branchProfile) {
        this.branchProfile = branchProfile;
    }

    public List<ProfileUnitJpa> getUnits() {
        return units;
    }

    public void setUnits(List<ProfileUnitJpa> units) {
        this.units = units;
    }

    public List<BranchJpa> getBranches() {
        return branches;
    }

    public void setBranches(List<BranchJpa> branches) {
        this.branches = branches;
    }
}
