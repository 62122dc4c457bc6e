/*
 * Lets callers of the core SystemManager interface read the agent's system parameters from the
 * SystemParameterCache given to the constructor, turning cached entries into QPSystemParameter
 * values; each of the remaining methods throws UnsupportedOperationException with the same
 * message.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.core.common.QPSystemParameter;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterJpa;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the system parameter cache through the core SystemManager API. All other operations are unsupported.
 */
public class SystemManagerWrapper implements com.raltarel.qp.core.api.SystemManager {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * The only state the wrapper uses, set once in the constructor.
     */
    private SystemParameterCache systemParameterCache;

    public SystemManagerWrapper(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    @Override
    public SystemParameter getSystemParameterForDefaultAgentProfile(String key) throws QException {
        // Reads only what the cache holds; a key absent from it, for example after clearCache or
        // before the cache is initialised, yields null with no database lookup.
        QAgentSystemParameterJpa param = systemParameterCache.getSystemParameter(key);
        if (param == null) {
            return null;
        }
        // Returns a new QPSystemParameter built from the id and value, not the cached entity
        // itself.
        return new QPSystemParameter(param.getId(), param.getValue());
    }

    @Override
    public Application registerApplication(Application application) throws QException {
        // UnsupportedOperationException is unchecked and not wrapped in QException, so callers
        // catching only QException will not handle it; the same holds for each method below.
        throw new UnsupportedOperationException("You are using an incorrect API");
    }

    @Override
    public Integer getApplicationVersion(String applicationId) throws QException {
        throw new UnsupportedOperationException("You are using an incorrect API");
    }

    @Override
    public Application getApplicationById(String applicationId) throws QException {
        throw new UnsupportedOperationException("You are using an incorrect API");
    }

    @Override
    public void updateApplicationModule(ApplicationModule applicationModule) throws QException {
        throw new UnsupportedOperationException("You are using an incorrect API");
    }

    @Override
    public Set<ApplicationModule> getApplicationModules(ApplicationModule.ApplicationTypeSelection selection) {
        throw new UnsupportedOperationException("You are using an incorrect API");
    }

    @Override
    public Set<ApplicationModule> getApplicationModules(String applicationId,
            ApplicationModule.ApplicationTypeSelection selection) {
        throw new UnsupportedOperationException("You are using an incorrect API");
    }

    /**
     * Not marked as an override, yet it throws like the interface methods.
     */
    public EntityManager getInternalEntityManager() {
        throw new UnsupportedOperationException("You are using an incorrect API");
    }

    @Override
    public List<SystemParameter> getApplicationParametersByGroup(String group) throws QException {
        throw new UnsupportedOperationException("You are using an incorrect API");
    }
}
