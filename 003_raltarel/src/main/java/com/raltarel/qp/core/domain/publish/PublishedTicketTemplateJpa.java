/*
 * Maps a row of published_ticket_template that ties a published template to the branch profile it
 * belongs to. The entity carries only its id and that link.
 */
package com.raltarel.qp.core.domain.publish;

import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;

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
@Table(name = "published_ticket_template")
public class PublishedTicketTemplateJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from the 'published_ticket_templates' row of id_gen, 50 reserved per fetch.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "published_ticket_templates", allocationSize = 50)
    private Integer id;

    /**
     * The join column is mapped as not null, so the branch profile must be set before the row is
     * saved. Many templates may share one profile.
     */
    @ManyToOne
    @JoinColumn(name = "branch_profile_id", nullable = false)
    private BranchProfileJpa branchProfileJpa;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public BranchProfileJpa getBranchProfileJpa() {
        return branchProfileJpa;
    }

    public void setBranchProfileJpa(BranchProfileJpa branchProfileJpa) {
        this.branchProfileJpa = branchProfileJpa;
    }
}
