/*
 * Maps the cfm_queue_to_pp table to a JPA entity whose rows pair a queue ID with a presentation
 * point ID inside a branch. It stores plain numeric IDs, not entity references, so no joins or
 * cascades follow from it. Annotations on getters give property access.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name="cfm_queue_to_pp")
@Cacheable
public class QueueToPresentationPointJpa implements QueueToPresentationPoint {
    private Integer id;
    private Long queueId;
    private Long presentationPointId;
    private Integer branchId;
    
    /**
     * Ids come from the id_gen row keyed queue_to_presentation_point, one value per insert.
     */
    @Override
    @GeneratedValue(strategy=GenerationType.TABLE, generator="jiql_seq_table")
    @TableGenerator(name="jiql_seq_table",
                    table="id_gen",
                    pkColumnName="id_name",
                    valueColumnName="id_val",
                    pkColumnValue="queue_to_presentation_point",
                    allocationSize=1
                    )
    @Id
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    @Column(name = "queue_id")
    public Long getQueueId() {
        return queueId;
    }

    @Override
    public void setQueueId(final Long queueId) {
        this.queueId = queueId;
    }

    /**
     * The presentation point ID lives in the display_id column; JPQL must name the property
     * presentationPointId, not the column.
     */
    @Override
    @Column(name = "display_id")
    public Long getPresentationPointId() {
        return presentationPointId;
    }

    @Override
    public void setPresentationPointId(final Long presentationPointId) {
        this.presentationPointId = presentationPointId;
    }

    @Override
    @Column(name = "branch_id")
    public Integer getBranchId() {
        return branchId;
    }

    @Override
    public void setBranchId(final Integer branchId) {
        this.branchId = branchId;
    }

}
