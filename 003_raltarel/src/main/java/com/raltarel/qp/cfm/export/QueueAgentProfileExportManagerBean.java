/*
 * Exports and imports queue agent profiles through an archive entry named by FILE_NAME. Export
 * turns every stored profile into a QueueAgentProfileJpaExport. Import reads the array back,
 * copies name, folder name and validity into new entities and creates each one through the DAO.
 * deleteOldData removes all profiles unless its flag asks to keep them.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.QueueAgentProfileJpaExport;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileDao;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class QueueAgentProfileExportManagerBean {

    /**
     * Label given to the import logger for both success and failure messages.
     */
    private static final String LOG_IDENTIFIER = "Queue Agent Profiles";
    private static final String FILE_NAME = "queueAgentProfiles";

    @EJB
    private QueueAgentProfileDao queueAgentProfileDao;

    public void exportQueueAgentProfiles(ZipOutputStream zipOutStream) throws QException {

        List<QueueAgentProfileJpa> queueAgentProfiles = queueAgentProfileDao.getAll();
        List<QueueAgentProfileJpaExport> export = new ArrayList<QueueAgentProfileJpaExport>();

        for (QueueAgentProfileJpa profileItem : queueAgentProfiles) {
            QueueAgentProfileJpaExport exportItem = new QueueAgentProfileJpaExport(profileItem);
            export.add(exportItem);
        }
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, export);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importQueueAgentProfiles(String importDir, ExportImportLogger pLogger) {
        // Name of the profile being processed, reported if the import fails; it stays null when
        // reading the archive itself fails.
        String component = null;

        try {

            QueueAgentProfileJpaExport[] export = ExportUtil.getImportFromZipFile(importDir,
                    FILE_NAME, QueueAgentProfileJpaExport[].class);

            // A null array imports nothing and logs no success.
            if (export != null) {

                int count = 0;
                // The first failing profile stops the loop; the running count is dropped and only
                // the failure is logged with that profile's name.
                for (QueueAgentProfileJpaExport exportItem : export) {
                    component = exportItem.getName();
                    QueueAgentProfileJpa profile = makeQueueAgentProfile(exportItem);
                    queueAgentProfileDao.create(profile);
                    count++;
                }
                pLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception ex) {
            pLogger.logFailure(LOG_IDENTIFIER, component, ex);
        }
    }

    /**
     * Only name, folder name and validity are copied, and no id is set, so each profile is created
     * as a new row.
     */
    protected QueueAgentProfileJpa makeQueueAgentProfile(QueueAgentProfileJpaExport exportItem) {
        QueueAgentProfileJpa queueAgentProfile = new QueueAgentProfileJpa();
        queueAgentProfile.setName(exportItem.getName());
        queueAgentProfile.setFolderName(exportItem.getFolderName());
        queueAgentProfile.setValid(exportItem.isValid());
        return queueAgentProfile;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger pLogger, Boolean skipDeleteAgentProfilesUTTWidgets) {
        try {

            if (!skipDeleteAgentProfilesUTTWidgets) {
                queueAgentProfileDao.deleteAll();
            }

        } catch (Exception e) {
            pLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }
}
