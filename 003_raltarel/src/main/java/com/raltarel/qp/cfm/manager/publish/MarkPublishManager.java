/*
 * Local EJB contract for adding mark types and their marks to a branch's configuration XML.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

@Local
public interface MarkPublishManager {
    void addMarks(JiqlCfmXml jiqlCfmXml, BranchJpa branchJpa) throws QException;
}
