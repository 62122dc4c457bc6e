package com.raltarel.qp.core.agent;

import com.raltarel.qp.api.connectors.dto.FileInfo;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.CommandHandlerResolver;
import com.raltarel.qp.exception.QException;

import java.io.OutputStream;
import java.util.List;

import javax.ejb.Local;

/**
 * Implementations must also meet the EventListener, CommandHandler and CommandHandlerResolver
 * contracts. The returned AgentState and AgentProfileState values can be turned into message keys
 * with AgentMessageConstants.getMessage. The no-argument AgentStatus reports an unresolvable agent
 * with state UNKNOWN and a null profile state. listFetchedLogFiles alone declares no QException,
 * so it cannot report failures as a checked exception.
 */
@Local
public interface DaemonManager extends EventListener, CommandHandler, CommandHandlerResolver {
  /**
   * Creates a status representation of the current state of a Raltarel Agent based on a agent id.
   * @param agentId the id of the agent to get status for.
   * @return a Status representation if the current Raltarel Agent state.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  AgentStatus getStatus(String agentId) throws QException;

  /**
   * Gets a list of latest daemon events from a agent
   * @param agentId for which agent to look up
   * @param limit limit the result set
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  List<AgentEvent> getDaemonEvents(String agentId, Integer limit) throws QException;

  /**
   * Starts the raltarel agent on the agent represented by the supplied agentId.
   * @param agentId the id of the agent to start.
   * @return the current state of the Raltarel Agent.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  AgentState start(String agentId) throws QException;

  /**
   * Stops the raltarel agent on the agent represented by the supplied agentId.
   * @param agentId the id of the agent to stop.
   * @return the current state of the Raltarel Agent.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  AgentState stop(String agentId) throws QException;

  /**
   * Synchronizes the currently prepared agent profile to the system database.
   * @param agentId the id of the agent to synchronize.
   * @param profileId the prepared profile to synchronize to the CFM database.
   * @param force determines if there is a need for the CFM database to be synchronized,
   * even when the database is already up to date. This may be necessary if a profile is
   * incorrectly synchronized to the CFM database.
   * @return the state of the agents prepared profile.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  AgentProfileState synchronize(String agentId, Integer profileId, boolean force) throws QException;

  /**
   * Deploys the currently prepared agent profile to the given agent.
   * @param agentId the id of the agent to deploy the profile to.
   * @return the state of the agents prepared profile. Successful deployments results
   * in a DEPLOYED state.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  AgentProfileState deploy(String agentId) throws QException;

  /**
   * Resets the database on the given agent.
   * @param agentId the id of the agent.
   * @return the current state of the Raltarel Agent.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  AgentState resetDatabase(String agentId) throws QException;

  /**
   * Run database command on the given agent.
   * @param agentId the id of the agent.
   * @param databaseCommand the database command to run on the given agent.
   * @return the result of the command.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  String runDatabaseCommand(String agentId, String databaseCommand) throws QException;

  /**
   * List the log files available on the given agent.
   * @param agentId the id of the agent.
   * @return a list containing the names of the available log files on the given agent.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  List<String> listLogFilesOnAgent(String agentId) throws QException;

  /**
   * Deletes the supplied log files on the agent.
   * @param agentId the id of the agent where the log files are located.
   * @param files the names of the log files to delete on the given agent.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  void deleteLogFiles(String agentId, List<String> files) throws QException;

  /**
   * Fetches the log files from the agent and stores them locally.
   * @param agentId the id of the agent where the log files are located.
   * @param fileNames the names of the log files to fetch from the given agent.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  void fetchLogFiles(String agentId, List<String> fileNames) throws QException;

  /**
   * List the fetched log files on the given agent.
   * @param agentId the id of the agent.
   * @return a list of FileInfo containing meta data about each of the stored log files
   * for the given agent.
   */
  List<FileInfo> listFetchedLogFiles(String agentId);

  /**
   * Writes the content of the supplied file to the supplied {@link OutputStream}.
   * @param agentId the id of the agent.
   * @param fileName the name of the file to write.
   * @param outputStream the stream to write the file to.
   * @return the number of bytes that were written.
   * @throws QException if anything fails, like failing DAO-calls or invalid parameters.
   */
  int writeLogFile(String agentId, String fileName, OutputStream outputStream) throws QException;

}
