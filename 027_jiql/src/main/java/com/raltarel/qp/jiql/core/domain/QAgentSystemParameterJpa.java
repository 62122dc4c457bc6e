/*
 * JPA entity that stores one parameter as a name-to-text pair, keyed by the name itself. The value
 * is a CLOB, so long text fits, and the entity is marked for the second-level cache.
 */
package com.raltarel.qp.jiql.core.domain;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A system parameter as sent from central. The id is the parameter name, e.g. "aaa.ldap.enabled";
 * its dotted prefix is the group.
 */
@Entity
@Table(name = "system_parameter")
@Cacheable
public class QAgentSystemParameterJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the caller, since no generator is declared; it must be set before persisting.
     */
    private String id;
    private String value;

    public QAgentSystemParameterJpa() {
    }

    public QAgentSystemParameterJpa(String id, String value) {
        this.id = id;
        this.value = value;
    }

    @Id
    @Column(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
