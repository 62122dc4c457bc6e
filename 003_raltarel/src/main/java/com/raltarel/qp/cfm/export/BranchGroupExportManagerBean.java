/*
 * Moves the branch group hierarchy between the database and an export archive. Export starts from
 * each group returned by getGroupingUnits and walks its sub-groups depth first, writing every
 * group before its children into one flat list under BRANCH_GROUPS. Import goes through that list
 * in order, rebuilds each group, resolves its parent by full path and its grouping unit by name,
 * and saves it through the manager. Because a parent comes before its children in the list, the
 * parent is already saved when a child looks it up. The collaborators arrive through
 * @EJB-annotated setters.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.cfm.api.BranchGroupManager;
import com.raltarel.qp.cfm.export.domain.BranchGroupJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.core.export.util.BranchGroupHierarchyUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;

@Stateless
public class BranchGroupExportManagerBean {

	public static final String BRANCH_GROUPS = "branchGroups";

    private BranchDao branchDao;
    private BranchGroupDao branchGroupDao;
    private BranchGroupManager branchGroupManager;

    @EJB
    public void setBranchDao(BranchDao branchJpaDao) {
        this.branchDao = branchJpaDao;
    }

    @EJB
    public void setBranchGroupDao(BranchGroupDao branchGroupDao) {
        this.branchGroupDao = branchGroupDao;
    }

    @EJB
    public void setBranchGroupManager(BranchGroupManager branchGroupManager) {
        this.branchGroupManager = branchGroupManager;
    }

	public void exportBranchGroups(ZipOutputStream zipOutStream) throws IOException, QException {
		// These groups are the roots of the walk; a group reachable from none of them through
		// getSubGroups is not exported.
		List<BranchGroupJpa> topBranchGroupList = branchGroupDao.getGroupingUnits();

		List<BranchGroupJpaExport> branchGroupExportList = new ArrayList<BranchGroupJpaExport>();
		for (BranchGroupJpa branchGroup : topBranchGroupList) {
			branchGroupExportList.add(new BranchGroupJpaExport(branchGroup));

			// Pre-order walk: a root U whose child A has child B is written as U, A, B.
			addChildBranchGroups(branchGroup, branchGroupExportList);
		}

		ExportUtil.addZipEntryObject(zipOutStream, BRANCH_GROUPS, branchGroupExportList);
	}

	private void addChildBranchGroups(BranchGroupJpa parentBranchGroup,
			List<BranchGroupJpaExport> branchGroupExportList) {
		// A null sub-group list ends the recursion at that node.
		if (parentBranchGroup.getSubGroups() != null) {
			for (BranchGroupJpa branchGroup : parentBranchGroup.getSubGroups()) {
				branchGroupExportList.add(new BranchGroupJpaExport(branchGroup));
				addChildBranchGroups(branchGroup, branchGroupExportList);
			}
		}
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void importBranchGroups(String importDir, ExportImportLogger importLogger) {
		// Records the name of the group being rebuilt so a failure log points at it; it stays null
		// if reading the archive fails.
		String component = null;
		try {
			BranchGroupJpaExport[] branchGroupExportList = ExportUtil.getImportFromZipFile(importDir, BRANCH_GROUPS,
					BranchGroupJpaExport[].class);
			if (branchGroupExportList != null) {
			    int count = 0;
			    for (BranchGroupJpaExport branchGroupExport : branchGroupExportList) {
				component = branchGroupExport.getName();
				BranchGroupJpa branchGroup = makeJpaObject(branchGroupExport);
				// Each group is saved before the next entry is rebuilt, which is what lets a later
				// child find it in findBranchGroup.
				branchGroupManager.saveBranchGroup(branchGroup);
				count++;
			    }
			    importLogger.logSuccess("Branch Groups", count);
			}
		} catch (Exception e) {
			importLogger.logFailure("Branch Groups", component, e);
		}
	}

	/**
	 * The parent must be set before the grouping unit, because setGroupingUnitAfterParent checks
	 * whether a parent was found.
	 */
	public BranchGroupJpa makeJpaObject(BranchGroupJpaExport export) throws QException {
		BranchGroupJpa branchGroup = new BranchGroupJpa();

		List<Branch> branchList = getBranchesFromNames(export.getBranchNames());
		branchGroup.setBranches(branchList);
		branchGroup.setDescription(export.getDescription());
		branchGroup.setName(export.getName());

		setParent(export, branchGroup);
		setGroupingUnitAfterParent(export, branchGroup);

		return branchGroup;
	}

	private void setParent(BranchGroupJpaExport export, BranchGroupJpa branchGroup) {
		// A null or empty parent name leaves the group without a parent, and so also without a
		// grouping unit.
		if (export.getParentName() != null && !export.getParentName().equals("")) {
			BranchGroupJpa parent = findBranchGroup(export.getParentName());
			branchGroup.setParent(parent);
		}
	}

	private void setGroupingUnitAfterParent(BranchGroupJpaExport export, BranchGroupJpa branchGroup) {
		// Only groups with a resolved parent get a grouping unit, and it is found by plain name
		// rather than by full path; a parent name that matches nothing also leaves the grouping
		// unit unset.
		if (branchGroup.getParent() != null) {
			BranchGroupJpa groupingUnit = branchGroupDao.getGroupingUnitByName(export.getGroupingUnitName());
			branchGroup.setGroupingUnit(groupingUnit);
		}
	}

	/**
	 * Fetches every group whose name equals the last segment of the path and returns the first
	 * whose whole path matches, which tells apart same-named groups under different parents; it
	 * returns null for a null path or no match.
	 */
	protected BranchGroupJpa findBranchGroup(String branchGroupFullPathName) {
		if (branchGroupFullPathName != null) {

			String leafName = BranchGroupHierarchyUtil.getBranchGroupLeafNodeName(branchGroupFullPathName);
			List<BranchGroupJpa> branchGroups = branchGroupDao.findAllBranchGroupsByName(leafName);
			for (BranchGroupJpa branchGroup : branchGroups) {
				if (BranchGroupHierarchyUtil.isBranchGroupMatchingFullPath(branchGroup, branchGroupFullPathName)) {
					return branchGroup;
				}
			}
		}
		return null;
	}

	/**
	 * A null name list gives a null result rather than an empty list, so the group's branches stay
	 * unset. Each name is looked up on its own, and whatever the DAO returns is added as is.
	 */
	private List<Branch> getBranchesFromNames(List<String> branchNames) throws QException {
		List<Branch> branchList = null;

		if (branchNames != null) {
			branchList = new ArrayList<Branch>();
			for (String branchName : branchNames) {
				Branch branch = branchDao.getBranchByName(branchName);
				branchList.add(branch);
			}
		}
		return branchList;
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			List<BranchGroupJpa> branchGroupList = branchGroupDao.getGroupingUnits();
			if (branchGroupList != null) {
				for (BranchGroupJpa branchGroup : branchGroupList) {
					branchGroupDao.delete(branchGroup);
				}
			}
			branchGroupList = null;
		} catch (Exception e) {
			importLogger.logFailure("Branch Groups", e);
		}
	}

}
