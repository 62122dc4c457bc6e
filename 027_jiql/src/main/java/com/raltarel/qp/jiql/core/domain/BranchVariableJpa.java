/*
 * Maps one text value per branch and variable name to table cm_branch_variable. The branch id and
 * name live in an embedded BranchVariablePK, so that pair is the primary key. The convenience
 * getters and setters read and write through the key object and are marked transient so the
 * columns are not mapped twice. The value itself is mapped as a large text column.
 */
package com.raltarel.qp.jiql.core.domain;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table(name="cm_branch_variable")
@Cacheable
public class BranchVariableJpa implements Serializable, BranchVariable {

    private static final long serialVersionUID = 1L;

    /**
     * Created up front so the constructor and the branch and name setters can write into it
     * without a null check; setPrimaryKey replaces it entirely.
     */
    private BranchVariablePK primaryKey = new BranchVariablePK();
    private String variableValue;

    public BranchVariableJpa() {
    }

    public BranchVariableJpa(Integer branchId, String variableName, String variableValue) {
        primaryKey.setBranchId(branchId);
        primaryKey.setVariableName(variableName);
        this.variableValue = variableValue;
    }
    
    /**
     * Because the id annotation is on a getter, JPA uses property access for this entity, and
     * mappings are read from getters rather than fields.
     */
    @EmbeddedId
    public BranchVariablePK getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(BranchVariablePK primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	@Transient
    public Integer getBranchId() {
		return primaryKey.getBranchId();
	}
    
    public void setBranchId(Integer branchId) {
    	this.primaryKey.setBranchId(branchId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	@Transient
    public String getVariableName() {
		return primaryKey.getVariableName();
	}

    public void setVariableName(String variableName) {
    	this.primaryKey.setVariableName(variableName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name="variable_value")
    public String getVariableValue() {
        return variableValue;
    }

    public void setVariableValue(String value) {
        this.variableValue = value;
    }

}
