/*
 * Declares the agent's system-level operations. These include saving a version-2 system
 * configuration and registering, updating, enabling and deleting applications and their modules.
 * They also cover enabling distributed applications, reading agent parameters, reporting central
 * and statistics status, and clearing the user authorization cache. The interface extends
 * EventListener, so any implementation can also be registered to receive events.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.core.xml.qagent.v2.SystemConfigurationXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.QAgentApplicationJpa;
import com.raltarel.qp.jiql.core.domain.QAgentApplicationModuleJpa;

import java.util.Set;

public interface SystemManager extends EventListener {

    void saveSystemConfiguration(SystemConfigurationXmlV2 systemConfiguration) throws QException;

    QAgentApplicationJpa updateApplication(QAgentApplicationJpa application) throws QException;
    void updateApplicationModule(QAgentApplicationModuleJpa module) throws QException;

    public void deleteApplication(String applicationName) throws QException;

    /**
     * Unlike deleteApplication, this method declares no QException, so an implementation must
     * handle its failures internally.
     */
    public void enableApplication(String applicationName);

    QAgentApplicationJpa registerApplication(QAgentApplicationJpa app) throws QException;

    void enableDistributedApplications() throws QException;

    Set<QAgentApplicationJpa> getAllApplications() throws QException;

    String getAgentParameter(String name) throws QException;

    Set<QAgentApplicationJpa> getDistributedApplications() throws QException;

    boolean isCentral();

    public void clearUserAuthorizationCache();

    public boolean isStatEnabled();
}
