/*
 * Moves the parameters attached to branch units between the database and the zip entry named by
 * BRANCH_UNIT_PARAMETERS. Export walks branches, then their units, then each unit's parameters,
 * and produces one record per parameter labelled with its branch and unit. Each record also
 * carries the referenced entity names that UnitParameterExportUtilManagerBean looks up from the
 * stored IDs. Import reverses this. It rebuilds each parameter and turns the names back into IDs
 * in the target database. It then attaches the parameter to the branch unit found by branch and
 * unit name, and updates that unit. The import runs in its own new transaction and relies on those
 * branches, units and referenced entities already existing.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.BranchUnitParameterJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.core.export.UnitParameterExportUtilManagerBean;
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
 * Imports and exports Branch Unit Parameter objects into and from a zip file
 *
 */
@Stateless
public class BranchUnitParameterExportManagerBean {

  /**
   * The same entry name is used to write and to read the zip.
   */
  public static final String BRANCH_UNIT_PARAMETERS = "branchUnitParameters";

  @EJB
  private BranchDao branchDao;
  @EJB
  private BranchUnitDao branchUnitDao;

  /**
   * Translates a parameter's entity references from IDs to names on export and from names to IDs
   * on import.
   */
  @EJB
  private UnitParameterExportUtilManagerBean unitParameterExportUtilManagerBean;

  /**
   * Setters let callers replace the injected branch DAO and helper; branchUnitDao has no setter
   * here.
   */
  public void setBranchDao(BranchDao branchDao) {
    this.branchDao = branchDao;
  }

  public void setUnitParameterExportUtilManagerBean(UnitParameterExportUtilManagerBean unitParameterExportUtilManagerBean) {
    this.unitParameterExportUtilManagerBean = unitParameterExportUtilManagerBean;
  }

  /**
   * Exports Branch Unit Parameter objects from the database into the zip file
   *
   * @param zipOutStream
   * @throws IOException
   * @throws QException
   */
  public void exportBranchUnitParameters(ZipOutputStream zipOutStream) throws IOException, QException {
    List<BranchJpa> branchList = branchDao.getAll();
    List<BranchUnitParameterJpaExport> branchUnitParameterExportList = new ArrayList<BranchUnitParameterJpaExport>();

    for (BranchJpa branch : branchList) {
      exportParametersForBranch(branch, branchUnitParameterExportList);
    }
    ExportUtil.addZipEntryObject(zipOutStream, BRANCH_UNIT_PARAMETERS, branchUnitParameterExportList);
  }

  /**
   * A branch with a null unit list contributes no records.
   */
  private void exportParametersForBranch(BranchJpa branch, List<BranchUnitParameterJpaExport> branchUnitParameterExportList) throws QException {
    if (branch.getUnits() != null) {
      for (BranchUnitJpa branchUnitJpa : branch.getUnits()) {
        exportParametersForBranchUnit(branchUnitJpa, branch, branchUnitParameterExportList);
      }
    }
  }

  private void exportParametersForBranchUnit(BranchUnitJpa branchUnitJpa, BranchJpa branch,
      List<BranchUnitParameterJpaExport> branchUnitParameterExportList) throws QException {
    // Units with a null parameter list are skipped; for example, a branch with 2 units holding 3
    // parameters each yields 6 records.
    if (branchUnitJpa.getParameters() != null) {
      for (UnitParameterJpa unitParameter : branchUnitJpa.getParameters()) {
        BranchUnitParameterJpaExport branchUnitParameterExport = new BranchUnitParameterJpaExport(unitParameter, branchUnitJpa, branch);
        // export references to entities (replacing the IDs by querying the
        // name)
        List<String> entityNames = unitParameterExportUtilManagerBean.getReferencedEntityNames(unitParameter);
        branchUnitParameterExport.setEntityNames(entityNames);

        branchUnitParameterExportList.add(branchUnitParameterExport);
      }
    }
  }

  /**
   * Imports Branch Unit Parameter objects to the database from the zip file
   *
   * @param importDir
   *         The directory where the zip files are stored
   * @param importLogger
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void importBranchUnitParameters(String importDir, ExportImportLogger importLogger) {

    // Holds the branch unit name of the current record so a failure log can name it.
    String component = null;
    try {
      BranchUnitParameterJpaExport[] branchUnitParameterExportList = ExportUtil.getImportFromZipFile(importDir, BRANCH_UNIT_PARAMETERS,
          BranchUnitParameterJpaExport[].class);
      if (branchUnitParameterExportList != null) {
        int count = 0;
        for (int i = 0; i < branchUnitParameterExportList.length; i++) {
          BranchUnitParameterJpaExport branchUnitParameterExport = branchUnitParameterExportList[i];
          component = branchUnitParameterExport.getBranchUnitName();

          // The parameter, including its resolved entity IDs, is built before its owning unit is
          // looked up.
          UnitParameterJpa unitParameter = makeJpaObject(branchUnitParameterExport);

          BranchUnitJpa branchUnit = branchUnitDao.getBranchUnit(branchUnitParameterExport.getBranchName(), branchUnitParameterExport.getBranchUnitName());
          addParameterToUnit(branchUnit, unitParameter);
          // The unit, now holding the new parameter, is written back with update; the parameter is
          // never created on its own.
          branchUnitDao.update(branchUnit);

          count++;
        }
        importLogger.logSuccess("Branch Unit Parameters", count);
      }
    } catch (Exception e) {
      // Any exception ends the loop at the current record and is logged rather than rethrown, so
      // no success count is reported.
      importLogger.logFailure("Branch Unit Parameters", component, e);
    }
  }

  /**
   * Creates the list when it is null, so a unit's first parameter is kept.
   */
  private void addParameterToUnit(BranchUnitJpa branchUnit, UnitParameterJpa unitParameter) {
    if (branchUnit.getParameters() == null) {
      List<UnitParameterJpa> unitParameters = new ArrayList<UnitParameterJpa>();
      unitParameters.add(unitParameter);
      branchUnit.setParameters(unitParameters);
    } else {
      branchUnit.getParameters().add(unitParameter);
    }
  }

  /**
   * Copies the class, identifier and value, then resolves the exported names to IDs. The lookup is
   * scoped by branch name, branch profile name, equipment profile name and entity class.
   */
  protected UnitParameterJpa makeJpaObject(BranchUnitParameterJpaExport jpaExport) throws QException {
    UnitParameterJpa unitParameter = new UnitParameterJpa();
    unitParameter.setEntityClass(jpaExport.getEntityClass());
    unitParameter.setIdentifier(jpaExport.getIdentifier());
    unitParameter.setValue(jpaExport.getValue());

    // import entity references (replacing the names with IDs)
    List<Integer> entityIds = unitParameterExportUtilManagerBean.getReferencedEntitiyIds(jpaExport.getBranchName(), jpaExport.getBranchProfileName(),
        jpaExport.getEquipmentProfileName(), jpaExport.getEntityClass(), jpaExport.getEntityNames());
    unitParameter.setEntityIds(entityIds);

    // This call runs last, after the value was copied and the IDs were set, so anything it sets on
    // the parameter overrides the copied state.
    unitParameterExportUtilManagerBean.setValueForEntityIds(unitParameter, jpaExport.getEntityClass(), entityIds);

    return unitParameter;
  }

}
