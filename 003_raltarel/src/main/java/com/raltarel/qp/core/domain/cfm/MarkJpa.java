/*
 * Persists one mark: a named value with an optional integer code that belongs to a mark type. The
 * mark type owns its marks and cascades to them. This side holds mark_type_id, so setMarkType must
 * be called whenever a mark is added to a type's list.
 */
package com.raltarel.qp.core.domain.cfm;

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

@Entity
@Table(name = "mark")
public class MarkJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn from the id_gen row keyed marks, in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "marks", allocationSize = 50)
    private Integer id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Nullable, and nothing here checks the code against the useCode flag of the mark's type.
     */
    @Column(name = "code")
    private Integer code;

    /**
     * Required, and the owning side of MarkTypeJpa.marks; a mark without a type cannot be flushed.
     */
    @ManyToOne
    @JoinColumn(name = "mark_type_id", nullable = false)
    private MarkTypeJpa markType;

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

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public MarkTypeJpa getMarkType() {
        return markType;
    }

    public void setMarkType(MarkTypeJpa markType) {
        this.markType = markType;
    }
}
