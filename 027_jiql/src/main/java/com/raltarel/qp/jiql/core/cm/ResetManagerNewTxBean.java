/*
 * Runs a CFM reset for one branch through ConfigurationManager, then commits it and clears device
 * caches, and returns the reset result. The two methods differ only in the EndType they pass,
 * RESET or BRANCH_DELETED.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.EndType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResetManagerNewTxBean {

	@Autowired
	ConfigurationManager configurationManager;

	public CfmResult resetBranchInNewTransaction(Integer branchId) throws QException {
		CfmResult cfmResult = configurationManager.resetCFM(branchId, true, EndType.RESET);
		// Called only after resetCFM returns; if resetCFM throws, this method commits nothing.
		configurationManager.commitResetCFMAndClearDeviceCaches(branchId);
		return cfmResult;
	}

	public CfmResult deleteBranchInNewTransaction(Integer branchId) throws QException {
		CfmResult cfmResult = configurationManager.resetCFM(branchId, true, EndType.BRANCH_DELETED);
		configurationManager.commitResetCFMAndClearDeviceCaches(branchId);
		return cfmResult;
	}

}
