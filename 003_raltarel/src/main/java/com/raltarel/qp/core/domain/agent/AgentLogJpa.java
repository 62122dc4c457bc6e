/*
 * Stores one log file fetched from an agent in agent_log_files: zipped bytes, size and time stamp,
 * under an id built from the agent id and the file name. createAgentLogId and getLogFileName build
 * and split that id. The agent id prefix lets rows be matched per agent.
 */
package com.raltarel.qp.core.domain.agent;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "agent_log_files")
public class AgentLogJpa {
    @Id
    @Column(name = "id")
    String id;

    @Column(name = "time_stamp")
    String timeStamp;

    @Column(name = "file_size")
    Integer size;

    /**
     * The zipped bytes are marked for lazy loading, so reading id, size or time stamp need not
     * fetch the blob. JPA treats lazy basic fetching only as a hint.
     */
    @Lob
    @Basic(fetch=FetchType.LAZY)
    @Column(name = "zipped_data")
    byte[] file;

    @ManyToOne
    QueueAgentJpa agent;

    public AgentLogJpa() {
    }

    /**
     * Derives the id from agent id and file name, so fetching the same file again for one agent
     * yields the same id.
     */
    public AgentLogJpa(String agentId, String fileName) {
        this.id = createAgentLogId(agentId, fileName);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public byte[] getFile() {
        return file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }

    public QueueAgentJpa getAgent() {
        return agent;
    }

    public void setAgent(QueueAgentJpa agent) {
        this.agent = agent;
    }

    /**
     * Joins the two parts with a dollar sign, so agent a1 and log server.log give a1$server.log.
     */
    public static final String createAgentLogId(String agentId, String logName) {
        return agentId + '$' + logName;
    }

    /**
     * Returns the text after the first dollar sign, or the trimmed input when there is none; null
     * becomes an empty string. For example, a1$server.log gives server.log, and a1$ gives an empty
     * name.
     */
    public static final String getLogFileName(String logId) {
        logId = StringUtils.trimToEmpty(logId);
        int dollar = logId.indexOf('$');
        return dollar == -1 || dollar >= logId.length() ? logId : logId.substring(dollar+1);
    }
}
