/*
 * Moves branch units between the database and the zip entry named by BRANCH_UNITS. Export walks
 * every branch from branchDao and flattens each branch's unit list into export records that also
 * carry the owning branch. Import reads those records back and, for each one, looks up the branch
 * by name and rebuilds the unit with its profile unit and identifiers. It then persists the unit
 * and appends it to that branch's unit list. The whole import runs in its own new transaction, and
 * it relies on the named branch, its branch and equipment profiles and the profile units already
 * being in the database.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.BranchUnitIdentiferJpaExport;
import com.raltarel.qp.cfm.export.domain.BranchUnitJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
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

/**
 * Imports and exports Branch Unit objects into and from a zip file
 *
 */
@Stateless
public class BranchUnitExportManagerBean {

  /**
   * The same entry name is used to write and to read the zip, which keeps export and import
   * paired.
   */
  public static final String BRANCH_UNITS = "branchUnits";

  @EJB
  private BranchUnitDao branchUnitDao;
  @EJB
  private BranchDao branchDao;
  @EJB
  private ProfileUnitDao profileUnitDao;

  /**
   * Setters let callers replace the injected DAOs directly.
   */
  public void setBranchDao(BranchDao branchDao) {
    this.branchDao = branchDao;
  }

  public void setBranchUnitDao(BranchUnitDao branchUnitDao) {
    this.branchUnitDao = branchUnitDao;
  }

  public void setProfileUnitDao(ProfileUnitDao profileUnitDao) {
    this.profileUnitDao = profileUnitDao;
  }

  /**
   * Exports Branch Unit objects from the database into the zip file
   *
   * @param zipOutStream
   * @throws IOException
   * @throws QException
   */
  public void exportBranchUnits(ZipOutputStream zipOutStream) throws IOException, QException {
    List<BranchJpa> branchList = branchDao.getAll();

    List<BranchUnitJpaExport> branchUnitExportList = new ArrayList<BranchUnitJpaExport>();
    for (BranchJpa branch : branchList) {
      exportBranchUnitForBranch(branch, branchUnitExportList);
    }

    ExportUtil.addZipEntryObject(zipOutStream, BRANCH_UNITS, branchUnitExportList);
  }

  /**
   * A branch whose unit list is null adds nothing; otherwise each unit becomes one record, so a
   * branch with 3 units adds 3 entries.
   */
  private void exportBranchUnitForBranch(BranchJpa branch, List<BranchUnitJpaExport> branchUnitExportList) {
    if (branch.getUnits() != null) {
      for (BranchUnitJpa branchUnit : branch.getUnits()) {
        branchUnitExportList.add(new BranchUnitJpaExport(branchUnit, branch));
      }
    }
  }

  /**
   * Imports Branch Unit objects to the database from the zip file
   *
   * @param importDir
   *         The directory where the zip files are stored
   * @param importLogger
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void importBranchUnits(String importDir, ExportImportLogger importLogger) {

    // Holds the profile unit name of the record being processed so a failure log can name it; it
    // stays null if reading the zip itself fails.
    String component = null;
    try {
      BranchUnitJpaExport[] branchUnitExportList = ExportUtil.getImportFromZipFile(importDir, BRANCH_UNITS, BranchUnitJpaExport[].class);
      // When the read yields null, nothing is imported and no success is logged.
      if (branchUnitExportList != null) {
        int count = 0;
        for (int i = 0; i < branchUnitExportList.length; i++) {
          BranchUnitJpaExport branchUnitExport = branchUnitExportList[i];
          component = branchUnitExport.getProfileUnitName();

          BranchJpa branch = branchDao.getBranchByName(branchUnitExport.getBranchName());
          BranchUnitJpa branchUnit = makeJpaObject(branchUnitExport, branch);

          // The unit is created first and only then appended to the branch's list, so the branch's
          // in-memory units match what was just persisted.
          branchUnitDao.create(branchUnit);
          addBranchUnitToBranch(branch, branchUnit);
          count++;
        }
        importLogger.logSuccess("Branch Units", count);
      }
    } catch (Exception e) {
      // Any exception stops the loop at the current record and is logged with that record's name
      // instead of being rethrown, so the success count is never reported.
      importLogger.logFailure("Branch Units", component, e);
    }
  }

  /**
   * Creates the list when it is null, so the first unit added to a branch is not dropped.
   */
  private void addBranchUnitToBranch(BranchJpa branch, BranchUnitJpa branchUnit) {
    if (branch.getUnits() == null) {
      List<BranchUnitJpa> branchUnitList = new ArrayList<BranchUnitJpa>();
      branchUnitList.add(branchUnit);
      branch.setUnits(branchUnitList);
    } else {
      branch.getUnits().add(branchUnit);
    }
  }

  /**
   * The profile unit is found by three names: the branch's branch profile name, the branch's
   * equipment profile name and the exported profile unit name. Identifiers start from a fresh list
   * and are rebuilt from the export.
   */
  public BranchUnitJpa makeJpaObject(BranchUnitJpaExport export, BranchJpa branch) throws QException {
    BranchUnitJpa branchUnit = new BranchUnitJpa();
    branchUnit.setDisabled(export.getDisabled());
    branchUnit.setNumberOfUnits(export.getNumberOfUnits());
    ProfileUnitJpa profileUnit = profileUnitDao.getProfileUnit(branch.getBranchProfile().getName(), branch.getEquipmentProfile().getName(),
        export.getProfileUnitName());
    branchUnit.setProfileUnit(profileUnit);

    branchUnit.setIdentifiers(new ArrayList<BranchUnitIdentifierJpa>());
    for (BranchUnitIdentiferJpaExport identifierExportItem : export.getIdentifiersExport()) {
      BranchUnitIdentifierJpa identifierJpa = makeJpaObject(identifierExportItem, branchUnit);
      branchUnit.getIdentifiers().add(identifierJpa);
    }
    return branchUnit;
  }

  /**
   * Sets the back reference so each identifier points to the unit that owns it.
   */
  public BranchUnitIdentifierJpa makeJpaObject(BranchUnitIdentiferJpaExport exportItem, BranchUnitJpa branchUnit) {
    BranchUnitIdentifierJpa branchUnitIdentifier = new BranchUnitIdentifierJpa();
    branchUnitIdentifier.setName(exportItem.getName());
    branchUnitIdentifier.setLogicId(exportItem.getLogicId());
    branchUnitIdentifier.setBranchUnit(branchUnit);
    return branchUnitIdentifier;
  }

}
