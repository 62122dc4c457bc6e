/*
 * Declares two operations on a branch's mark configuration: saving a list of mark types with their
 * marks, and deleting marks by branch id.
 */
package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.core.xml.qagent.v2.JiqlMarkTypeXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;

import java.util.List;

public interface MarkConfigurationManager {
    public void saveMarkTypes(BranchJpa branchJpa, List<JiqlMarkTypeXmlV2> jiqlMarkTypeXmls) throws QException;

    public void deleteMarksByBranch(Integer branchId) throws QException;
}
