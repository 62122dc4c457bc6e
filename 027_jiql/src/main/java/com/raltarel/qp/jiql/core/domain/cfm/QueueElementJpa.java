package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A QueueElement instance represents a visit in the queue.
 * 
 * id         - Generated from the queue element sequence
 * queue      - REQUIRED - The queue the visit is placed in
 * previous   - OPTIONAL - Link between QueueElements with a starting value of null
 * next       - OPTIONAL - Link between QueueElements with a starting value of null
 * parameters - OPTIONAL - Parameters with a starting value of null
 */
@Entity
@Table(name = "cfm_queue_elements")
public class QueueElementJpa {

    private static final long serialVersionUID = 1L;

    // Used for the logging
    private static final Logger log = LoggerFactory.getLogger(QueueElementJpa.class);

    /**
     * Null until the entity is persisted and the generator assigns it. equals and hashCode depend
     * on this value.
     */
    private Long id;

    private Long visitId;

    private Integer branchId;

    /**
     * Required field for new QueueElement objects. Refers to the Queue the visit will be appended to.
     */
    private QueueJpa queue;

    /**
     * This attribute refers to the identification of the previous visit which is positioned inside the queue.
     * <p>
     * The default value is initialized to null. In case that value is null it means that it's the first element of the queue
     */
    private Long previous = null;

    /**
     * This attribute refers to the identification of the next visit which is positioned inside the queue.
     * <p>
     * The default value is initialized to null. In case that value is null it means that it's the last element of the queue
     */
    private Long next = null;

    /**
     * This attribute refers to the timestamp value of the creation time of the Visit that is related with the
     * QueueElement.
     */
    private String visitCreateTime;

    /**
     * This attribute refers to the timestamp value of the current time when the Visit that is related with the
     * QueueElement entered the Queue.
     */
    private String enterQueueTime;

    private String ticketId;

    /**
     * This attribute refers to the service identifier value of the current service which is associated with the Visit
     * that is related with the QueueElement.
     */
    private Long serviceId;

    /**
     * This attribute refers to the transaction time which is associated with the service of the Visit that is related
     * with the QueueElement.
     */
    private Integer estimatedTransactionTime;

    /**
     * This attribute refers to the insert type which represents the way the visit is inserted into the queue.
     */
    private TransferSortPolicy insertType;

    /**
     * This attribute is used to store user defined parameters
     */
    protected String parameters = null;

    /**
     * This attribute is used serialize/deserialize the parameters field
     */
    private Map<String, Serializable> parameterMap;

    public QueueElementJpa() {

    }

    /**
     * Copies the branch, visit id, current service and ticket id from the visit. The create time,
     * enter-queue time and insert type stay null, but their columns are non-nullable, so they must
     * be set before persisting. previous and next stay null, so a new element counts as both head
     * and tail until it is linked.
     */
    public QueueElementJpa(QueueJpa queue, VisitJpa visit) throws QException {
        branchId = visit.getBranchId();
        visitId = visit.getId();
        this.queue = queue;
        serviceId = visit.getCurrentServiceId();
        ticketId = visit.getTicketId();
    }

    /**
     * The mapping annotations sit on getters, so JPA uses property access and calls the setters
     * when loading rows. The "native" strategy lets Hibernate pick sequence or identity generation
     * for the dialect, using queue_element_sequence where sequences apply.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "jiqlSequenceGenerator")
    @GenericGenerator(name = "jiqlSequenceGenerator", strategy = "native", parameters = { @Parameter(name = "sequence", value = "queue_element_sequence") })
    @Column(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "branch_id")
    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    @Index(name = "queue_element_queue_idx")
    @ManyToOne
    @JoinColumn(name = "queue_id", nullable = false)
    public QueueJpa getQueue() {
        return queue;
    }

    public void setQueue(QueueJpa queue) {
        this.queue = queue;
    }

    @Column(name = "prev")
    @Index(name = "queue_element_prev_idx")
    public Long getPrevious() {
        return previous;
    }

    public void setPrevious(Long previous) {
        this.previous = previous;
    }

    @Column(name = "next")
    @Index(name = "queue_element_next_idx")
    public Long getNext() {
        return next;
    }

    public void setNext(Long next) {
        this.next = next;
    }

    @Column(name = "visit_create_time", nullable = false)
    public String getVisitCreateTime() {
        return visitCreateTime;
    }

    /**
     * Validation only logs. The value is stored even when it is null or short. A null value then
     * fails at flush because the column is non-nullable.
     */
    public void setVisitCreateTime(String visitCreateTime) {
        validateDatetimeStringLength(visitCreateTime, "visitCreateTime");
        this.visitCreateTime = visitCreateTime;
    }

