/*
 * Maps one row of cm_ticket_templates with property access through its getters. The id is
 * assigned, not generated. Because of @Cacheable, the JPA provider may keep loaded templates in
 * its second-level cache when the persistence unit enables one.
 */
package com.raltarel.qp.jiql.core.ticket;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

/**
 * A ticket template as sent from central, with central's id; the data is the template XML.
 */
@Entity
@Table(name = "cm_ticket_templates")
@Cacheable
public class TicketTemplateJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private Date modifyTime;
    private String data;

    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * TemporalType.TIMESTAMP keeps both the date and the time of day of the Date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "modify_time")
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Kept as a character large object via StringClobType, so the template text is not limited by
     * an ordinary string column.
     */
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "data")
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
