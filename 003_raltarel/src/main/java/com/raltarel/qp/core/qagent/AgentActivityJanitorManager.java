/*
 * Local EJB contract for reporting that an agent logged an activity.
 */
package com.raltarel.qp.core.qagent;

import javax.ejb.Local;

@Local
public interface AgentActivityJanitorManager {

	public void notifyLogActivity(String agentId);

}
