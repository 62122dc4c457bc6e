/*
 * Moves branch parameter definitions between the database and an export archive. Export writes
 * every stored parameter as a BranchParameterJpaExport under the BRANCH_PARAMETERS entry. Import
 * rebuilds each one from its key, validation pattern and view index and passes it to the DAO's
 * update. deleteOldData clears the table, and both import-side methods run in new transactions and
 * log errors instead of throwing.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.BranchParameterJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchParameterDao;
import com.raltarel.qp.core.domain.cfm.BranchParameterJpa;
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

@Stateless
public class BranchParameterExportManagerBean {

    /**
     * Label used in the import logs, separate from the zip entry name below.
     */
    private static final String BRANCH_PARAMETERS_LOG = "Branch Parameters";
    public static final String BRANCH_PARAMETERS = "branchParameters";

    @EJB
    private BranchParameterDao branchParameterDao;

    public BranchParameterExportManagerBean() {
    }

    public void exportBranchParameters(ZipOutputStream zipOutStream) throws IOException, QException {
	List<BranchParameterJpa> branchParameterList = branchParameterDao.getAll();

	List<BranchParameterJpaExport> branchParameterExportList = new ArrayList<BranchParameterJpaExport>();
	for (BranchParameterJpa branchParameter : branchParameterList) {
	    branchParameterExportList.add(new BranchParameterJpaExport(branchParameter));
	}

	ExportUtil.addZipEntryObject(zipOutStream, BRANCH_PARAMETERS, branchParameterExportList);
    }

    @TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
    public void importBranchParameters(String importDir, ExportImportLogger importLogger) {
	try {
	    BranchParameterJpaExport[] branchParameterExportList = ExportUtil.getImportFromZipFile(importDir,
		    BRANCH_PARAMETERS, BranchParameterJpaExport[].class);
	    if (branchParameterExportList != null) {
		int count = 0;
		for (int i = 0; i < branchParameterExportList.length; i++) {
		    BranchParameterJpa branchParameter = makeJpaObject(branchParameterExportList[i]);
		    // Each rebuilt parameter goes to update rather than create, and a failure on any entry
		    // stops the loop and skips the success log.
		    branchParameterDao.update(branchParameter);
		    count++;
		}
		importLogger.logSuccess(BRANCH_PARAMETERS_LOG, count);
	    }
	} catch (Exception e) {
	    // The failure log carries no component name, since this loop does not track which
	    // parameter was being processed.
	    importLogger.logFailure(BRANCH_PARAMETERS_LOG, e);
	}
    }

    /**
     * Only the key, validation pattern and view index are carried over; no other fields of the new
     * entity are set here.
     */
    public BranchParameterJpa makeJpaObject(BranchParameterJpaExport export) {
	BranchParameterJpa branchParameter = new BranchParameterJpa();

	branchParameter.setParameterKey(export.getParameterKey());
	branchParameter.setValidationPattern(export.getValidationPattern());
	branchParameter.setViewIndex(export.getViewIndex());

	return branchParameter;
    }

    @TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
	try {
	    branchParameterDao.deleteAll();
	} catch (Exception e) {
	    importLogger.logFailure(BRANCH_PARAMETERS_LOG, e);
	}
    }

}
