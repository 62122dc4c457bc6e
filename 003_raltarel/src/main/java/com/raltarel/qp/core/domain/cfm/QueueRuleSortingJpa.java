/*
 * Maps a row of queue_rule_sortings that ties one queue to one calling rule at a queueOrder
 * position, so a rule's queues can be read back in a set order.
 */
package com.raltarel.qp.core.domain.cfm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "queue_rule_sortings")
public class QueueRuleSortingJpa {

    /**
     * The mapping annotations sit on the getters, so JPA accesses these values through the getter
     * and setter pairs rather than through the fields.
     */
    private Integer id;
    private QueueJpa queue;
    private CallingRuleJpa rule;
    private Integer queueOrder;

    // ==========================
    //  Getters and Setters
    //--------------------------

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "queue_rule_sortings", allocationSize = 50)
    public Integer getId() {
        // Ids come from the queue_rule_sortings row of the id_gen table and are reserved 50 at a
        // time.
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @ManyToOne
    public QueueJpa getQueue() {
        return queue;
    }

    public void setQueue(QueueJpa queue) {
        this.queue = queue;
    }

    @ManyToOne
    public CallingRuleJpa getRule() {
        return rule;
    }

    public void setRule(CallingRuleJpa rule) {
        this.rule = rule;
    }

    /**
     * Sort key that QueueRuleSortingJpaDao orders by, ascending, when it lists a rule's queues.
     */
    @Column(name = "queue_order")
    public Integer getQueueOrder() {
        return queueOrder;
    }

    public void setQueueOrder(Integer queueOrder) {
        this.queueOrder = queueOrder;
    }
}
