/*
 * Maps one row of branch_parameter: a parameter definition keyed by its string key, with a
 * validation pattern and a view index. Because the key is the primary key, findBranchParameter in
 * BranchJpaDao matches at most one row. BranchParameterValueJpa rows refer to a definition through
 * this key.
 */
package com.raltarel.qp.core.domain.cfm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "branch_parameter")
public class BranchParameterJpa {
    @Id
    @Column(name = "parameter_key")
    private String parameterKey;
    @Column(name = "validation_pattern")
    private String validationPattern;
    @Column(name = "view_index")
    private Integer viewIndex;

    public String getParameterKey() {
        return this.parameterKey;
    }

    public void setParameterKey(String key) {
        this.parameterKey = key;
    }

    public String getValidationPattern() {
        return this.validationPattern;
    }

    public void setValidationPattern(String validationPattern) {
        this.validationPattern = validationPattern;
    }

    public Integer getViewIndex() {
        return this.viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }
}
