/*
 * JPA entity for a mark, mapped by field access, pointing at a required mark type and an optional
 * branch. Its id comes from the marks key of the shared id_gen table. Equality is by content
 * rather than by row id, so a mark built from incoming data can match a stored one whatever its
 * branch or id.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.jiql.core.domain.BranchJpa;

import java.util.Objects;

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
 * A mark of a mark type in a branch.
 */
@Entity
@Table(name = "cfm_mark")
@Cacheable
public class MarkJpa implements Mark {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
    @TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "marks", allocationSize = 1)
    private Integer id;

    @Column(name = "orig_id")
    private Integer origId;

    @Column(name = "code")
    private Integer code;

    @Column(name = "name")
    private String name;

    @ManyToOne
    @JoinColumn(name = "mark_type_id", nullable = false)
    private MarkTypeJpa markType;

    /**
     * Not declared non-nullable, so a mark may have no branch.
     */
    @ManyToOne
    @JoinColumn(name = "branch_id")
    private BranchJpa branch;

    public MarkJpa() {
    }

    public MarkJpa(Integer origId, Integer code, String name, MarkTypeJpa markType, BranchJpa branch) {
        this.origId = origId;
        this.code = code;
        this.name = name;
        this.markType = markType;
        this.branch = branch;
    }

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
    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public MarkTypeJpa getMarkType() {
        return markType;
    }

    public void setMarkType(MarkTypeJpa markType) {
        this.markType = markType;
    }

    public BranchJpa getBranch() {
        return branch;
    }

    public void setBranch(BranchJpa branch) {
        this.branch = branch;
    }

    /**
     * Equal when orig id, code, name and mark type id are equal; the row id and branch are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MarkJpa)) {
            return false;
        }
        MarkJpa that = (MarkJpa) o;
        // Mark types are compared by their ids through markTypeId, so two different MarkTypeJpa
        // objects with the same id match, and two marks without a type also match.
        return Objects.equals(origId, that.getOrigId()) && Objects.equals(code, that.getCode())
                && Objects.equals(name, that.getName()) && Objects.equals(markTypeId(markType), markTypeId(that.getMarkType()));
    }

    @Override
    public int hashCode() {
        // Leaves out the mark type but stays consistent with equals, since equal marks still share
        // orig id, code and name; marks that differ only by type share a hash.
        return Objects.hash(origId, code, name);
    }

    /**
     * Null-tolerant, so equals also works while a mark type is unset.
     */
    private static Integer markTypeId(MarkTypeJpa markType) {
        return markType == null ? null : markType.getId();
    }
}
