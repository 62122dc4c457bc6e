/*
 * Persistent stat message row in table stat_messages, holding an optional branch id and a required
 * JSON text body.
 */
package com.raltarel.qp.jiql.core.domain.stat;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Stat messages 
 */
@Entity
@Table(name="stat_messages")
public class StatDataJpa implements Serializable {
    
    /**
     * The provider generates it on persist, so it stays null for instances built with the
     * constructors until they are saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;
    
    @Column(name="branch_id")
    private Integer branchId;

    /**
     * Stored as a large object through Hibernate's string-to-CLOB type so long JSON texts fit; the
     * column rejects null.
     */
    @Lob
    @Type(type="org.hibernate.type.StringClobType")
    @Column(name="json_string", nullable = false)
    private String JSONString;

    public StatDataJpa() {
        // default constructor required for JPA
    }
    
    /**
     * Leaves the id unset; the JSON passed here must be non-null before the entity is persisted.
     */
    public StatDataJpa(Integer branchId, String jsonMessage) {
        this.branchId = branchId;
        JSONString = jsonMessage;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getJSONString() {
        return JSONString;
    }

    public void setJSONString(String jSONString) {
        JSONString = jSONString;
    }

}
