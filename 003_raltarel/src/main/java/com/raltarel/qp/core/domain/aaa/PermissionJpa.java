/*
 * JPA entity stored in table sys_permissions that maps a string id and a numeric level to one
 * owning module. SystemApplicationManagerBean sets or clears the module link through setModule
 * before updating or deleting a permission, and getModule exposes the link through the Permission
 * interface.
 */
package com.raltarel.qp.core.domain.aaa;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PreRemove;
import javax.persistence.Table;

/**
 * A {@link Permission} for a specific module, such as "Customer" or "ServicePoint" for Connect.
 */
@Entity
@Table(name = "sys_permissions")
public class PermissionJpa implements Permission {

    /**
     * The string id is the primary key and is assigned by the caller, since no generation strategy
     * is declared.
     */
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "p_level")
    private Integer permissionLevel;

    /**
     * The field is typed by the interface, so targetEntity tells JPA that the stored join points
     * to ApplicationModuleJpa rows.
     */
    @ManyToOne(targetEntity = ApplicationModuleJpa.class)
    private ApplicationModule module;

    /**
     * Runs just before the entity manager removes this entity and drops the in-memory link to its
     * module.
     */
    @PreRemove
    public void preRemove() {
        setModule(null);
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Integer getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(Integer permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public ApplicationModule getModule() {
        return module;
    }

    public void setModule(ApplicationModule module) {
        this.module = module;
    }

    /**
     * Prints the module through its own toString, so the module's fields show up nested in this
     * output.
     */
    @Override
    public String toString() {
        return "PermissionJpa{" +
                "id='" + id + '\'' +
                ", permissionLevel=" + permissionLevel +
                ", module=" + module +
                '}';
    }

}
