package com.raltarel.qp.core.agent;

import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

/**
 * Local interface for the Jiql manager enterprise java bean.
 * 
 */
@Local
public interface JiqlManager extends EventListener, CommandHandler {

  /**
   * Reset the CFM tables.
   * @param agentId the id of the agent to reset.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  AgentState resetCfm(String agentId) throws QException;

  /**
   * Reset the CFM Media (custom database).
   * @param agentId the agent to reset.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  AgentState resetCfmMedia(String agentId) throws QException;

  /**
   * Prepares the agent for fetching log files by listing all Jiql dump files on the supplied agent
   * and saving those names, thus letting the user fetch these files later by refreshing the agent
   * log file listing and selecting the files to fetch.
   * @param agentId the id of the agent.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  void prepareAgentLogFiles(String agentId) throws QException;
}
