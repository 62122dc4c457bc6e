/*
 * JPA entity for a named work profile in work_profiles, owned by exactly one branch profile and
 * holding an ordered list of calling rules linked through the work_profile_rules join table.
 */
package com.raltarel.qp.core.domain.cfm;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "work_profiles")
public class WorkProfileJpa {

    private Integer id;
    private String name;
    /**
     * Required: the branch_profile_id join column is not nullable, so a work profile cannot be
     * saved without one.
     */
    private BranchProfileJpa branchProfile;
    private List<CallingRuleJpa> rules;

    /**
     * allocationSize 1 makes each new id take its own update of the work_profiles row in id_gen,
     * with no block of ids held in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(
            name = "central_seq_table",
            table = "id_gen",
            pkColumnName = "id_name",
            valueColumnName = "id_val",
            pkColumnValue = "work_profiles",
            allocationSize = 1)

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "name", nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    //
    // Relationships
    //
    @ManyToOne
    @JoinColumn(name = "branch_profile_id", nullable = false)
    public BranchProfileJpa getBranchProfile() {
        return branchProfile;
    }

    public void setBranchProfile(BranchProfileJpa branchProfile) {
        this.branchProfile = branchProfile;
    }

    /**
     * Rules load eagerly with the profile, sorted by rule id, and deleting a work profile also
     * removes its rules through CascadeType.REMOVE.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    @OrderBy("id ASC")
    @JoinTable(
            name = "work_profile_rules",
            joinColumns =
            @JoinColumn(name = "work_profile_id"),
            inverseJoinColumns =
            @JoinColumn(name = "rule_id")
    )
    public List<CallingRuleJpa> getRules() {
        return rules;
    }

    public void setRules(List<CallingRuleJpa> rules) {
        this.rules = rules;
    }

}
