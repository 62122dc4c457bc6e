/*
 * Persists a named branch profile in branch_profiles, and no two profiles may share a name. The
 * profile owns its equipment profiles: saving or deleting it cascades to them, and one taken out
 * of the list is deleted on flush. Branches only point at the profile. The branches list mirrors
 * the foreign key they hold and is not cascaded.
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
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "branch_profiles")
public class BranchProfileJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from the shared id_gen table, in the row keyed branch_profiles; with allocationSize
     * 50 the provider reserves ids in blocks of 50, so saved ids can show gaps.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "branch_profiles", allocationSize = 50)
    private Integer id;

    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Inverse side of BranchJpa.branchProfile: the foreign key is written only from the branch, so
     * adding a branch to this list alone leaves its row unchanged; set the branch's field too.
     */
    @OneToMany(mappedBy = "branchProfile")
    private List<BranchJpa> branches = new ArrayList<>();

    /**
     * Cascade ALL with orphanRemoval: removing an equipment profile from this list deletes it, and
     * each one added must also have its branchProfile set, since that side owns the column.
     */
    @OneToMany(mappedBy = "branchProfile", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<EquipmentProfileJpa> equipmentProfiles = new ArrayList<>();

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

    public List<BranchJpa> getBranches() {
        return branches;
    }

    public void setBranches(List<BranchJpa> branches) {
        this.branches = branches;
    }

    public List<EquipmentProfileJpa> getEquipmentProfiles() {
        return equipmentProfiles;
    }

    public void setEquipmentProfiles(List<EquipmentProfileJpa> equipmentProfiles) {
        this.equipmentProfiles = equipmentProfiles;
    }
}