    @Column(name = "enter_queue_time", nullable = false)
    public String getEnterQueueTime() {
        return enterQueueTime;
    }

    public void setEnterQueueTime(String enterQueueTime) {
        validateDatetimeStringLength(enterQueueTime, "enterQueueTime");
        this.enterQueueTime = enterQueueTime;
    }

    @Column(name = "service_id")
    public Long getServiceId() {
        return serviceId;
    }

    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * The column holds at most 20 characters.
     */
    @Column(name = "ticket_id", length = 20)
    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setVisitId(Long visitId) {
        this.visitId = visitId;

    }

    /**
     * This index supports the lookup in findByVisitId.
     */
    @Column(name = "visit_id")
    @Index(name = "queue_element_visit_idx")
    public Long getVisitId() {
        return visitId;

    }

    /**
     * Get string representation of all parameters
     * 
     * @return String parameters
     */
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "parameters")
    public String getParameters() {
        return parameters;
    }

    /**
     * Set parameters string representation and initialize the parameters map (deserialize)
     * 
     * @param parameters
     *            JSON representation of the parameters
     */
    public void setParameters(String parameters) {
        // JPA also calls this on load, so the map is rebuilt from the stored JSON whenever an
        // element is read.
        this.parameters = parameters;
        if (parameters != null) {
            parameterMap = (Map) JsonUtil.convert(parameters, HashMap.class);
        }
    }

    /**
     * Add a parameter to the parameter map
     * 
     * @param name
     *            parameter name
     * @param value
     *            parameter value
     */
    @Transient
    public void addParameter(String name, Serializable value) {
        // The map is created lazily for elements that have never had parameters.
        if (parameterMap == null) {
            parameterMap = new HashMap<String, Serializable>();
        }
        // Adding an existing name replaces its earlier value.
        parameterMap.put(name, value);

        // The whole map is re-serialised after every add. Only this string is mapped, so it must
        // stay in step with the map for changes to reach the database.
        parameters = JsonUtil.convert(parameterMap);
    }

    /**
     * Stored as the enum constant name, so renaming a TransferSortPolicy constant breaks rows
     * already saved.
     */
    @Column(name = "insert_Type", nullable = false)
    @Enumerated(EnumType.STRING)
    public TransferSortPolicy getInsertType() {
        return insertType;
    }

    public void setInsertType(TransferSortPolicy insertType) {
        this.insertType = insertType;
    }

    /**
     * The hash uses only the id. An unsaved element hashes to 31 (31 * 1 + 0), and the hash
     * changes once an id is assigned. Do not keep an element in a hash-based collection across
     * persist.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        // Requires the exact same class, so an instance of a subclass never equals this one.
        if (!(getClass() == obj.getClass())) {
            return false;
        }
        QueueElementJpa other = (QueueElementJpa) obj;

        // Two unsaved elements, both with null ids, compare as equal.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }

        return true;
    }

    /**
     * Validates datetime string length; an invalid value is only logged.
     * 
     * @param dateTime
     *            the value to validate
     * @param variableName
     *            the field name used in the log message
     */
    private void validateDatetimeStringLength(String dateTime, String variableName) {
        // Values under 28 characters are reported. For example, a 27-character value is logged but
        // still stored.
        if (dateTime == null || dateTime.length() < 28) {
            String message = "Attempt to set dateTime value for field [" + variableName + "] to an invalid value ["
                    + dateTime + "}, it is either null or too short.";
            IllegalArgumentException iae = new IllegalArgumentException(message);
            // Nothing is thrown, so the setter that called this goes on to assign the value.
            log.error(message, QException.getQPStackTrace(iae));
        }

    }

}
