/*
 * Maps one row of branch_parameter_value, which holds the value of one parameter for one branch.
 * Many-to-one joins on branch_id and branch_parameter_id link it to the branch and the parameter.
 * BranchJpaDao reads these rows by parameter key to fill in addresses and cities in branch lists.
 */
package com.raltarel.qp.core.domain.cfm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "branch_parameter_value")
public class BranchParameterValueJpa {
    /**
     * Ids come from the id_gen table row named branch_parameter_value. With allocationSize 50 the
     * provider reserves ids in blocks of fifty, so stored ids can have gaps.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "branch_parameter_value", allocationSize = 50)
    private Integer id;
    @ManyToOne(targetEntity = BranchJpa.class)
    @JoinColumn(name = "branch_id")
    private BranchJpa branch;
    @ManyToOne(targetEntity = BranchParameterJpa.class)
    @JoinColumn(name = "branch_parameter_id")
    private BranchParameterJpa branchParameter;
    @Column(name = "parameter_value")
    private String value;

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public BranchJpa getBranch() {
        return this.branch;
    }

    public void setBranch(BranchJpa branch) {
        this.branch = branch;
    }

    public BranchParameterJpa getBranchParameter() {
        return this.branchParameter;
    }

    public void setBranchParameter(BranchParameterJpa branchParameter) {
        this.branchParameter = branchParameter;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
