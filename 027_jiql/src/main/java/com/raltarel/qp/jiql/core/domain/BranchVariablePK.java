/*
 * Embeddable composite key made of a branch id and a variable name. equals and hashCode both use
 * the two parts with null-tolerant comparison. JPA needs this to match keys, and it also lets the
 * key be used in hashed collections.
 */
package com.raltarel.qp.jiql.core.domain;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a branch variable: branch id plus variable name.
 */
@Embeddable
public class BranchVariablePK implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer branchId;
    private String variableName;

    @Column(name = "branch_id")
    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    @Column(name = "variable_name")
    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BranchVariablePK)) {
            return false;
        }
        BranchVariablePK that = (BranchVariablePK) o;
        // Two keys with both parts null are equal. Names compare case-sensitively, so (1, "x")
        // equals (1, "x") but not (1, "X").
        return Objects.equals(branchId, that.branchId) && Objects.equals(variableName, that.variableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(branchId, variableName);
    }
}
