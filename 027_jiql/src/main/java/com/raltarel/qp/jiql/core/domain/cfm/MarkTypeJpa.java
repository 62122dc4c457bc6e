/*
 * Maps a mark type of one branch to the cached cfm_mark_type table. The getters for id, name and
 * description fulfil the MarkType interface, while the orig id and branch accessors belong to the
 * entity alone. The annotations sit on the fields, so the JPA provider reads and writes the fields
 * directly rather than going through the accessors.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.jiql.core.domain.BranchJpa;

import javax.persistence.Cacheable;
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
 * Type of marks of a branch; the orig id is the id of the mark type on central.
 */
@Entity
@Table(name = "cfm_mark_type")
@Cacheable
public class MarkTypeJpa implements MarkType {

    /**
     * The id comes from the mark_types row of the shared id_gen table. An allocationSize of 1
     * means each insert reads and bumps that row once, so ids rise by one and no block of ids is
     * reserved in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
    @TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "mark_types", allocationSize = 1)
    private Integer id;

    @Column(name = "orig_id")
    private Integer origId;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * A many-to-one is fetched eagerly by JPA default, so loading a mark type also loads its
     * branch.
     */
    @ManyToOne
    @JoinColumn(name = "branch_id")
    private BranchJpa branch;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BranchJpa getBranch() {
        return branch;
    }

    public void setBranch(BranchJpa branch) {
        this.branch = branch;
    }
}
