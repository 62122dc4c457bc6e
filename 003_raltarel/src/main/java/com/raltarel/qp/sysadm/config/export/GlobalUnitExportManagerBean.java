/*
 * Moves global units between the database and an export zip. Export wraps each unit from
 * getAllGlobalUnits in GlobalUnitJpaExport and writes the list under GLOBAL_UNITS. Import reads
 * that entry and rebuilds each unit with makeJpaObject, which finds the unit template by name.
 * Each rebuilt unit is then saved with create. deleteOldData clears all units through the DAO's
 * deleteAll. Import and delete run in their own new transactions and send errors to the logger
 * rather than throwing.
 */
package com.raltarel.qp.sysadm.config.export;

import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.core.domain.units.UnitTemplateDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.config.export.domain.GlobalUnitJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Manager bean for import and export of Global Unit data
 */
@Stateless
public class GlobalUnitExportManagerBean {
    /**
     * First part of export file name
     */
    public static final String GLOBAL_UNITS = "globalUnits";

    @EJB
    private GlobalUnitDao globalUnitDao;

    /**
     * Needed only on import, to turn an exported template name back into a template entity.
     */
    @EJB
    private UnitTemplateDao unitTemplateDao;

    public void setGlobalUnitDao(GlobalUnitDao globalUnitDao) {
        this.globalUnitDao = globalUnitDao;
    }

    public void setUnitTemplateDao(UnitTemplateDao unitTemplateDao) {
        this.unitTemplateDao = unitTemplateDao;
    }

    public void exportGlobalUnits(ZipOutputStream zipOutStream) throws IOException, QException {
        List<GlobalUnitJpa> globalUnitList = globalUnitDao.getAllGlobalUnits();

        List<GlobalUnitJpaExport> globalUnitExportList = new ArrayList<GlobalUnitJpaExport>();

        for (GlobalUnitJpa globalUnit : globalUnitList) {

            globalUnitExportList.add(new GlobalUnitJpaExport(globalUnit));
        }

        ExportUtil.addZipEntryObject(zipOutStream, GLOBAL_UNITS, globalUnitExportList);
    }

    /**
     * Any exception, including a QException from the template lookup, ends the loop, goes to
     * logFailure and is not rethrown; logSuccess is skipped then.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importGlobalUnit(String importDir, ExportImportLogger importLogger) {

        try {
            GlobalUnitJpaExport[] globalUnitJpaExports = ExportUtil.<GlobalUnitJpaExport[]>getImportFromZipFile(importDir, GLOBAL_UNITS,
                    GlobalUnitJpaExport[].class);

            if (globalUnitJpaExports != null) {
                int count = 0;
                for (int i = 0; i < globalUnitJpaExports.length; i++) {
                    GlobalUnitJpaExport globalUnitJpaExport = globalUnitJpaExports[i];
                    GlobalUnitJpa globalUnit = makeJpaObject(globalUnitJpaExport);
                    // Uses create rather than update, and makeJpaObject sets no id, so nothing
                    // here ties an entry to an existing row.
                    globalUnitDao.create(globalUnit);
                    count++;
                }
                importLogger.logSuccess("Unit Types", count);
            }
        } catch (Exception e) {
            importLogger.logFailure("Unit Types", e);
        }
    }

    /**
     * The template link is carried across by template name rather than by database id, so it
     * resolves against whatever templates the target database holds under that name.
     */
    public GlobalUnitJpa makeJpaObject(GlobalUnitJpaExport export) throws QException {
        GlobalUnitJpa globalUnit;

        globalUnit = new GlobalUnitJpa();
        globalUnit.setData(export.getData());
        globalUnit.setDescription(export.getDescription());
        globalUnit.setName(export.getName());
        UnitTemplateJpa ut = unitTemplateDao.findByName(export.getUnitTemplateName());
        globalUnit.setUnitTemplate(ut);

        return globalUnit;
    }
    
    /**
     * A single deleteAll call; if it throws, the error is logged under "Global Units".
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            globalUnitDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure("Global Units", e);
        }
    }
}
