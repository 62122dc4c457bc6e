package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.cfm.QueueStatus;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * A queue instance represents a simple queue such as priority customer queue or normal customer queue. The queue will
 * contain QueueElement instances in a linked list manner.
 * 
 * id - REQUIRED
 * <p>
 * Each queue must have an identifier that is unique inside a branch
 * 
 * branchId - REQUIRED
 * <p>
 * Each queue must be reference to the parent branch
 * 
 * currentNumber - REQUIRED - Initial value from QueueTemplate
 * <p>
 * Must hold the consecutive number that will be assigned to the next QueueElement
 * 
 * queueTemplate - REQUIRED
 * <p>
 * Holds the information related to the base properties of the queue
 * <p>
 */

@Entity
@Table(name = "cfm_queue")
public class QueueJpa {

    /**
     * Identifier of the corresponding queue.
     */
    @Id
    @Column(name = "id")
    private Long id;

    /**
     * Identifier of the corresponding branch.
     */
    @Index(name = "queue_branch_idx")
    @Column(name = "branch_id")
    private Integer branchId;

    /**
     * The unique ID of the next visit in this queue.
     */
    @Column(name = "current_number")
    private Integer currentNumber = 1;

    /**
     * The queue template referenced by the queue.
     */
    @Index(name = "queue_queue_template_idx")
    @ManyToOne(targetEntity = QueueTemplateJpa.class)
    @JoinColumn(name = "queue_template_id", nullable = false)
    private QueueTemplate queueTemplate;

    /**
     * Null constructor.
     */
    public QueueJpa() {
    }

    /**
     * Create a new queue representation.
     * 
     * @param branchId
     *            the identifier of the branch
     * @param queueTemplate
     *            the QueueTemplate specifying the queue
     */
    public QueueJpa(Integer branchId, QueueTemplateJpa queueTemplate) {
        // Pool queues take their id from the pool, so they must use the three-argument
        // constructor.
        if (queueTemplate.getQueueType() == QueueType.SERVICE_POINT_POOL) {
            throw new IllegalArgumentException(
                    "It is not allowed to use this constructor for a queue template of type 'SERVICE_POINT_POOL'");
        }

        if (queueTemplate.getQueueType() == QueueType.USER_POOL) {
            throw new IllegalArgumentException(
                    "It is not allowed to use this constructor for a queue template of type 'USER_POOL'");
        }
        // The id has no generator and is always assigned here. Without this call the entity could
        // not be persisted.
        this.id = CommonUtil.calculateQueueId(branchId, null, null, queueTemplate);
        this.branchId = branchId;
        this.queueTemplate = queueTemplate;
        // Numbering starts at the template's first number, replacing the field default of 1.
        this.currentNumber = queueTemplate.getFirstNumber();
    }

    /**
     * Create a new queue representation for a service point or user pool.
     * 
     * @param branchId
     *            the identifier of the branch
     * @param queueTemplate
     *            the QueueTemplate specifying the queue
     * @param poolId
     *            Id of the pool, used as queue id
     */
    public QueueJpa(Integer branchId, QueueTemplateJpa queueTemplate, Long poolId) {
        if (queueTemplate.getQueueType() != QueueType.SERVICE_POINT_POOL
                && queueTemplate.getQueueType() != QueueType.USER_POOL) {
            throw new IllegalArgumentException(
                    "This is not a queue template of type 'SERVICE_POINT_POOL' or 'QueueType.USER_POOL'");
        }

        // The pool id becomes the queue id unchanged. A null pool id leaves the queue without an
        // id, and it cannot be persisted.
        id = poolId;

        this.branchId = branchId;
        this.queueTemplate = queueTemplate;
        this.currentNumber = queueTemplate.getFirstNumber();
    }

    /**
     * Create a new queue representation. Only the id is used; the branch id is derived from it.
     * 
     * @param id
     *            queue id
     * @param name
     *            queue name
     * @param maxSize
     *            max number of visit
     * @param status
     *            queue status
     */
    public QueueJpa(Long id, String name, Integer maxSize, QueueStatus status) {
        // currentNumber keeps its default of 1 and queueTemplate stays null. The template column
        // is non-nullable, so it must be set before persisting.
        this.id = id;
        this.branchId = CommonUtil.getBranchId(id);
    }

    /**
     * Get the id of the queue
     * 
     * @return Long the unique identifier of the queue
     */
    public Long getId() {
        // Mapping annotations sit on the fields, so JPA reads and writes the fields directly.
        // These accessors run only for application code.
        return id;
    }

    /**
     * Set id of the queue
     * 
     * @param id
     *            the unique identifier of the queue
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Get the branch id of the queue
     * 
     * @return Integer the branch identifier of the queue
     */
    public Integer getBranchId() {
        return branchId;
    }

    /**
     * Set the branch id of the queue
     * 
     * @param branchId
     *            the branch identifier of the queue
     */
    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    /**
     * Get the current card number a queue element visit will get in this queue.
     * 
     * @return Integer the current card number / visit unique id
     */
    public Integer getCurrentNumber() {
        return currentNumber;
    }

    /**
     * Set the visit number that is threaded to next QueueElement
     * 
     * @param currentNumber
     *            the current card number / visit unique id
     */
    public void setCurrentNumber(Integer currentNumber) {
        this.currentNumber = currentNumber;
    }

    /**
     * Get the corresponding queue template for the queue
     * 
     * @return QueueTemplate the queue template referenced by this queue instance
     */
    public QueueTemplate getQueueTemplate() {
        return queueTemplate;
    }

    /**
     * Set the corresponding queue template for the queue
     * 
     * @param queueTemplate
     *            the queue template representing this instance
     */
    public void setQueueTemplate(QueueTemplate queueTemplate) {
        // The mapping targets QueueTemplateJpa, so persisting needs a QueueTemplateJpa here even
        // though any QueueTemplate is accepted.
        this.queueTemplate = queueTemplate;
    }

}
