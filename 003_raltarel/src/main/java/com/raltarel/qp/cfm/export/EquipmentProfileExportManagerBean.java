/*
 * Moves equipment profiles between the database and the export archive. Each profile carries a
 * name, a description and a reference to its branch profile. Export writes every stored profile as
 * one list entry. Import rebuilds each profile and resolves its branch profile by name, so branch
 * profiles must already be imported.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.EquipmentProfileJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileDao;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class EquipmentProfileExportManagerBean {

  /**
   * Entry name shared by export and import.
   */
  public static final String EQUIPMENT_PROFILES = "equipmentProfiles";

  @EJB
  private BranchProfileDao branchProfileDao;

  @EJB
  private EquipmentProfileDao equipmentProfileDao;

  public void setBranchProfileDao(BranchProfileDao branchProfileDao) {
    this.branchProfileDao = branchProfileDao;
  }

  public void setEquipmentProfileDao(EquipmentProfileDao equipmentProfileDao) {
    this.equipmentProfileDao = equipmentProfileDao;
  }

  /**
   * Wraps each stored profile and writes all of them as one entry.
   */
  public void exportEquipmentProfiles(ZipOutputStream zipOutStream) throws IOException, QException {
    List<EquipmentProfileJpa> equipmentProfileList = equipmentProfileDao.getAll();
    List<EquipmentProfileJpaExport> equipmentProfileExportList = new ArrayList<EquipmentProfileJpaExport>();
    for (EquipmentProfileJpa equipmentProfile : equipmentProfileList) {
      equipmentProfileExportList.add(new EquipmentProfileJpaExport(equipmentProfile));
    }
    ExportUtil.addZipEntryObject(zipOutStream, EQUIPMENT_PROFILES, equipmentProfileExportList);
  }

  /**
   * Runs in its own transaction; all failures are caught and logged.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void importEquipmentProfiles(String importDir, ExportImportLogger importLogger) {
    String component = null;
    try {
      EquipmentProfileJpaExport[] equipmentProfileExportList = ExportUtil.getImportFromZipFile(importDir, EQUIPMENT_PROFILES, EquipmentProfileJpaExport[].class);
      if (equipmentProfileExportList != null) {
        int count = 0;
        for (int i = 0; i < equipmentProfileExportList.length; i++) {
          // The component name is set only after conversion succeeds. If the branch profile lookup
          // throws, the failure is logged with the previous item's name, or with null for the
          // first item.
          EquipmentProfileJpa equipmentProfile = makeJpaObject(equipmentProfileExportList[i]);
          component = equipmentProfile.getName();
          equipmentProfileDao.create(equipmentProfile);
          count++;
        }
        importLogger.logSuccess("Equipment Profiles", count);
      }
    } catch (Exception e) {
      importLogger.logFailure("Equipment Profiles", component, e);
    }
  }

  /**
   * The branch profile is found by the exported name, and whatever the DAO returns is stored on
   * the profile.
   */
  public EquipmentProfileJpa makeJpaObject(EquipmentProfileJpaExport export) throws QException {
    EquipmentProfileJpa equipmentProfile = new EquipmentProfileJpa();
    equipmentProfile.setDescription(export.getDescription());
    equipmentProfile.setName(export.getName());
    BranchProfileJpa branchProfile = branchProfileDao.getBranchProfile(export.getBranchProfileName());
    equipmentProfile.setBranchProfile(branchProfile);
    return equipmentProfile;
  }

  /**
   * Clears all equipment profiles in a new transaction; a failure is logged, not thrown.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void deleteOldData(ExportImportLogger importLogger) {
    try {
      equipmentProfileDao.deleteAll();
    } catch (Exception e) {
      importLogger.logFailure("Equipment Profiles", e);
    }
  }
}
