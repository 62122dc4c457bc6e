/*
 * Local EJB contract that adds a per-start data step and branch DAO access to DataMaker.
 * CFMInitDataMakerBean implements it.
 */
package com.raltarel.qp.cfm.init;

import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.domain.DataMaker;

import javax.ejb.Local;

@Local
interface CFMDataMaker extends DataMaker {
	
	void addInitData() throws QException;
	
	BranchDao getBranchDao();
}
