/*
 * Resets the installation by deleting data module by module through injected export managers. All
 * of these managers write to one ExportImportLogger of type CLEAN, which factoryResetData creates,
 * passes along and returns. User-related data goes first via deleteNonVitalUserData. Then come
 * surface explorer, appointment, service, surface editor, CFM, customer, statistics and fault
 * data, each as a separate call in a fixed sequence. The only state is the container-injected
 * manager references, and nothing is kept between calls.
 */
package com.raltarel.qp.validation;

import com.raltarel.qp.appointment.export.AppointmentExportManager;
import com.raltarel.qp.cfm.export.CfmExportManager;
import com.raltarel.qp.cfm.export.FaultJpaExportManager;
import com.raltarel.qp.cfm.export.StatDataExportManager;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.customer.export.CustomerExportManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.se.export.SurfaceEditorExportManager;
import com.raltarel.qp.surfaceexplorer.export.SurfaceExplorerExportManager;
import com.raltarel.qp.usermgmt.export.LDAPGroupExportManagerBean;
import com.raltarel.qp.usermgmt.export.LanguageExportManagerBean;
import com.raltarel.qp.usermgmt.export.PermissionExportManagerBean;
import com.raltarel.qp.usermgmt.export.RoleExportManagerBean;
import com.raltarel.qp.usermgmt.export.SystemUserExportManagerBean;
import com.raltarel.qp.usermgmt.export.UserDataExportManagerBean;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * See DataCleanManager
 *
 */
@Stateless
@Local(DataCleanManager.class)
public class DataCleanManagerBean implements DataCleanManager {
    private static Logger log = LoggerFactory.getLogger(DataCleanManagerBean.class);

    /**
     * The container injects this manager. factoryResetData uses it twice: first for
     * deleteOldServiceData, and later, after the surface editor step, for deleteOldData.
     */
    @EJB
    private CfmExportManager cfmExportManager;

    @EJB
    private SurfaceEditorExportManager surfaceEditorExportManager;

    @EJB
    private SurfaceExplorerExportManager surfaceExplorerExportManager;

    @EJB
    private AppointmentExportManager appointmentExportManager;

    @EJB
    private CustomerExportManager customerExportManager;

    @EJB
    private StatDataExportManager statDataExportManager;

    @EJB
    private FaultJpaExportManager faultJpaExportManager;

    @EJB
    private LanguageExportManagerBean languageExportManagerBean;

    @EJB
    private PermissionExportManagerBean permissionExportManagerBean;

    @EJB
    private RoleExportManagerBean roleExportManagerBean;

    @EJB
    private UserDataExportManagerBean userDataExportManagerBean;

    @EJB
    private LDAPGroupExportManagerBean ldapGroupExportManagerBean;

    @EJB
    SystemUserExportManagerBean  systemUserExportManagerBean;

    /**
     * If any step throws QException, the steps after it do not run and the caller gets the
     * exception instead of the logger, so entries already logged are not returned.
     */
    @Override
    public ExportImportLogger factoryResetData() throws QException {
        ExportImportLogger importLogger = new ExportImportLogger(ExportImportLogger.Type.CLEAN);

        deleteNonVitalUserData(importLogger);
        surfaceExplorerExportManager.deleteOldData(importLogger);
        appointmentExportManager.deleteOldData(importLogger);

        cfmExportManager.deleteOldServiceData(importLogger);
        surfaceEditorExportManager.deleteOldData(importLogger);
        // The false argument is passed as is to deleteOldData. Service data for this manager was
        // already handled by the deleteOldServiceData call above.
        cfmExportManager.deleteOldData(importLogger, false);
        customerExportManager.deleteOldData(importLogger);
        statDataExportManager.deleteOldData(importLogger);
        faultJpaExportManager.deleteOldData(importLogger);
        return importLogger;
    }

    /**
     * Four user-management managers are asked for deleteNonBootstrapData, while permissions and
     * LDAP groups use deleteOldData. All six log to the caller's logger, and this method declares
     * no checked exception.
     */
    private void deleteNonVitalUserData(ExportImportLogger importLogger) {
        systemUserExportManagerBean.deleteNonBootstrapData(importLogger);
        languageExportManagerBean.deleteNonBootstrapData(importLogger);
        userDataExportManagerBean.deleteNonBootstrapData(importLogger);
        roleExportManagerBean.deleteNonBootstrapData(importLogger);
        permissionExportManagerBean.deleteOldData(importLogger);
        ldapGroupExportManagerBean.deleteOldData(importLogger);
    }

}
