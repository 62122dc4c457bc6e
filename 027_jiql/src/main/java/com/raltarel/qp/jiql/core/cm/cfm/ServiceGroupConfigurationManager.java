package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;

/**
 * Configuration manager class for service groups.
 */
public interface ServiceGroupConfigurationManager {

  /**
   * Stores the fetched Service Group configuration to the DB.
   * 
   * @param branchJpa
   * @param configuration
   * @return true if the reset flag should be set on the branch, otherwise false
   * @throws QException if a problem occurs
   */
  public boolean saveServiceGroups(BranchJpa branchJpa, JiqlCfmXml configuration)
      throws QException;



  /**
   * Delete all the service group configurations that are not used by the branch.
   */
  public void deleteUnusedConfiguration();

}
