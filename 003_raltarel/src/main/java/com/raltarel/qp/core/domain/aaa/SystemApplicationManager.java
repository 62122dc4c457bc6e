/*
 * Contract for reading applications, their modules and permissions, and for attaching modules to
 * applications and adding or removing a module's permissions.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.exception.QException;

import java.util.Set;

/**
 * This class holds management functions for DTO Application object.
 */
public interface SystemApplicationManager {

    public Set<Application> getApplications() throws QException;

    public Application getApplication(String applicationId) throws QException;

    public Set<ApplicationModule> getModules(String applicationId) throws QException;

    public ApplicationModule getModule(String applicationModuleId) throws QException;

    /**
     * The implementation links the module to the application only when the module is an
     * ApplicationModuleJpa, then updates the module.
     */
    public Application addModuleToApplication(String applicationId, ApplicationModule applicationModule) throws QException;

    public Set<Permission> getPermissions(String moduleId) throws QException;

    public Permission getPermission(String permissionId) throws QException;

    public ApplicationModule addPermissionToModule(String moduleId, Permission permission) throws QException;

    /**
     * The implementation rejects permission ids without a dot and deletes all others.
     */
    public ApplicationModule removePermissionFromModule(String moduleId, String permissionId) throws QException;

}
