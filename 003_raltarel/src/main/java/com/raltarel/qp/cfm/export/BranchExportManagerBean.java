/*
 * Moves branches between the database and an export archive. Export loads every branch, wraps each
 * one as a BranchJpaExport and writes the list as the zip entry named by BRANCHES. Import reads
 * that entry back and rebuilds each branch with makeJpaObject, which looks up its branch profile,
 * equipment profile and queue agent, and then creates it. The import-side methods each run in a
 * new transaction and report errors to the ExportImportLogger instead of throwing. Branch
 * profiles, equipment profiles and queue agents must therefore already be stored before
 * importBranches runs.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.api.BranchGroupManager;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.export.domain.BranchJpaExport;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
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

@Stateless
public class BranchExportManagerBean {

	/**
	 * The same entry name is used to write and to read, so renaming it stops existing archives
	 * from being imported.
	 */
	public static final String BRANCHES = "branches";

	@EJB
	private BranchDao branchDao;
	@EJB
	private QueueAgentDao queueAgentDao;
	@EJB
	private BranchProfileDao branchProfileDao;
	@EJB
	private EquipmentProfileDao equipmentProfileDao;
	/**
	 * Unlike the DAOs, branchGroupManager has no setter and is filled only by container injection.
	 */
	@EJB
	private BranchManager branchManager;
	@EJB
	private BranchGroupManager branchGroupManager;

	public BranchExportManagerBean() {
	}

	/**
	 * These setters let the collaborators be supplied without container injection.
	 */
	public void setBranchDao(BranchDao branchJpaDao) {
		this.branchDao = branchJpaDao;
	}

	public void setQueueAgentDao(QueueAgentDao queueAgentDao) {
		this.queueAgentDao = queueAgentDao;
	}

	public void setBranchProfileDao(BranchProfileDao branchProfileDao) {
		this.branchProfileDao = branchProfileDao;
	}

	public void setEquipmentProfileDao(EquipmentProfileDao equipmentProfileDao) {
		this.equipmentProfileDao = equipmentProfileDao;
	}

	public void setBranchManager(BranchManager branchManager) {
		this.branchManager = branchManager;
	}

	/**
	 * Exceptions from the DAO or from writing the zip propagate to the caller, unlike the
	 * import-side methods, which log them.
	 */
	public void exportBranches(ZipOutputStream zipOutStream) throws IOException, QException {
		List<BranchJpa> branchList = branchDao.getAll();

		List<BranchJpaExport> branchExportList = new ArrayList<BranchJpaExport>();
		for (BranchJpa branch : branchList) {
			branchExportList.add(new BranchJpaExport(branch));
		}

		ExportUtil.addZipEntryObject(zipOutStream, BRANCHES, branchExportList);
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void importBranches(String importDir, ExportImportLogger importLogger) {
		// Holds the name of the branch being rebuilt so a failure log names that branch; it stays
		// null if reading the archive itself fails.
		String component = null;
		try {
			BranchJpaExport[] branchExportList = ExportUtil.getImportFromZipFile(importDir, BRANCHES,
					BranchJpaExport[].class);
			List<BranchJpa> branches = new ArrayList<BranchJpa>();
			// A null result from the archive skips the loop, so neither success nor failure is
			// logged.
			if (branchExportList != null) {
			    int count = 0;
			    for (int i = 0; i < branchExportList.length; i++) {
				BranchJpaExport branchExport = branchExportList[i];
				component = branchExport.getName();
				BranchJpa branch = makeJpaObject(branchExport);
				// Any exception here or in makeJpaObject leaves the loop at once, so later entries
				// are not created and logSuccess is not reached.
				branchDao.create(branch);
				branches.add(branch);
				count++;
			    }
			    importLogger.logSuccess("Branches", count);
			}
		} catch (Exception e) {
			importLogger.logFailure("Branches", component, e);
		}
	}

	/**
	 * Copies the plain fields from the export and then replaces exported names and ids with
	 * entities looked up in the current database.
	 */
	public BranchJpa makeJpaObject(BranchJpaExport export) throws QException {
		BranchJpa branch = new BranchJpa();

		branch.setBranchPrefix(export.getBranchPrefix());
		branch.setClosingHour(export.getClosingHour());
		branch.setDescription(export.getDescription());
		branch.setEnabled(export.getEnabled());
		branch.setMobileEnabled(export.getMobileEnabled());
		branch.setName(export.getName());
		branch.setOpeningHour(export.getOpeningHour());
		branch.setSavedDate(export.getSavedDate());
		branch.setSaveUser(export.getSaveUser());
		branch.setTimeZone(export.getTimeZone());
		branch.setProfileChanged(export.getProfileChanged());

		BranchProfileJpa branchProfile = branchProfileDao
				.getBranchProfile(export.getBranchProfileName());
		branch.setBranchProfile(branchProfile);

		// The equipment profile is looked up by the resolved branch profile's name together with
		// the exported equipment profile name; if the branch profile lookup yields null, this call
		// throws and importBranches logs the failure under the current branch name.
		EquipmentProfileJpa equipmentProfile = equipmentProfileDao.getEquipmentProfile(branchProfile.getName(),
				export.getEquipmentProfileName());
		branch.setEquipmentProfile(equipmentProfile);

		// The exported agent id is used directly as the lookup key, so the agents must keep the
		// same ids in the target database.
		QueueAgentJpa queueAgent = (QueueAgentJpa) queueAgentDao.findById(export.getAgentId());
		branch.setQueueAgent(queueAgent);

		return branch;
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			branchDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure("Branches", e);
		}
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void createStatMessagesForBranches(ExportImportLogger importLogger) {
		try {
			List<BranchJpa> branches = branchDao.getAll();
			for (BranchJpa branchItem : branches) {
				branchManager.sendBranchStatMessage(branchItem, false);
			}
		} catch (Exception e) {
			importLogger.logFailure("Branch Stat messages", e);
		}
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void createStatMessagesForBranchGroups(ExportImportLogger importLogger) {
		try {
			branchGroupManager.sendBranchGroupStatMessageAfterImport();
		} catch (Exception e) {
			importLogger.logFailure("BranchGroup Stat message", e);
		}
	}

}
