/*
 * Contract for saving a branch's CFM configuration from its XML and for deleting it by branch id.
 * The three setters give an implementation the service point, entry point and presentation point
 * DAOs.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointDao;

public interface CfmConfigurationManager {

    public void setServicePointDao(ServicePointDao servicePointDao);

    public void setEntryPointDao(EntryPointDao entryPointDao);

    public void setPresentationPointDao(PresentationPointDao presentationPointDao);

	/**
	 * Takes the branch entity together with the parsed branch XML and reports its result as a
	 * boolean.
	 */
	public boolean saveCfmConfiguration(BranchJpa branch, JiqlBranchXml configurationXml) throws QException;

	public void deleteCfmConfiguration(Integer branchId) throws QException;

    /**
     * Delete CFM configuration of a branch.
     * @param branchId
     *            id of the branch
     */
    void deleteAllBranchConfiguration(Integer branchId) throws QException;

    void deleteUnusedConfiguration();
}
