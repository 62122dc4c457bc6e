/*
 * Exports and imports the parameters attached to global units, carrying each one with its unit's
 * name and the names of the entities it refers to. Export walks every global unit and builds one
 * GlobalUnitParameterJpaExport per parameter. It asks UnitParameterExportUtilManagerBean for the
 * referenced entity names and writes the whole list under GLOBAL_UNIT_PARAMETERS. Import rebuilds
 * each parameter, turning those names back into ids through the same helper, then fetches its unit
 * by name, appends the parameter and updates the unit. Because units are fetched by name, they
 * need to be in the database before parameters are imported.
 */
package com.raltarel.qp.sysadm.config.export;

import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.core.export.UnitParameterExportUtilManagerBean;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.config.export.domain.GlobalUnitParameterJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Manager bean for import and export of Global Unit Parameter data
 */
@Stateless
public class GlobalUnitParameterExportManagerBean {
    /**
     * First part of export file name
     */
    public static final String GLOBAL_UNIT_PARAMETERS = "globalUnitParameters";

    @EJB
    private GlobalUnitDao globalUnitDao;

    /**
     * Shared helper for both directions: it gives names from a parameter on export and ids from
     * names on import.
     */
    @EJB
    private UnitParameterExportUtilManagerBean unitParameterExportUtilManagerBean;

    public void setGlobalUnitDao(GlobalUnitDao globalUnitDao) {
        this.globalUnitDao = globalUnitDao;
    }

    public void setUnitParameterExportUtilManagerBean(UnitParameterExportUtilManagerBean unitParameterExportUtilManagerBean) {
        this.unitParameterExportUtilManagerBean = unitParameterExportUtilManagerBean;
    }

    public void exportGlobalUnitParameters(ZipOutputStream zipOutStream) throws IOException, QException {

        List<GlobalUnitJpa> globalUnits = globalUnitDao.getAllGlobalUnits();

        List<GlobalUnitParameterJpaExport> unitParameterExportList = new ArrayList<GlobalUnitParameterJpaExport>();

        // Parameters of all units go into one flat list; each item records its unit by name, which
        // is how import finds where to attach it.
        for (GlobalUnitJpa globalUnit : globalUnits) {
            exportParametersForGlobalUnit(globalUnit, unitParameterExportList);
        }

        ExportUtil.addZipEntryObject(zipOutStream, GLOBAL_UNIT_PARAMETERS, unitParameterExportList);
    }

    private void exportParametersForGlobalUnit(GlobalUnitJpa globalUnit, List<GlobalUnitParameterJpaExport> unitParameterExportList) throws QException {
        // A unit with a null parameter list contributes nothing, and an empty list likewise adds
        // no items.
        if (globalUnit.getParameters() != null) {
            for (UnitParameterJpa unitParameter : globalUnit.getParameters()) {
                GlobalUnitParameterJpaExport globalUnitParameterExport = new GlobalUnitParameterJpaExport(unitParameter, globalUnit.getName());

                // Entity references are stored as names in the export, so they can be resolved
                // again against the target database on import.
                List<String> entityNames = unitParameterExportUtilManagerBean.getReferencedEntityNames(unitParameter);
                globalUnitParameterExport.setEntityNames(entityNames);

                unitParameterExportList.add(globalUnitParameterExport);
            }
        }
    }

    /**
     * Any exception ends the loop and is passed to logFailure without being rethrown; logSuccess
     * runs only after every item has been saved.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importGlobalUnitParameters(String importDir, ExportImportLogger importLogger) {

        try {
            GlobalUnitParameterJpaExport[] globalUnitParameterExportList = ExportUtil.<GlobalUnitParameterJpaExport[]>getImportFromZipFile(importDir,
                    GLOBAL_UNIT_PARAMETERS, GlobalUnitParameterJpaExport[].class);

            if (globalUnitParameterExportList != null) {
                int count = 0;
                for (GlobalUnitParameterJpaExport globalUnitParameterExport : globalUnitParameterExportList) {
                    UnitParameterJpa unitParameter = makeJpaObject(globalUnitParameterExport);
                    // Each item fetches and updates its unit separately, so a unit with three
                    // exported parameters is fetched and updated three times, gaining one
                    // parameter each time.
                    GlobalUnitJpa globalUnit = globalUnitDao.getGlobalUnit(globalUnitParameterExport.getGlobalUnitName());
                    addParameterToUnit(globalUnit, unitParameter);
                    globalUnitDao.update(globalUnit);
                    count++;
                }
                importLogger.logSuccess("Unit Type Parameters", count);
            }
        } catch (Exception e) {
            importLogger.logFailure("Unit Type Parameters", e);
        }
    }

    /**
     * Gives a unit whose parameter list is still null a new one-element list and otherwise
     * appends, so an item listed twice in the file is attached twice.
     */
    private void addParameterToUnit(GlobalUnitJpa globalUnit, UnitParameterJpa unitParameter) {
        if (globalUnit.getParameters() == null) {
            List<UnitParameterJpa> unitParameters = new ArrayList<UnitParameterJpa>();
            unitParameters.add(unitParameter);
            globalUnit.setParameters(unitParameters);
        } else {
            globalUnit.getParameters().add(unitParameter);
        }
    }

    /**
     * Builds a new parameter from the exported class, identifier and value, then sets entity ids
     * resolved from the exported names rather than any ids from the source database.
     */
    protected UnitParameterJpa makeJpaObject(GlobalUnitParameterJpaExport jpaExport) throws QException {
        UnitParameterJpa unitParameter = new UnitParameterJpa();
        unitParameter.setEntityClass(jpaExport.getEntityClass());
        unitParameter.setIdentifier(jpaExport.getIdentifier());
        unitParameter.setValue(jpaExport.getValue());

        List<Integer> entityIds = unitParameterExportUtilManagerBean.getReferencedEntitiyIds(null, null, null, jpaExport.getEntityClass(),
                jpaExport.getEntityNames());
        unitParameter.setEntityIds(entityIds);

        // Called last, once class, identifier, value and the resolved entity ids are all set on
        // the parameter passed in.
        unitParameterExportUtilManagerBean.setValueForEntityIds(unitParameter, jpaExport.getEntityClass(), entityIds);

        return unitParameter;
    }

}
