/*
 * Moves application modules between the database and an export zip, keeping each module's link to
 * its application by id. Export wraps every module in ApplicationModuleJpaExport and writes the
 * list under MODULE_PARAMETERS. Import reads that entry and, when an application id is present,
 * looks up the owning application through ApplicationDao. It then builds the entity in
 * makeJpaObject and saves it with update. The lookup reads stored applications, so they need to be
 * in place before modules are imported. deleteOldData removes every module; import and delete each
 * run in a new transaction and report problems to the logger instead of throwing.
 */
package com.raltarel.qp.sysadm.config.export;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.raltarel.qp.core.domain.aaa.ApplicationDao;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleDao;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.config.export.domain.aaa.ApplicationModuleJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class ApplicationModuleExportManagerBean {

    /**
     * Zip entry name shared by export and import; files written under any other name are not found
     * by importApplicationModules.
     */
    public static final String MODULE_PARAMETERS = "applicationModules";

    @EJB
    private ApplicationModuleDao applicationModuleDao;

    /**
     * Used only during import, to resolve a module's application id to its entity.
     */
    @EJB
    private ApplicationDao applicationDao;

    public void setApplicationModuleDao(ApplicationModuleDao generalParameterDao) {
        this.applicationModuleDao = generalParameterDao;
    }

    public void exportApplicationModules(ZipOutputStream zipOutStream) throws JsonGenerationException, JsonMappingException, IOException, QException {
        List<ApplicationModuleJpa> applicationModuleList = applicationModuleDao.getAll();

        List<ApplicationModuleJpaExport> applicationModuleExportList = new ArrayList<>();

        for (ApplicationModuleJpa gp : applicationModuleList) {
            applicationModuleExportList.add(new ApplicationModuleJpaExport(gp));

        }
        ExportUtil.addZipEntryObject(zipOutStream, MODULE_PARAMETERS, applicationModuleExportList);

    }

    /**
     * Exceptions from reading, lookup or saving are caught, passed to logFailure and not rethrown,
     * and logSuccess then does not run.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importApplicationModules(String importDir, ExportImportLogger importLogger) {

        try {
            ApplicationModuleJpaExport[] applicationModuleExportList = ExportUtil.<ApplicationModuleJpaExport[]>getImportFromZipFile(importDir,
                    MODULE_PARAMETERS, ApplicationModuleJpaExport[].class);

            if (applicationModuleExportList != null) {
                int count = 0;
                for (ApplicationModuleJpaExport export : applicationModuleExportList) {
                    // A null application id leaves applicationJpa null, so the module is saved
                    // without an application.
                    ApplicationJpa applicationJpa = null;
                    if (export.getApplicationId() != null) {
                        applicationJpa = (ApplicationJpa) applicationDao.findById(export.getApplicationId());
                    }
                    ApplicationModuleJpa applicationModule = makeJpaObject(export, applicationJpa);
                    applicationModuleDao.update(applicationModule);
                    count++;
                }
                importLogger.logSuccess("Modules", count);
            }
        } catch (Exception e) {
            importLogger.logFailure("Modules", e);
        }
    }

    /**
     * The application is set exactly as given, possibly null; the id comes from the export, so
     * update addresses the same module identity as the source.
     */
    public ApplicationModuleJpa makeJpaObject(ApplicationModuleJpaExport export, ApplicationJpa applicationJpa) {
        ApplicationModuleJpa applicationModule;

        applicationModule = new ApplicationModuleJpa();
        applicationModule.setId(export.getId());
        applicationModule.setDistributed(export.isDistributed());
        applicationModule.setEnabled(export.isEnabled());
        applicationModule.setIconUrl(export.getIconUrl());
        applicationModule.setPermissions(export.getPermissions());
        applicationModule.setPrivilegeLevel(export.getPrivilegeLevel());
        applicationModule.setUrl(export.getUrl());
        applicationModule.setViewIndex(export.getViewIndex());
        applicationModule.setApplication(applicationJpa);

        return applicationModule;
    }

    /**
     * Walks a fresh getAll list and deletes each module in turn; the first failure stops the loop
     * and is logged.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            List<ApplicationModuleJpa> mpList = applicationModuleDao.getAll();
            if (mpList != null) {
                for (ApplicationModuleJpa mp : mpList) {
                    applicationModuleDao.delete(mp);
                }
            }
        } catch (Exception e) {
            importLogger.logFailure("Application Modules", e);
        }
    }
}
