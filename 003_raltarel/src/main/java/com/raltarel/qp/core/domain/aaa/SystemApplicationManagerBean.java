/*
 * Stateless EJB that manages applications, modules and permissions through three DAOs injected by
 * setter. Lookups delegate to findById on the right DAO and then read the collection from the
 * loaded entity. Linking and unlinking work on the child side: the JPA module or permission gets
 * its parent reference set or cleared, and then that child is updated or deleted through its own
 * DAO.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local({SystemApplicationManager.class})
public class SystemApplicationManagerBean implements SystemApplicationManager {

    // The three DAO fields are package-private and filled by the @EJB setters at the end of the
    // class.
    ApplicationDao applicationDao;
    ApplicationModuleDao moduleDao;
    PermissionDao permissionDao;

    // The logger is keyed to the interface class rather than this bean.
    private static Logger logger = LoggerFactory.getLogger(SystemApplicationManager.class);

    @Override
    public Set<Application> getApplications() throws QException {
        return applicationDao.getApplications();
    }

    @Override
    public Application getApplication(String applicationId) throws QException {
        return applicationDao.findById(applicationId);
    }

    @Override
    public Set<ApplicationModule> getModules(String applicationId) throws QException {
        Application application = applicationDao.findById(applicationId);
        // The module set is read from the loaded application entity instead of through a separate
        // query.
        return application.getApplicationModules();
    }

    @Override
    public ApplicationModule getModule(String applicationModuleId) throws QException {
        return moduleDao.findById(applicationModuleId);
    }

    @Override
    public Application addModuleToApplication(String applicationId, ApplicationModule module) throws QException {

        Application application = applicationDao.findById(applicationId);
        // Only JPA modules get the parent reference; any other implementation is passed to update
        // unchanged.
        if (module instanceof ApplicationModuleJpa) {
            ((ApplicationModuleJpa) module).setApplication(application);
        }
        moduleDao.update(module);
        return application;
    }

    @Override
    public ApplicationModule addPermissionToModule(String moduleId, Permission permission) throws QException {

        ApplicationModule module = moduleDao.findById(moduleId);
        // Only JPA permissions get their module set before update; any other implementation is
        // stored unchanged.
        if (permission instanceof PermissionJpa) {
            ((PermissionJpa) permission).setModule(module);
        }
        permissionDao.update(permission);
        return module;
    }

    @Override
    public ApplicationModule removePermissionFromModule(String moduleId, String permissionId) throws QException {

        ApplicationModule module = moduleDao.findById(moduleId);
        // Both entities are loaded before the default check, so lookup failures surface even for
        // ids that are then refused.
        Permission permission = permissionDao.findById(permissionId);

        // Refusal is signalled as a QException wrapping an IllegalArgumentException, after an info
        // log entry.
        if (isDefaultPermission(permissionId)) {
            logger.info("It is not allowed to delete the default permission");
            throw QExceptionUtil.createQException(new IllegalArgumentException());
        } else {

            // The module link is cleared on the loaded instance before deleteById removes the row.
            if (permission instanceof PermissionJpa) {
                ((PermissionJpa) permission).setModule(null);
            }

            permissionDao.deleteById(permissionId);
            return module;
        }
    }

    @Override
    public Set<Permission> getPermissions(String moduleId) throws QException {
        ApplicationModule module = moduleDao.findById(moduleId);
        return module.getPermissions();
    }

    @Override
    public Permission getPermission(String permissionId) throws QException {
        Permission permission = permissionDao.findById(permissionId);

        return permission;
    }

    // An id with no dot counts as default: "customer" is default, while "customer.view" is not.
    protected boolean isDefaultPermission(String id) {
        return !id.contains(".");
    }

    @EJB
    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    @EJB
    public void setModuleDao(ApplicationModuleDao moduleDao) {
        this.moduleDao = moduleDao;
    }

    @EJB
    public void setPermissionDao(PermissionDao permissionDao) {
        this.permissionDao = permissionDao;
    }
}
