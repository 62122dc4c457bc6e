/*
 * Contract for maintaining the units configured for a branch. It updates them from branch or unit
 * XML, looks a unit up by name, deletes units, and clears cached or stored configuration for a
 * branch. It extends CommonManager.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.handlers.CommonManager;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;

public interface DeviceConfigurationManager extends CommonManager {

	/**
	 * Updates the units serviced by the branch.
	 * 
	 * @param branchData
	 *            as jpa.
	 * @param branchXml
	 *            as xml.
	 * @param isDevelopmentVersion
	 * @return
	 * @throws QException
	 */
	public Result updateBranchUnits(BranchJpa branchData, JiqlBranchXml branchXml, boolean isDevelopmentVersion)
			throws QException;

	public void cleanCachesForBranch(Integer branchId);

	/**
	 * Returns a boolean outcome for one unit, unlike updateBranchUnits, which returns a Result for
	 * the whole branch.
	 */
	public boolean updateUnit(BranchJpa branch, JiqlUnitXml unitXml, boolean isDevelopmentVersion) throws QException;

	public Unit getUnit(String unitName) throws QException;

	public void deleteUnits(BranchJpa branch) throws QException;

	public void deleteAllBranchConfiguration(Integer branchId) throws QException;

}
