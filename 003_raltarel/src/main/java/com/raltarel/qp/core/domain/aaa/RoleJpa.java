/*
 * JPA entity for a role in sys_roles, with a required, unique name, a description, and the modules
 * and permissions granted to it. Modules and permissions are joined through role_modules and
 * role_permissions and load eagerly with every role. Hibernate's SUBSELECT mode fetches each
 * collection for all loaded roles in one extra query rather than one query per role.
 */
package com.raltarel.qp.core.domain.aaa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Table(name = "sys_roles")
public class RoleJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from the id_gen row "roles", one value per insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "roles", allocationSize = 1)
    private Integer id;

    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * The field is typed by the ApplicationModule interface, so targetEntity names
     * ApplicationModuleJpa for the mapping. Elements put in this list must be ApplicationModuleJpa
     * instances to be stored.
     */
    @ManyToMany(fetch = FetchType.EAGER, targetEntity = ApplicationModuleJpa.class)
    @Fetch(FetchMode.SUBSELECT)
    @JoinTable(name = "role_modules", joinColumns = { @JoinColumn(name = "role_id") }, inverseJoinColumns = { @JoinColumn(name = "module_id") })
    private List<ApplicationModule> assignedModules = new ArrayList<>();

    /**
     * As with modules, the list is typed by the Permission interface and mapped to PermissionJpa,
     * so its elements must be PermissionJpa instances.
     */
    @ManyToMany(fetch = FetchType.EAGER, targetEntity = PermissionJpa.class)
    @Fetch(FetchMode.SUBSELECT)
    @JoinTable(name = "role_permissions", joinColumns = { @JoinColumn(name = "role_id") }, inverseJoinColumns = { @JoinColumn(name = "permission_id") })
    private List<Permission> assignedPermissions = new ArrayList<>();

    /**
     * Inverse side of SystemUserJpa.roles: users_roles rows are written from the user side, so
     * changes made only to this set are not stored. It uses the default lazy fetch for
     * many-to-many.
     */
    @ManyToMany(mappedBy = "roles")
    private Set<SystemUserJpa> users = new HashSet<>();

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ApplicationModule> getAssignedModules() {
        return assignedModules;
    }

    public void setAssignedModules(List<ApplicationModule> assignedModules) {
        this.assignedModules = assignedModules;
    }

    public List<Permission> getAssignedPermissions() {
        return assignedPermissions;
    }

    public void setAssignedPermissions(List<Permission> assignedPermissions) {
        this.assignedPermissions = assignedPermissions;
    }

    public Set<SystemUserJpa> getUsers() {
        return users;
    }

    public void setUsers(Set<SystemUserJpa> users) {
        this.users = users;
    }
}
