package com.raltarel.qp.core.api;

import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Lookups report an unknown application by returning null rather than throwing, and the module
 * queries take a null type to mean every type, so callers must check for null from
 * getApplicationById and pass null only when they want all modules.
 */
public interface SystemManager {

    /**
     * If euid is provided then that will be used as application euid. Otherwise, a new euid will be generated.
     * @param application with details of the application to register.
     * @return a complete application object
     * @throws QException
     */
    Application registerApplication(Application application) throws QException;

    /**
     * Get application version for the application identified by applicationId
     * @param applicationId
     * @return applicationVersion for given applicationId
     */
    Integer getApplicationVersion(String applicationId) throws QException;

    /**
     * Gets an application by it's unique application identifier. If no application exists by that applicationId null
     * should be returned.
     * @param applicationId
     * @return a complete application object
     */
    Application getApplicationById(String applicationId) throws QException;

    /**
     * Updates an application-module. This can not update the module identity as that must not change.
     * @param module
     */
    void updateApplicationModule(ApplicationModule module) throws QException;

    /**
     * Gets all application modules of specified type. if type is null then all modules is returned.
     * @param type the type {@link ApplicationTypeSelection} to filter by or null for any type.
     * @return a set of application modules
     */
    Set<ApplicationModule> getApplicationModules(ApplicationModule.ApplicationTypeSelection type);

    /**
     * Gets all application modules for the specified application and of specified type. if type is null then all modules is returned.
     * @param type the type {@link ApplicationTypeSelection} to filter by or null for any type.
     * @return a set of application modules
     */
    Set<ApplicationModule> getApplicationModules(String applicationId, ApplicationModule.ApplicationTypeSelection type);

    /**
     * Access to special internal entity manager for system tasks.
     */
    EntityManager getInternalEntityManager();
    
    /**
     * Gets the system parameter with the given key from the default agent profile.
     */
    public SystemParameter getSystemParameterForDefaultAgentProfile(String key) throws QException;

    /**
     * @param group of system parameters that will be retrieved
     */
    public List<SystemParameter> getApplicationParametersByGroup(String group) throws QException;
}
