/*
 * JPA entity for one row linking a user to a branch string. It is the owning side of the user's
 * branchIds relation, so user_id is written from this entity's user field. That field must be set,
 * because the column is not nullable.
 */
package com.raltarel.qp.jiql.core.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * One branch a user may work in. The branch id is kept as text, because "*" stands for all
 * branches.
 */
@Entity
@Table(name = "user_branches")
public class QPUserBranchIdJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Drawn from the shared id_gen table under the user_branches key, one row update per new
     * entity, because allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
    @TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "user_branches", allocationSize = 1)
    private Integer id;

    @Column(name = "branch")
    private String branchId;

    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    private QPUserJpa user;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getBranchId() {
        return branchId;
    }

    /**
     * Field access applies to this entity, so JPA ignores the setter's name; callers pair
     * setBranch with getBranchId.
     */
    public void setBranch(String branchId) {
        this.branchId = branchId;
    }

    public QPUserJpa getUser() {
        return user;
    }

    public void setUser(QPUserJpa user) {
        this.user = user;
    }
}
