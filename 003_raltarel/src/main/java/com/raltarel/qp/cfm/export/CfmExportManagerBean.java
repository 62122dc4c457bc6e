/*
 * Coordinates export, import and deletion of configuration data by delegating each entity type to
 * its own container-injected export bean. exportData has every bean append its entries to one
 * shared zip stream, and turns an IOException into a QException with code E1001. importData reads
 * entity sets from an import directory so that each lookup finds the data it depends on; the only
 * value passed between steps is the mark type mapping from mark types to marks. deleteOldData
 * removes entities that refer to others before the entities they refer to. Unit parameters, agent
 * profiles and statistics messages each have their own entry point.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class CfmExportManagerBean implements CfmExportManager {

  @EJB
  private BranchExportManagerBean branchExportManagerBean;
  @EJB
  private BranchParameterExportManagerBean branchParameterExportManagerBean;
  @EJB
  private BranchParameterValueExportManagerBean branchParameterValueExportManagerBean;
  @EJB
  private BranchProfileExportManagerBean branchProfileExportManagerBean;
  @EJB
  private BranchUnitExportManagerBean branchUnitExportManagerBean;
  @EJB
  private BranchUnitParameterExportManagerBean branchUnitParameterExportManagerBean;
  @EJB
  private EquipmentProfileExportManagerBean equipmentProfileExportManagerBean;
  @EJB
  private ProfileUnitExportManagerBean profileUnitExportManagerBean;
  @EJB
  private ProfileUnitParameterExportManagerBean profileUnitParameterExportManagerBean;
  @EJB
  private QueueAgentExportManagerBean queueAgentExportManagerBean;
  @EJB
  private ServiceExportManagerBean serviceExportManagerBean;
  @EJB
  private ServiceGroupExportManagerBean serviceGroupExportManagerBean;
  @EJB
  private RuleConditionTemplateExportManagerBean ruleConditionTemplateExportManagerBean;
  @EJB
  private BranchGroupExportManagerBean branchGroupExportManagerBean;
  @EJB
  private RuleActionTemplateExportManagerBean ruleActionTemplateExportManagerBean;
  @EJB
  private WorkProfileExportManagerBean workProfileExportManagerBean;
  @EJB
  private MarkTypeExportManagerBean markTypeExportManagerBean;
  @EJB
  private MarkExportManagerBean markExportManagerBean;
  @EJB
  private DeliveredServiceExportManagerBean deliveredServiceExportManagerBean;
  @EJB
  private PublishedBranchConfigExportManagerBean publishedBranchConfigExportManagerBean;
  @EJB
  private DeviceTypeExportManagerBean deviceTypeExportManagerBean;
  @EJB
  private QueueAgentActivityExportManagerBean queueAgentActivityExportManagerBean;
  @EJB
  private QueueAgentProfileExportManagerBean queueAgentProfileExportManagerBean;

  /**
   * A setter replaces the container-injected collaborator. Only some fields have one; the rest are
   * set only by injection.
   */
  public void setBranchExportManagerBean(BranchExportManagerBean branchExportManagerBean) {
    this.branchExportManagerBean = branchExportManagerBean;
  }

  public void setBranchParameterExportManagerBean(BranchParameterExportManagerBean branchParameterExportManagerBean) {
    this.branchParameterExportManagerBean = branchParameterExportManagerBean;
  }

  public void setBranchParameterValueExportManagerBean(BranchParameterValueExportManagerBean branchParameterValueExportManagerBean) {
    this.branchParameterValueExportManagerBean = branchParameterValueExportManagerBean;
  }

  public void setBranchProfileExportManagerBean(BranchProfileExportManagerBean branchProfileExportManagerBean) {
    this.branchProfileExportManagerBean = branchProfileExportManagerBean;
  }

  public void setBranchUnitExportManagerBean(BranchUnitExportManagerBean branchUnitExportManagerBean) {
    this.branchUnitExportManagerBean = branchUnitExportManagerBean;
  }

  public void setEquipmentProfileExportManagerBean(EquipmentProfileExportManagerBean equipmentProfileExportManagerBean) {
    this.equipmentProfileExportManagerBean = equipmentProfileExportManagerBean;
  }

  public void setProfileUnitExportManagerBean(ProfileUnitExportManagerBean profileUnitExportManagerBean) {
    this.profileUnitExportManagerBean = profileUnitExportManagerBean;
  }

  public void setQueueAgentExportManagerBean(QueueAgentExportManagerBean queueAgentExportManagerBean) {
    this.queueAgentExportManagerBean = queueAgentExportManagerBean;
  }

  public void setServiceExportManagerBean(ServiceExportManagerBean serviceExportManagerBean) {
    this.serviceExportManagerBean = serviceExportManagerBean;
  }

  /**
   * The parameter name differs from the field only in case, so the unqualified assignment still
   * targets the field.
   */
  public void setServicegroupExportManagerBean(ServiceGroupExportManagerBean servicegroupExportManagerBean) {
    serviceGroupExportManagerBean = servicegroupExportManagerBean;
  }

  public void setRuleConditionTemplateExportManagerBean(RuleConditionTemplateExportManagerBean ruleConditionTemplateExportManagerBean) {
    this.ruleConditionTemplateExportManagerBean = ruleConditionTemplateExportManagerBean;
  }

  public void setBranchGroupExportManagerBean(BranchGroupExportManagerBean branchGroupExportManagerBean) {
    this.branchGroupExportManagerBean = branchGroupExportManagerBean;
  }

  public void setMarkTypeExportManagerBean(MarkTypeExportManagerBean markTypeExportManagerBean) {
    this.markTypeExportManagerBean = markTypeExportManagerBean;
  }

  public void setMarkExportManagerBean(MarkExportManagerBean markExportManagerBean) {
    this.markExportManagerBean = markExportManagerBean;
  }

  public void setDeliveredServiceExportManagerBean(DeliveredServiceExportManagerBean deliveredServiceExportManagerBean) {
    this.deliveredServiceExportManagerBean = deliveredServiceExportManagerBean;
  }

  public void setQueueAgentActivityExportManagerBean(QueueAgentActivityExportManagerBean queueAgentActivityExportManagerBean){
    this.queueAgentActivityExportManagerBean= queueAgentActivityExportManagerBean;
  }

  public void setQueueAgentProfileExportManagerBean(QueueAgentProfileExportManagerBean queueAgentProfileExportManagerBean) {
    this.queueAgentProfileExportManagerBean = queueAgentProfileExportManagerBean;
  }

  @Override
  public void exportData(ZipOutputStream zipOutStream) throws QException {
    // Each bean writes its entries into the same open stream, so this call order is the order of
    // entries in the archive. Export only reads, so delivered services can be written before
    // services. A QException thrown by a bean is not caught here and reaches the caller unchanged.
    try {
      markTypeExportManagerBean.exportMarkTypes(zipOutStream);
      markExportManagerBean.exportMarks(zipOutStream);
      deliveredServiceExportManagerBean.exportDeliveredServices(zipOutStream);
      ruleConditionTemplateExportManagerBean.exportRuleConditionTemplates(zipOutStream);
      serviceExportManagerBean.exportServices(zipOutStream);
      branchProfileExportManagerBean.exportBranchProfiles(zipOutStream);
      serviceGroupExportManagerBean.exportServiceGroups(zipOutStream);
      equipmentProfileExportManagerBean.exportEquipmentProfiles(zipOutStream);
      profileUnitExportManagerBean.exportProfileUnits(zipOutStream);
      queueAgentExportManagerBean.exportQueueAgents(zipOutStream);
      queueAgentActivityExportManagerBean.exportQueueAgentActivities(zipOutStream);
      queueAgentProfileExportManagerBean.exportQueueAgentProfiles(zipOutStream);
      profileUnitParameterExportManagerBean.exportProfileUnitParameters(zipOutStream);
      branchExportManagerBean.exportBranches(zipOutStream);
      branchParameterExportManagerBean.exportBranchParameters(zipOutStream);
      branchParameterValueExportManagerBean.exportBranchParameterValues(zipOutStream);
      branchUnitExportManagerBean.exportBranchUnits(zipOutStream);
      branchUnitParameterExportManagerBean.exportBranchUnitParameters(zipOutStream);
      branchGroupExportManagerBean.exportBranchGroups(zipOutStream);
      ruleActionTemplateExportManagerBean.exportRuleActionTemplates(zipOutStream);
      workProfileExportManagerBean.exportWorkProfiles(zipOutStream);
      deviceTypeExportManagerBean.exportDeviceTypes(zipOutStream);
    } catch (IOException e) {
      // Only the IOException message goes into the QException, as its single argument.
      throw new QException(QExceptionCode.E1001, new String[]{e.getMessage()});
    }      
  }

  @Override
  public void importData(String importDir, ExportImportLogger importLogger) {
    // Mark types are imported first because marks need the mapping object that this step returns.
    MarkTypeExportManagerBean.MarkTypeIdMapping markTypeIdMapping = markTypeExportManagerBean.importMarkTypes(importDir, importLogger);
    markExportManagerBean.importMarks(importDir, markTypeIdMapping, importLogger);
    // The beans shown here catch and log their own failures, so a failing step does not stop the
    // later ones.
    ruleConditionTemplateExportManagerBean.importRuleConditionTemplates(importDir, importLogger);
    ruleActionTemplateExportManagerBean.importRuleActionTemplates(importDir, importLogger);
    // Services and marks must exist before delivered services, because each delivered service
    // looks up its service by internal name and its marks by name.
    serviceExportManagerBean.importServices(importDir, importLogger);
    deliveredServiceExportManagerBean.importDeliveredServices(importDir, importLogger);
    // Branch profiles come before equipment profiles, because each equipment profile is linked to
    // a branch profile looked up by name.
    branchProfileExportManagerBean.importBranchProfiles(importDir, importLogger);
    serviceGroupExportManagerBean.importServiceGroups(importDir, importLogger);
    equipmentProfileExportManagerBean.importEquipmentProfiles(importDir, importLogger);
    profileUnitExportManagerBean.importProfileUnits(importDir, importLogger);
    queueAgentExportManagerBean.importQueueAgents(importDir, importLogger);
    queueAgentActivityExportManagerBean.importQueueAgentActivities(importDir,importLogger);
    branchExportManagerBean.importBranches(importDir, importLogger);
    branchParameterExportManagerBean.importBranchParameters(importDir, importLogger);
    branchParameterValueExportManagerBean.importBranchParameterValues(importDir, importLogger);
    branchUnitExportManagerBean.importBranchUnits(importDir, importLogger);
    branchGroupExportManagerBean.importBranchGroups(importDir, importLogger);
    workProfileExportManagerBean.importWorkProfiles(importDir, importLogger);
    deviceTypeExportManagerBean.importDeviceTypes(importDir, importLogger);
  }

  /**
   * Profile unit and branch unit parameters are imported here, not by importData, so the caller
   * decides when they run relative to it.
   */
  @Override
  public void importUnitParameters(String importDir, ExportImportLogger importLogger) {
    profileUnitParameterExportManagerBean.importProfileUnitParameters(importDir, importLogger);
    branchUnitParameterExportManagerBean.importBranchUnitParameters(importDir, importLogger);
  }

  @Override
  public void deleteOldServiceData(ExportImportLogger importLogger) {
    workProfileExportManagerBean.deleteOldData(importLogger);
    serviceGroupExportManagerBean.deleteOldData(importLogger);
    serviceExportManagerBean.deleteOldData(importLogger);
  }

  @Override
  public void deleteOldData(ExportImportLogger importLogger, Boolean skipDeleteAgentProfilesUTTWidgets) {
    publishedBranchConfigExportManagerBean.deleteOldData(importLogger);
    branchGroupExportManagerBean.deleteOldData(importLogger);
    branchParameterValueExportManagerBean.deleteOldData(importLogger);
    branchParameterExportManagerBean.deleteOldData(importLogger);
    branchExportManagerBean.deleteOldData(importLogger);
    queueAgentActivityExportManagerBean.deleteOldData(importLogger);
    queueAgentExportManagerBean.deleteOldData(importLogger);
    equipmentProfileExportManagerBean.deleteOldData(importLogger);
    queueAgentProfileExportManagerBean.deleteOldData(importLogger, skipDeleteAgentProfilesUTTWidgets);
    profileUnitExportManagerBean.deleteOldData(importLogger);
    branchProfileExportManagerBean.deleteOldData(importLogger);
    ruleConditionTemplateExportManagerBean.deleteOldData(importLogger);
    ruleActionTemplateExportManagerBean.deleteOldData(importLogger);
    deliveredServiceExportManagerBean.deleteOldData(importLogger);
    markExportManagerBean.deleteOldData(importLogger);
    markTypeExportManagerBean.deleteOldData(importLogger);
    deviceTypeExportManagerBean.deleteOldData(importLogger);
  }
  
  @Override
  public void importAgentProfiles(String importDir, ExportImportLogger importLogger) {
    // Agent profiles are imported only through this method; importData does not import them.
    queueAgentProfileExportManagerBean.importQueueAgentProfiles(importDir,importLogger);  
  }

  @Override
  public void sendStatEvents(ExportImportLogger importLogger) {
    // Statistics messages are built for branches first and then for branch groups, both by the
    // branch bean.
    branchExportManagerBean.createStatMessagesForBranches(importLogger);
    branchExportManagerBean.createStatMessagesForBranchGroups(importLogger);    
  }
}
