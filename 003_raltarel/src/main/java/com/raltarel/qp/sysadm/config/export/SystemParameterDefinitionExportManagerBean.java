/*
 * Moves system parameter definitions between the database and a zip archive, in both directions.
 * Export reads every definition and drops those whose id is in the shared exclusion set. It wraps
 * each remaining definition in an export object and writes the list as one entry. Import reads
 * that entry back, rebuilds the entities and creates them one by one. deleteOldData clears the
 * table before an import but keeps the excluded ids, so rows that are never exported are also
 * never removed.
 */
package com.raltarel.qp.sysadm.config.export;

import com.raltarel.qp.cfm.export.domain.SystemParameterDefinitionJpaExport;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class SystemParameterDefinitionExportManagerBean {

    @EJB
    private SystemParameterDefinitionDao systemParameterDefinitionDao;

    /**
     * Label used on every success and failure line this bean sends to the import logger.
     */
    private static String LOG_IDENTIFIER = "System Definition Parameters";
    /**
     * Entry name written by export and looked up by import, so both sides always use the same
     * value.
     */
    private static String FILE_NAME = "systemDefinitionParameters";

    public void exportSystemParameterDefinitions(ZipOutputStream zipOutStream) throws QException {
        List<SystemParameterDefinitionJpa> systemParameterDefinitions = systemParameterDefinitionDao.getAll();
        List<SystemParameterDefinitionJpaExport> exportList = new ArrayList<SystemParameterDefinitionJpaExport>();
        Set<String> excludedParameters = SystemParameterExportCommon.getParameterKeysExcludedFromExport();
        for (Iterator<SystemParameterDefinitionJpa> iter = systemParameterDefinitions.iterator(); iter.hasNext();) {
            SystemParameterDefinitionJpa systemParameter = iter.next();
            // The definition id is compared against the exclusion keys, so a matching definition
            // never reaches the archive.
            if (!excludedParameters.contains(systemParameter.getId())) {
                SystemParameterDefinitionJpaExport exportItem = new SystemParameterDefinitionJpaExport(systemParameter);
                exportList.add(exportItem);
            }
        }
        // The filtered list goes into a single entry, and this call is made even when the list is
        // empty.
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);
    }

    /**
     * Runs in its own transaction when called through the container, so this step commits or fails
     * apart from the other import steps.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importSystemParameterDefinitions(String importDir, ExportImportLogger importLogger) {
        try {
            SystemParameterDefinitionJpaExport[] definitions = ExportUtil.getImportFromZipFile(importDir, FILE_NAME, SystemParameterDefinitionJpaExport[].class);
            // When the archive yields no array, nothing is created and neither success nor failure
            // is logged.
            if (null != definitions) {
                int count = 0;
                for (SystemParameterDefinitionJpaExport exportItem : definitions) {
                    SystemParameterDefinitionJpa definitionItem = makeSystemDefinitionJpa(exportItem);
                    // Each item is created as a new row without checking for an existing id, so
                    // this relies on deleteOldData having cleared the non-excluded rows first.
                    systemParameterDefinitionDao.create(definitionItem);
                    count++;
                }
                // Success is logged only after every item was created; an exception part way
                // through skips this line and logs a failure with no count.
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            // Any exception, including one from reading the archive, is reported to the logger
            // instead of thrown, so the caller carries on.
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // Uses the same exclusion set as export, so the rows kept here are exactly those the
            // archive lacks and cannot be re-created by import.
            Set<String> excludedParameters = SystemParameterExportCommon.getParameterKeysExcludedFromExport();
            List<SystemParameterDefinitionJpa> parameters = systemParameterDefinitionDao.getAll();
            for (Iterator<SystemParameterDefinitionJpa> iter = parameters.iterator(); iter.hasNext();) {
                SystemParameterDefinitionJpa parameterItem = iter.next();
                if (!excludedParameters.contains(parameterItem.getId())) {
                    systemParameterDefinitionDao.delete(parameterItem);
                }
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    /**
     * Copies the nine exported fields onto a fresh entity; the result is not persisted until the
     * caller creates it.
     */
    protected SystemParameterDefinitionJpa makeSystemDefinitionJpa(SystemParameterDefinitionJpaExport export) {
        SystemParameterDefinitionJpa parameterDefinition = new SystemParameterDefinitionJpa();

        parameterDefinition.setId(export.getId());
        parameterDefinition.setOverride(export.isOverride());
        parameterDefinition.setVisible(export.isVisible());
        parameterDefinition.setCentral(export.isCentral());
        parameterDefinition.setType(export.getType());
        parameterDefinition.setViewIndex(export.getViewIndex());
        parameterDefinition.setDefaultValue(export.getDefaultValue());
        parameterDefinition.setValidation(export.getValidation());
        parameterDefinition.setExtra(export.getExtra());

        return parameterDefinition;
    }

}
