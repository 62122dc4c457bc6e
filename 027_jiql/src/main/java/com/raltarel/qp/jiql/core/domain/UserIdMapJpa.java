/*
 * JPA entity that pairs a caller-assigned numeric id with a user name. The name column is declared
 * unique, so no two rows may hold the same name.
 */
package com.raltarel.qp.jiql.core.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps a user name to the numeric user id used in events. The id is assigned, never generated.
 */
@Entity
@Table(name = "user_id_map")
public class UserIdMapJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String userName;

    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "user_name", unique = true)
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
