package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.BranchProfileJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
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
 * Imports and exports Branch Profile objects into and from a zip file
 *
 */
@Stateless
public class BranchProfileExportManagerBean {

  /**
   * Name of the zip entry that holds the profiles. Export and import must use the same name.
   */
  public static final String BRANCH_PROFILES = "branchProfiles";

  @EJB
  private BranchProfileDao branchProfileDao;

  /**
   * Exports Branch Profile objects from the database into the zip file
   *
   * @param zipOutStream
   * @throws IOException
   * @throws QException
   */
  public void exportBranchProfiles(ZipOutputStream zipOutStream) throws IOException, QException {
    List<BranchProfileJpa> branchProfiles = branchProfileDao.getAll();

    List<BranchProfileJpaExport> branchProfileExportList = new ArrayList<BranchProfileJpaExport>();
    for (BranchProfileJpa branchProfile : branchProfiles) {
      branchProfileExportList.add(new BranchProfileJpaExport(branchProfile));
    }

    // All profiles go into one zip entry, written as a single list.
    ExportUtil.addZipEntryObject(zipOutStream, BRANCH_PROFILES, branchProfileExportList);
  }

  /**
   * Imports Branch Profile objects to the database from the zip file
   *
   * @param importDir
   *         The directory where the zip files are stored
   * @param importLogger
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void importBranchProfiles(String importDir, ExportImportLogger importLogger) {

    // Holds the name of the profile being processed, so a failure report names that entry. It
    // stays null if reading the zip fails.
    String component = null;
    try {
      BranchProfileJpaExport[] branchProfileExportList = ExportUtil.getImportFromZipFile(importDir, BRANCH_PROFILES, BranchProfileJpaExport[].class);
      // On a null result nothing is created and nothing is logged.
      if (branchProfileExportList != null) {
        int count = 0;
        for (int i = 0; i < branchProfileExportList.length; i++) {
          BranchProfileJpa branchProfile = makeJpaObject(branchProfileExportList[i]);
          component = branchProfile.getName();

          branchProfileDao.create(branchProfile);
          count++;
        }
        importLogger.logSuccess("Operation Profiles", count);
      }
    } catch (Exception e) {
      // Any exception ends the loop at the failing entry, and no success count is logged.
      importLogger.logFailure("Operation Profiles", component, e);
    }
  }

  /**
   * Only the description and name are copied into a new entity. All other fields keep their
   * defaults.
   */
  public BranchProfileJpa makeJpaObject(BranchProfileJpaExport export) {
    BranchProfileJpa branchProfile = new BranchProfileJpa();
    branchProfile.setDescription(export.getDescription());
    branchProfile.setName(export.getName());
    return branchProfile;
  }

  /**
   * Deletes all Branch Profile objects which currently exist.
   *
   * @param importLogger
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void deleteOldData(ExportImportLogger importLogger) {
    // REQUIRES_NEW runs the delete in its own transaction, apart from any caller's. Exceptions are
    // only logged, never thrown.
    try {
      branchProfileDao.deleteAll();
    } catch (Exception e) {
      importLogger.logFailure("Branch Profiles", e);
    }
  }

}
