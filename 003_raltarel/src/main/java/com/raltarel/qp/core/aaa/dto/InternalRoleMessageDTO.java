/*
 * Serializable message copy of a role: its id and one module message for each usable assigned
 * module, each carrying a copy of its application.
 */
package com.raltarel.qp.core.aaa.dto;

import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.RoleJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InternalRoleMessageDTO implements Serializable {

    private Integer id;

    /**
     * Starts empty, so a role without modules yields an empty list rather than null.
     */
    private List<InternalApplicationModuleMessageDTO> modules = new ArrayList<InternalApplicationModuleMessageDTO>();


    public InternalRoleMessageDTO() {
    }

    public InternalRoleMessageDTO(RoleJpa role) {
        this.id = role.getId();
        addModules(role.getAssignedModules());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<InternalApplicationModuleMessageDTO> getModules() {
        return modules;
    }

    public void setModules(List<InternalApplicationModuleMessageDTO> modules) {
        this.modules = modules;
    }

    /**
     * Skips null entries and any module that is not an ApplicationModuleJpa, since only that type
     * can be converted. For example, assigned modules [jpa A, null, other type B] give one module
     * DTO, for A. Output order follows the assigned list.
     */
    private void addModules(List<ApplicationModule> assignedModules) {
        if (assignedModules == null || assignedModules.isEmpty()) {
            return;
        }

        for (ApplicationModule module : assignedModules) {
            if (module == null || !(module instanceof ApplicationModuleJpa)) {
                continue;
            }
            ApplicationModuleJpa moduleJpa = (ApplicationModuleJpa) module;
            InternalApplicationModuleMessageDTO moduleDTO = new InternalApplicationModuleMessageDTO(moduleJpa);
            this.modules.add(moduleDTO);
        }
    }
}
