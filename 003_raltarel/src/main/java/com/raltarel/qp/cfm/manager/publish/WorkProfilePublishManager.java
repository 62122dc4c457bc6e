/*
 * Local EJB contract for adding the work profiles of a CFM branch to a CFM XML document.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

/**
 * Work profile manager
 *
 */

@Local
public interface WorkProfilePublishManager {

    void addWorkProfiles(JiqlCfmXml branchesXml, BranchJpa cfmBranch) throws QException;

}
