package com.raltarel.qp.cfm.init;

import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade the database to version 3
 * 
 * <br/>
 * <b>Database upgrade</b><br/>
 * Does the following:
 * <ul>
 * <li>Set profile changed = false on all branches (all branches changed status to 'not having any profile changes')</li>
 * </ul>
 */
public class UpgradeTo3 extends ApplicationUpgrade {

	Logger log = LoggerFactory.getLogger(UpgradeTo3.class);

	@Override
	public void upgrade(ApplicationInitManager initManager) throws QException {
		// The manager must be a CFMApplicationInitManagerSingleton, or this cast throws
		// ClassCastException.
		CFMDataMaker cfmDataMaker = ((CFMApplicationInitManagerSingleton) initManager).getCfmDataMaker();
		populateBranchProfileStatus(cfmDataMaker);
	}
	
	private void populateBranchProfileStatus(CFMDataMaker cfmDataMaker) throws QException {
		BranchDao branchDao = cfmDataMaker.getBranchDao();
		List<BranchJpa> allBranches = branchDao.getAll();
		// A null or empty branch list leaves nothing to update.
		if (allBranches == null || allBranches.size() <= 0){
			return;
		}
		for(BranchJpa branch : allBranches){
			// Every branch is cleared and saved one at a time through the DAO.
			branch.setProfileChanged(false);
			branchDao.update(branch);
		}
	}
}
