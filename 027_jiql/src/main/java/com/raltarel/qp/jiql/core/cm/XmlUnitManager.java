/*
 * Contract for creating all units described in one branch XML in a single call.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.exception.QException;

public interface XmlUnitManager {
	void createMultipleUnits(JiqlBranchXml branchXml) throws QException;
}
