/*
 * Maps one user_data_value row, which holds a string value that a system user has for one user
 * data parameter. Both foreign keys, user_id and user_data_id, live on this entity, so the
 * mappedBy list in UserDataJpa is filled from these rows.
 */
package com.raltarel.qp.core.domain.aaa;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "user_data_value")
public class UserDataValueJpa {

    /**
     * Ids come from the shared id_gen table, in the row whose id_name is user_data_value. With
     * allocationSize 1, each insert advances that row by one instead of reserving a block of ids.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "user_data_value", allocationSize = 1)
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private SystemUserJpa user;

    /**
     * The field is typed as the UserData interface, so targetEntity names the concrete entity that
     * JPA joins through user_data_id.
     */
    @ManyToOne(targetEntity = UserDataJpa.class)
    @JoinColumn(name = "user_data_id")
    private UserData userData;

    @Column(name = "parameter_value")
    private String value;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public SystemUserJpa getUser() {
        return user;
    }

    public void setUser(SystemUserJpa user) {
        this.user = user;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
