/*
 * Maps one row of branch_unit_identifiers: a required name and logic id tied to exactly one branch
 * unit through branch_unit_id. The mapping annotations sit on the getters, so JPA uses property
 * access and moves state through these getters and setters.
 */
package com.raltarel.qp.core.domain.cfm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "branch_unit_identifiers")
public class BranchUnitIdentifierJpa {

    private Integer id;
    private String name;
    private Integer logicId;
    private BranchUnitJpa branchUnit;

    /**
     * Ids come from the id_gen table row keyed branch_unit_identifiers. With allocationSize 50 the
     * provider reserves ids in blocks of 50, so stored ids can have gaps.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen",
            pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "branch_unit_identifiers",
            allocationSize = 50)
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

    @Column(name = "logic_id", nullable = false)
    public Integer getLogicId() {
        return logicId;
    }

    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

    /**
     * optional = false makes the branch unit mandatory. LAZY means it is loaded on first access,
     * which needs an open persistence context.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "branch_unit_id")
    public BranchUnitJpa getBranchUnit() {
        return branchUnit;
    }

    public void setBranchUnit(BranchUnitJpa branchUnit) {
        this.branchUnit = branchUnit;
    }
}
