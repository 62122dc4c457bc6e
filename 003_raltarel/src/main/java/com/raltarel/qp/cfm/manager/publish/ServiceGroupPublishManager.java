/*
 * Local EJB contract for filling a CFM XML node with a branch's service groups.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

@Local
public interface ServiceGroupPublishManager {
    void addServiceGroupsXml(JiqlCfmXml jiqlCfmXml, Integer branchId) throws QException;
}
