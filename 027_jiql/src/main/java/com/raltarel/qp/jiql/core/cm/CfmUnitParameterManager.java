/*
 * Contract for rewriting the parameter values of one unit of a branch, given the branch entity and
 * the unit XML.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;

public interface CfmUnitParameterManager {

	public void updateUnitParameters(BranchJpa branchJpa, JiqlUnitXml jiqlUnitXml) throws QException;
}
