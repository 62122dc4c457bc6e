/*
 * Exports, imports and deletes unit templates as a single archive entry. Export copies every
 * template into an export object. Import merges by name, updating a template whose name already
 * exists and creating the rest. deleteOldData removes all templates. Because the merge keys on
 * name, an updated template keeps its existing database id.
 */
package com.raltarel.qp.sysadm.config.export;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.core.domain.units.UnitTemplateDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.config.export.domain.UnitTemplateJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 *
 * This class exports, imports and deletes the Unit Templates
 */
@Stateless
public class UnitTemplateExportManagerBean {

    /**
     * Entry name shared by export and import.
     */
    public static final String UNIT_TEMPLATES = "unitTemplates";

    @EJB
    private UnitTemplateDao unitTemplateDao;

    public void setUnitTemplateDao(UnitTemplateDao unitTemplateDao) {
        this.unitTemplateDao = unitTemplateDao;
    }

    public void exportUnitTemplates(ZipOutputStream zipOutStream) throws JsonGenerationException, JsonMappingException, IOException,
            QException {
        // Unlike system parameters, templates have no exclusion set; every template is exported.
        List<UnitTemplateJpa> unitTemplateList = unitTemplateDao.getAllUnitTemplates();
        List<UnitTemplateJpaExport> unitTemplateExportList = new ArrayList<UnitTemplateJpaExport>();
        for (UnitTemplateJpa unitTemplate : unitTemplateList) {
            unitTemplateExportList.add(new UnitTemplateJpaExport(unitTemplate));
        }
        ExportUtil.addZipEntryObject(zipOutStream, UNIT_TEMPLATES, unitTemplateExportList);
    }

    /**
     * Runs in its own transaction when called through the container; the facade skips this call
     * when its skip flag is true.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importUnitTemplates(String importDir, ExportImportLogger importLogger) {
        try {
            UnitTemplateJpaExport[] unitTemplateExportList = ExportUtil.getImportFromZipFile(importDir, UNIT_TEMPLATES,
                    UnitTemplateJpaExport[].class);
            if (null != unitTemplateExportList) {
                int count = 0;
                for (int i = 0; i < unitTemplateExportList.length; i++) {
                    UnitTemplateJpa unitTemplate = makeJpaObject(unitTemplateExportList[i]);
                    // makeJpaObject leaves the id unset, so for a name already present the stored
                    // id is copied in before update. For example, an archived template whose name
                    // matches stored id 12 updates row 12 instead of adding a second row.
                    if (unitTemplateDao.isUnitTemplateNameUsed(unitTemplate.getName())) {
                        UnitTemplateJpa savedUnitTemplate = unitTemplateDao.findByName(unitTemplate.getName());
                        unitTemplate.setId(savedUnitTemplate.getId());
                        unitTemplateDao.update(unitTemplate);
                    } else {
                        unitTemplateDao.create(unitTemplate);
                    }
                    // The count covers both updated and created templates.
                    count++;
                }
                importLogger.logSuccess("Unit Templates", count);
            }
        } catch (Exception e) {
            importLogger.logFailure("Unit Templates", e);
        }
    }

    /**
     * Copies seven fields and leaves the id unset, so the entity counts as new until
     * importUnitTemplates assigns an existing id.
     */
    public UnitTemplateJpa makeJpaObject(UnitTemplateJpaExport export) {
        UnitTemplateJpa unitTemplate = new UnitTemplateJpa();
        unitTemplate.setData(export.getData());
        unitTemplate.setDefaultNoOfUnits(export.getDefaultNoOfUnits());
        unitTemplate.setDescription(export.getDescription());
        unitTemplate.setMaxNoOfUnits(export.getMaxNoOfUnits());
        unitTemplate.setName(export.getName());
        unitTemplate.setUnitType(export.getUnitType());
        unitTemplate.setUnitVersion(export.getUnitVersion());
        return unitTemplate;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // Removes every template with no exclusions; a failure is logged and not thrown, so
            // the facade goes on to the next area.
            unitTemplateDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure("Unit Templates", e);
        }
    }

}
