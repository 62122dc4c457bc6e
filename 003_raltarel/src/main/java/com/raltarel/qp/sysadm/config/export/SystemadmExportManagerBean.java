/*
 * Coordinates system administration export, import and cleanup by calling a set of per-area beans
 * in a fixed order. Export writes every area as entries into the caller's zip stream. Import reads
 * each area from a directory, and each shown step logs its own result. deleteOldData clears areas
 * first, because the system parameter steps create rows without checking for existing ones. The
 * skip flag leaves unit templates untouched in both delete and import.
 */
package com.raltarel.qp.sysadm.config.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class SystemadmExportManagerBean implements SystemadmExportManager {

    private final Logger log = LoggerFactory.getLogger(SystemadmExportManagerBean.class);

    @EJB
    private UnitTemplateExportManagerBean unitTemplateExportManagerBean;

    @EJB
    private GlobalUnitExportManagerBean globalUnitExportManagerBean;

    @EJB
    private GlobalUnitParameterExportManagerBean globalUnitParameterExportManagerBean;

    @EJB
    private ApplicationExportManagerBean applicationExportManagerBean;

    @EJB
    private ApplicationModuleExportManagerBean applicationModuleExportManagerBean;

    @EJB
    private OrchestraVersionExportManagerBean orchestraVersionExportManagerBean;

    @EJB
    private GlobalVariableExportManagerBean globalVariableExportManagerBean;

    @EJB
    private SystemParameterDefinitionExportManagerBean systemParameterDefinitionExportManagerBean;

    @EJB
    private SystemParameterExportManagerBean systemParameterExportManagerBean;

    public void setUnitTemplateExportManagerBean(UnitTemplateExportManagerBean unitTemplateExportManagerBean) {
        this.unitTemplateExportManagerBean = unitTemplateExportManagerBean;
    }

    public void setGlobalUnitExportManagerBean(GlobalUnitExportManagerBean globalUnitExportManagerBean) {
        this.globalUnitExportManagerBean = globalUnitExportManagerBean;
    }

    /**
     * Despite its name, this setter assigns the global unit parameter bean.
     */
    public void setUnitParameterExportManagerBean(GlobalUnitParameterExportManagerBean unitParameterExportManagerBean) {
        this.globalUnitParameterExportManagerBean = unitParameterExportManagerBean;
    }

    public void setApplicationExportManagerBean(ApplicationExportManagerBean applicationExportManagerBean) {
        this.applicationExportManagerBean = applicationExportManagerBean;
    }

    public void setApplicationModuleExportManagerBean(ApplicationModuleExportManagerBean applicationModuleExportManagerBean) {
        this.applicationModuleExportManagerBean = applicationModuleExportManagerBean;
    }

    public void setOrchestraVersionExportManagerBean(OrchestraVersionExportManagerBean orchestraVersionExportManagerBean) {
        this.orchestraVersionExportManagerBean = orchestraVersionExportManagerBean;
    }

    public void setGlobalVariableExportManagerBean(GlobalVariableExportManagerBean globalVariableExportManagerBean) {
        this.globalVariableExportManagerBean = globalVariableExportManagerBean;
    }

    public void setSystemParameterDefinitionExportManagerBean(
            SystemParameterDefinitionExportManagerBean systemParameterDefinitionExportManagerBean) {
        this.systemParameterDefinitionExportManagerBean = systemParameterDefinitionExportManagerBean;
    }

    public void setSystemParameterExportManagerBean(SystemParameterExportManagerBean systemParameterExportManagerBean) {
        this.systemParameterExportManagerBean = systemParameterExportManagerBean;
    }

    @Override
    public void exportData(ZipOutputStream zipOutStream) throws QException {
        // Entries are written in this order with the version entry first. An IOException from any
        // area is wrapped in a QException with code E1001 carrying the original message, and the
        // areas after it are not written.
        try {
            orchestraVersionExportManagerBean.exportOrchestraVersion(zipOutStream);
            applicationExportManagerBean.exportApplications(zipOutStream);
            applicationModuleExportManagerBean.exportApplicationModules(zipOutStream);
            unitTemplateExportManagerBean.exportUnitTemplates(zipOutStream);
            globalUnitExportManagerBean.exportGlobalUnits(zipOutStream);
            globalUnitParameterExportManagerBean.exportGlobalUnitParameters(zipOutStream);
            globalVariableExportManagerBean.exportGlobalVariables(zipOutStream);
            systemParameterDefinitionExportManagerBean.exportSystemParameterDefinitions(zipOutStream);
            systemParameterExportManagerBean.exportSystemParameters(zipOutStream);
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1001, new String[] { e.getMessage() });
        }
    }

    @Override
    public void importData(String importDir, ExportImportLogger importLogger, Boolean skipDeleteAgentProfilesUTTWidgets) {

        // Parameter definitions are imported before the parameters that refer to them
        systemParameterDefinitionExportManagerBean.importSystemParameterDefinitions(importDir, importLogger);
        systemParameterExportManagerBean.importSystemParameters(importDir, importLogger);
        // The shown steps catch and log their own failures, so one failing step does not stop the
        // steps after it.
        applicationExportManagerBean.importApplications(importDir, importLogger);
        applicationModuleExportManagerBean.importApplicationModules(importDir, importLogger);
        // The flag is unboxed and must not be null; true keeps the existing unit templates by
        // skipping their import, matching the skipped delete in deleteOldData.
        if (!skipDeleteAgentProfilesUTTWidgets) {
            unitTemplateExportManagerBean.importUnitTemplates(importDir, importLogger);
        }
        globalUnitExportManagerBean.importGlobalUnit(importDir, importLogger);
        globalUnitParameterExportManagerBean.importGlobalUnitParameters(importDir, importLogger);
        globalVariableExportManagerBean.importGlobalVariables(importDir, importLogger);
    }

    @Override
    public void deleteOldData(ExportImportLogger importLogger, Boolean skipDeleteAgentProfilesUTTWidgets) {
        // Each area's delete is a separate call, so a failure in one area is logged without
        // undoing the others.
        globalUnitExportManagerBean.deleteOldData(importLogger);
        if (!skipDeleteAgentProfilesUTTWidgets) {
            unitTemplateExportManagerBean.deleteOldData(importLogger);
        }
        globalVariableExportManagerBean.deleteOldData(importLogger);
        // Parameters are deleted before their definitions, the reverse of import order, because
        // each parameter's key holds its definition.
        systemParameterExportManagerBean.deleteOldData(importLogger);
        systemParameterDefinitionExportManagerBean.deleteOldData(importLogger);
    }

    @Override
    public String getValidOrchestraImportVersion() throws QException {
        // Delegates unchanged to the version bean, including any QException it throws.
        return orchestraVersionExportManagerBean.getValidOrchestraImportVersion();
    }

}
