/*
 * Configures the JAX-RS application for Jersey. getClasses names the exception mapper and the JSON
 * date and time provider as classes the REST runtime creates itself, while getSingletons hands
 * over the service beans already injected by the EJB container, so requests are dispatched onto
 * those bean references. As an EJB Singleton there is one instance, and its injected fields must
 * be in place before the runtime calls getSingletons.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.qp.api.connectors.JsonDateTimeProvider;
import com.raltarel.qp.api.connectors.rest.AppointmentService;
import com.raltarel.qp.api.connectors.rest.DeviceManagementService;
import com.raltarel.qp.api.connectors.rest.DigitalSignageService;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.api.connectors.rest.ManagementInformationService;
import com.raltarel.qp.api.connectors.rest.ManagementInformationServiceV2;
import com.raltarel.qp.api.connectors.rest.ServicePointService;
import com.raltarel.qp.core.connectors.internal.BranchAdministrationService;
import com.raltarel.qp.core.connectors.internal.DeviceTypeAdministrationService;
import com.raltarel.qp.core.connectors.internal.GlobalAdministrationService;
import com.raltarel.qp.core.connectors.internal.InstallerService;
import com.raltarel.qp.core.connectors.internal.LicenseAdministrationService;
import com.raltarel.qp.core.connectors.internal.OperationProfileAdministrationService;
import com.raltarel.qp.core.connectors.internal.PluginAdministrationService;
import com.raltarel.qp.core.connectors.internal.RoleAdministrationService;
import com.raltarel.qp.core.connectors.internal.SecurityService;
import com.raltarel.qp.core.connectors.internal.SystemAdministrationService;
import com.raltarel.qp.core.connectors.internal.UserAdministrationService;

import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ws.rs.core.Application;

/**
 * Bootstraps the REST services. This class registers the service beans and
 * the providers used by them.
 *
 */
@Singleton
public class JerseyRestServiceBootstrapper extends Application {

    /**
     * Each field is a local bean reference injected by the container; getSingletons registers all
     * 18 of them, so a new REST service needs both a field here and an add call there.
     */
    @EJB
    private AppointmentService appointmentService;
    @EJB
    private ServicePointService servicePointService;
    @EJB
    private EntryPointService entryPointService;
    @EJB
    private DigitalSignageService digitalSignageService;
    @EJB
    private DeviceManagementService deviceManagementService;
    @EJB
    private ManagementInformationService managementInformationService;
    @EJB
    private ManagementInformationServiceV2 managementInformationServiceV2;
    @EJB
    private SystemAdministrationService systemAdministrationService;
    @EJB
    private BranchAdministrationService branchAdministrationService;
    @EJB
    private LicenseAdministrationService licenseAdministrationService;
    @EJB
    private UserAdministrationService userAdministrationService;
    @EJB
    private RoleAdministrationService roleAdministrationService;
    @EJB
    private SecurityService securityService;
    @EJB
    private DeviceTypeAdministrationService deviceTypeAdministrationService;
    @EJB
    private PluginAdministrationService pluginAdministrationService;
    @EJB
    private GlobalAdministrationService globalAdministrationService;
    @EJB
    private OperationProfileAdministrationService operationProfileAdministrationService;
    @EJB
    private InstallerService installerService;

    /**
     * Exception mappers and exception providers
     *
     * @return the classes
     */
    @Override
    public Set<Class<?>> getClasses() {
        // A HashSet is enough because the runtime only needs membership, not order.
        Set<Class<?>> s = new HashSet<Class<?>>();
        // Turns QException thrown by the service beans into REST responses.
        s.add(QExceptionMapper.class);
        // Reads and writes the date and time values in the JSON bodies.
        s.add(JsonDateTimeProvider.class);
        return s;
    }

    /**
     * Return all rest service java bean instances
     *
     * @return list
     */
    @Override
    public Set<Object> getSingletons() {
        // Returns the container's bean references rather than new objects, so calls keep the
        // beans' transaction and injection behavior.
        Set<Object> s = new HashSet<Object>();

        // The first block holds the public connector services, including both management
        // information versions.
        s.add(appointmentService);
        s.add(servicePointService);
        s.add(entryPointService);
        s.add(digitalSignageService);
        s.add(managementInformationService);
        s.add(managementInformationServiceV2);

        // The second block holds device management and the internal administration, security and
        // installer services.
        s.add(deviceManagementService);
        s.add(systemAdministrationService);
        s.add(licenseAdministrationService);
        s.add(branchAdministrationService);
        s.add(userAdministrationService);
        s.add(roleAdministrationService);
        s.add(securityService);
        s.add(deviceTypeAdministrationService);
        s.add(pluginAdministrationService);
        s.add(globalAdministrationService);
        s.add(operationProfileAdministrationService);
        s.add(installerService);
        
        return s;
    }

}
