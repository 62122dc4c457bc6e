/*
 * Persists a named event as a row of jms_internal. The provider assigns the id when the row is
 * saved, and callers can then read it back with getId. The one-argument constructor sets only the
 * name and leaves the id for the provider.
 */
package com.raltarel.qp.core.domain.jms;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * One row per internal JMS event sent; its generated id numbers the event.
 */
@Entity
@Table(name = "jms_internal")
public class JMSInternalJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * allocationSize 1 makes the provider take ids from the 'jms_internal' row of id_gen one at a
     * time, updating that row on each insert rather than reserving a block ahead as the entities
     * using 50 do.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "jms_internal", allocationSize = 1)
    private Long id;

    @Column(name = "event_name")
    private String eventName;

    public JMSInternalJpa() {
    }

    public JMSInternalJpa(String eventName) {
        this.eventName = eventName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
