/*
 * Describes a role for editing: id, name, description, user names, and the applications with their
 * modules. checkModule walks that nested tree to tick a module. It does not touch the separate
 * applicationModules list.
 */
package com.raltarel.qp.usermgmt.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A role with the applications shown for it and the names of its users.
 */
public class RoleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String name;

    private String description;

    private List<String> users = new ArrayList<>();

    private List<SystemApplicationDTO> applications = new ArrayList<>();

    private List<ApplicationModuleDTO> applicationModules = new ArrayList<>();

    /**
     * Ticks the module with the given id in the applications of the role.
     */
    public void checkModule(String moduleId) {
        // A role whose applications list was set to null has nothing to tick.
        if (applications == null) {
            return;
        }
        for (SystemApplicationDTO application : applications) {
            if (application.getModules() != null) {
                for (ApplicationModuleDTO module : application.getModules()) {
                    // Every match is ticked, so a module id shared by two applications is ticked
                    // in both. A null moduleId matches nothing, and modules already ticked are
                    // never unticked here. Example: application A has m1 and m2, and application B
                    // has m2. checkModule("m2") ticks both m2 entries and leaves m1 as it was.
                    if (module.getId() != null && module.getId().equals(moduleId)) {
                        module.setChecked(true);
                    }
                }
            }
        }
    }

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

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public List<SystemApplicationDTO> getApplications() {
        return applications;
    }

    public void setApplications(List<SystemApplicationDTO> applications) {
        this.applications = applications;
    }

    public List<ApplicationModuleDTO> getApplicationModules() {
        return applicationModules;
    }

    public void setApplicationModules(List<ApplicationModuleDTO> applicationModules) {
        this.applicationModules = applicationModules;
    }
}
