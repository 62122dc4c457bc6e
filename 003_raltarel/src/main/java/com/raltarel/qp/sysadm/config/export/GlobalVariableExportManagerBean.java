/*
 * Copies global variables, each a name and a value, between the database and an export zip. Export
 * wraps every variable from getGlobalVariables in GlobalVariableJpaExport and writes the list
 * under FILE_NAME. Import reads that entry back and hands each name and value to
 * createGlobalVariable. deleteOldData removes variables one by one by name. Import and delete run
 * in new transactions and log errors instead of throwing.
 */
package com.raltarel.qp.sysadm.config.export;

import com.raltarel.qp.core.domain.connectors.GlobalVariable;
import com.raltarel.qp.core.domain.connectors.GlobalVariableDao;
import com.raltarel.qp.core.domain.connectors.GlobalVariableJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.config.export.domain.GlobalVariableJpaExport;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class GlobalVariableExportManagerBean {

    /**
     * Label passed to the logger on success and failure of both import and delete.
     */
    private static String LOG_IDENTIFIER = "Global Variables";
    /**
     * Zip entry name used by both export and import.
     */
    private static String FILE_NAME = "globalVariables";
    @EJB
    private GlobalVariableDao globalVariableDao;

    public void exportGlobalVariables(ZipOutputStream zipOutStream) throws QException {

        List<GlobalVariable> globalVariables = globalVariableDao.getGlobalVariables();
        List<GlobalVariableJpaExport> exportList = new ArrayList<>();
        for (GlobalVariable globalVariable : globalVariables) {
            GlobalVariableJpaExport exportItem = new GlobalVariableJpaExport(globalVariable);
            exportList.add(exportItem);
        }
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);
    }

    /**
     * The first exception stops the loop, goes to logFailure and is not rethrown, so logSuccess is
     * skipped; a null result from the zip logs nothing.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importGlobalVariables(String importDir, ExportImportLogger importLogger) {

        try {
            GlobalVariableJpaExport[] globalVariables = ExportUtil.<GlobalVariableJpaExport[]>getImportFromZipFile(importDir, FILE_NAME, GlobalVariableJpaExport[].class);
            if (globalVariables != null) {
                int count = 0;
                for (GlobalVariableJpaExport globalVariableItem : globalVariables) {
                    GlobalVariableJpa globalVariableJpa = makeGlobalVariableJpa(globalVariableItem);
                    // The DAO takes a plain name and value, so the entity built above only carries
                    // those two fields from the export item.
                    globalVariableDao.createGlobalVariable(globalVariableJpa.getName(), globalVariableJpa.getValue());
                    count++;
                }
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    /**
     * Deletes by name, one variable at a time; an error stops the loop and is logged under the
     * same label as import.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {

        try {
            List<GlobalVariable> globalVariables = globalVariableDao.getGlobalVariables();
            for (GlobalVariable globalVariableItem : globalVariables) {
                globalVariableDao.deleteGlobalVariable(globalVariableItem.getName());
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    /**
     * Copies only the name and value; nothing else from the export item is kept.
     */
    public GlobalVariableJpa makeGlobalVariableJpa(GlobalVariableJpaExport export) {
        GlobalVariableJpa globalVariable = new GlobalVariableJpa();
        globalVariable.setName(export.getName());
        globalVariable.setValue(export.getValue());
        return globalVariable;
    }
}
