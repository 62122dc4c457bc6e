/*
 * Declares three work-profile operations, each able to throw QException: saving a branch's
 * profiles from a list of XML objects, a void queue-template call that takes a branch and an
 * Integer-keyed template map, and a removal that returns a list of Integer.
 */
package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.core.xml.qagent.JiqlWorkProfileXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateJpa;

import java.util.List;
import java.util.Map;

public interface WorkProfileConfigurationManager {

  public void saveWorkProfiles(BranchJpa branch, List<JiqlWorkProfileXml> workProfilesXmlList) throws QException;

  public void getQueueTemplatesForBranch(BranchJpa branch, Map<Integer, QueueTemplateJpa> queueTemplates)
      throws QException;

  public List<Integer> removeUnusedWorkProfiles() throws QException;

}
