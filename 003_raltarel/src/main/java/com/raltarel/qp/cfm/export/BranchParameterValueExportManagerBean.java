/*
 * Moves the values that branches hold for branch parameters between the database and an export
 * archive. Export collects the values through each branch's own parameter set and writes them as
 * one flat list under BRANCH_PARAMETER_VALUES. Import rebuilds each value, attaches it to its
 * branch (looked up by name) and to its parameter (looked up by key), adds it to the branch's set,
 * and then updates the branch. Branches and parameters must therefore be imported first, and the
 * import-side methods run in new transactions and log errors instead of throwing.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.BranchParameterValueJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterDao;
import com.raltarel.qp.core.domain.cfm.BranchParameterJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterValueDao;
import com.raltarel.qp.core.domain.cfm.BranchParameterValueJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;

@Stateless
public class BranchParameterValueExportManagerBean {

	public static final String BRANCH_PARAMETER_VALUES = "branchParameterValues";

	@EJB
	private BranchDao branchDao;
	@EJB
	private BranchParameterDao branchParameterDao;
	/**
	 * The value DAO is used only by deleteOldData; import stores values through the branch
	 * instead.
	 */
	@EJB
	private BranchParameterValueDao branchParameterValueDao;

	public BranchParameterValueExportManagerBean() {
	}

	/**
	 * Only the branch and parameter DAOs have setters; the value DAO comes from container
	 * injection alone.
	 */
	public void setBranchDao(BranchDao branchDao) {
		this.branchDao = branchDao;
	}

	public void setBranchParameterDao(BranchParameterDao branchParameterDao) {
		this.branchParameterDao = branchParameterDao;
	}

	public void exportBranchParameterValues(ZipOutputStream zipOutStream) throws IOException, QException {
		List<BranchJpa> branchList = branchDao.getAll();

		List<BranchParameterValueJpaExport> branchParameterValueExportList = new ArrayList<BranchParameterValueJpaExport>();

		for (BranchJpa branch : branchList) {
			exportBranchParameterValueForBranch(branch, branchParameterValueExportList);
		}

		ExportUtil.addZipEntryObject(zipOutStream, BRANCH_PARAMETER_VALUES, branchParameterValueExportList);
	}

	private void exportBranchParameterValueForBranch(BranchJpa branch,
			List<BranchParameterValueJpaExport> branchParameterValueExportList) {
		// A branch whose parameter set is null adds nothing to the export.
		if (branch.getBranchParameters() != null) {
			for (BranchParameterValueJpa branchParameterValue : branch.getBranchParameters()) {
				branchParameterValueExportList.add(new BranchParameterValueJpaExport(branchParameterValue));
			}
		}
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void importBranchParameterValues(String importDir, ExportImportLogger importLogger) {
		try {
			BranchParameterValueJpaExport[] branchParameterValueExportList = ExportUtil.getImportFromZipFile(importDir,
					BRANCH_PARAMETER_VALUES, BranchParameterValueJpaExport[].class);
			if (branchParameterValueExportList != null) {
			    int count = 0;
			    for (int i = 0; i < branchParameterValueExportList.length; i++) {
				BranchParameterValueJpa branchParameterValue = makeJpaObject(branchParameterValueExportList[i]);
				// The value is not passed to any DAO itself; it reaches storage only through this
				// update of the branch whose set makeJpaObject extended.
				branchDao.update(branchParameterValue.getBranch());
				count++;
			    }
			    importLogger.logSuccess("Branch Parameter Values", count);
			}
		} catch (Exception e) {
			importLogger.logFailure("Branch Parameter Values", e);
		}
	}

	public BranchParameterValueJpa makeJpaObject(BranchParameterValueJpaExport export) throws QException {
		BranchParameterValueJpa branchParameterValue = new BranchParameterValueJpa();

		// The exported id is kept, unlike the other rebuilt entities in these beans, which are
		// created without one.
		branchParameterValue.setId(export.getId());
		// If this lookup yields null, addBranchParameterValueToBranch throws, and the import logs
		// a failure and stops.
		BranchJpa branch = branchDao.getBranchByName(export.getBranchName());
		branchParameterValue.setBranch(branch);

		// The parameter key serves as the primary key for the lookup.
		BranchParameterJpa branchParameter = (BranchParameterJpa) branchParameterDao
				.findById(export.getBranchParameterKey());
		branchParameterValue.setBranchParameter(branchParameter);

		branchParameterValue.setValue(export.getValue());

		addBranchParameterValueToBranch(branch, branchParameterValue);
		return branchParameterValue;
	}

	/**
	 * Creates the branch's set on first use. Because it is a set, a value equal to one already
	 * there (by the class's equals) is not added a second time.
	 */
	private void addBranchParameterValueToBranch(BranchJpa branch, BranchParameterValueJpa branchParameterValue) {
		if (branch.getBranchParameters() == null) {
			Set<BranchParameterValueJpa> branchParameterValueList = new HashSet<BranchParameterValueJpa>();
			branchParameterValueList.add(branchParameterValue);
			branch.setBranchParameters(branchParameterValueList);
		} else {
			branch.getBranchParameters().add(branchParameterValue);

		}
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			// Removes all stored values in a new transaction; a failure is logged and not
			// rethrown.
			branchParameterValueDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure("Branch Parameter Values", e);
		}
	}
}
