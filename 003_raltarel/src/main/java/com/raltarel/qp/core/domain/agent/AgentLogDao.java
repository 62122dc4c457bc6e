package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.api.connectors.dto.FileInfo;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.io.InputStream;
import java.util.List;

import javax.ejb.Local;

/**
 * Each log file is a row whose id is "<agentId>$<fileName>", built by
 * AgentLogJpa.createAgentLogId. Listing by agent matches that prefix, while deletion goes through
 * the agent relation.
 */
@Local
public interface AgentLogDao extends Dao<AgentLogJpa> {
    /**
     * Returns the size of the supplied log file. If the log entry cannot be found or a db error occurs
     * a 0 (zero) will be returned.
     * @param logId
     * @return the size of the log file or 0 if the log file could not be resolved.
     */
    Integer getSize(String logId);

    /**
     * Returns an InputStream for a supplied log file id. If the log file cannot be found
     * or cannot be read a QException will be thrown.
     * @param logId
     * @return an InputStream to the supplied log file.
     */
    InputStream getBinaryStream(String logId) throws QException;

    /**
     * Returns all fetched log files to an agent. If no files are available, an empty list
     * will be returned.
     *
     * @param agentId - the agent id to fetch log files for.
     * @return a list of log file descriptions for the supplied agent id.
     */
    List<FileInfo> getFetchedLogFiles(String agentId);

    /**
     * @param agentId the id of the agent whose logs shall be deleted
     */
    void deleteLogsForAgent(String agentId) throws QException;
}
