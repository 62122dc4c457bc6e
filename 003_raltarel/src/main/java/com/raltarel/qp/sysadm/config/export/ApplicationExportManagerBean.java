/*
 * Copies every stored application between the database and an export zip. exportApplications wraps
 * each entity in ApplicationJpaExport and writes the list as one zip entry named by APPLICATION.
 * importApplications reads that entry back from a directory, rebuilds entities through
 * makeJpaObject and passes each one to the DAO's update. deleteOldData removes all stored
 * applications. Import and delete each run in a new transaction and report errors to the given
 * logger rather than throwing them.
 */
package com.raltarel.qp.sysadm.config.export;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationDao;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.config.export.domain.aaa.ApplicationJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class ApplicationExportManagerBean {

    /**
     * Entry name used both when writing the zip and when reading it back, so export and import
     * must agree on it.
     */
    public static final String APPLICATION = "application";

    @EJB
    private ApplicationDao applicationDao;

    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public void exportApplications(ZipOutputStream zipOutStream) throws JsonGenerationException, JsonMappingException, IOException, QException {
        List<ApplicationJpa> applicationList = applicationDao.getAll();

        List<ApplicationJpaExport> applicationJpaExports = new ArrayList<>();

        for (ApplicationJpa gp : applicationList) {
            applicationJpaExports.add(new ApplicationJpaExport(gp));

        }
        ExportUtil.addZipEntryObject(zipOutStream, APPLICATION, applicationJpaExports);

    }

    /**
     * Any exception while reading or saving ends the loop, goes to logFailure and is not rethrown,
     * and logSuccess is then skipped.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importApplications(String importDir, ExportImportLogger importLogger) {

        try {
            ApplicationJpaExport[] applicationExportList = ExportUtil.<ApplicationJpaExport[]>getImportFromZipFile(importDir, APPLICATION,
                    ApplicationJpaExport[].class);

            // A null result from the zip logs neither success nor failure.
            if (applicationExportList != null) {
                int count = 0;
                for (int i = 0; i < applicationExportList.length; i++) {
                    Application application = makeJpaObject(applicationExportList[i]);
                    applicationDao.update(application);
                    // When every update returns normally, count ends equal to the array length;
                    // for example, 3 entries give logSuccess("Applications", 3).
                    count++;
                }
                importLogger.logSuccess("Applications", count);
            }
        } catch (Exception e) {
            importLogger.logFailure("Applications", e);
        }
    }

    /**
     * Copies the exported id and version, so the rebuilt entity keeps the source row's identity;
     * module links are taken straight from the export object.
     */
    public ApplicationJpa makeJpaObject(ApplicationJpaExport export) {
        ApplicationJpa application;

        application = new ApplicationJpa();
        application.setBranchApplication(export.isBranchApplication());
        application.setDistributed(export.isDistributed());
        application.setEnabled(export.isEnabled());
        application.setIconUrl(export.getIconUrl());
        application.setId(export.getId());
        application.setModules(export.getApplicationModules());
        application.setUrl(export.getUrl());
        application.setViewIndex(export.getViewIndex());
        application.setVersion(export.getVersion());

        return application;
    }

    /**
     * Deletes one entity at a time from a fresh getAll list; the first failure stops the rest and
     * is logged under the same label as import.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            List<ApplicationJpa> aList = applicationDao.getAll();
            if (aList != null) {
                for (ApplicationJpa a : aList) {
                    applicationDao.delete(a);
                }
            }
        } catch (Exception e) {
            importLogger.logFailure("Applications", e);
        }
    }
}
