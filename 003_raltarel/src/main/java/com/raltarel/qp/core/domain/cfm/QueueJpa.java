/*
 * Persists a queue with a required name, queue letters, start and end numbers, a service level and
 * a type from the API's QueueType. Every field but the name may be null. Nothing here checks that
 * start does not exceed end. The queue has no relations to other entities, so it is saved and
 * removed on its own.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.cfm.QueueType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "queues")
public class QueueJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn from the id_gen row keyed queues, in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "queues", allocationSize = 50)
    private Integer id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "queue_letters")
    private String queueLetters;

    /**
     * Field start maps to column start_number and end to end_number; JPQL uses the field names, as
     * in q.start, not the column names.
     */
    @Column(name = "start_number")
    private Integer start;

    @Column(name = "end_number")
    private Integer end;

    /**
     * Nullable Integer: an unset service level is null, so unboxing it to int throws
     * NullPointerException.
     */
    @Column(name = "service_level")
    private Integer serviceLevel;

    /**
     * Stored by constant name, so renaming a QueueType constant leaves saved rows that no longer
     * match any constant.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private QueueType type;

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

    public String getQueueLetters() {
        return queueLetters;
    }

    public void setQueueLetters(String queueLetters) {
        this.queueLetters = queueLetters;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public Integer getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public QueueType getType() {
        return type;
    }

    public void setType(QueueType type) {
        this.type = type;
    }
}
