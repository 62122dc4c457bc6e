/*
 * Pairs a file path and checksum from a ContentResourceDTO, stored as the central path and
 * checksum, with an agent-side path that only its setter fills in. It is Serializable so instances
 * can be sent as a whole.
 */
package com.raltarel.qp.core.domain.cms;

import java.io.Serializable;

public class AgentContentResourceDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    private String agentFilePath;
    private String centralFilePath;
    /**
     * Stays null when the source gives no checksum.
     */
    private String centralChecksum = null;

    /**
     * Copies the source's file path into centralFilePath and its checksum into centralChecksum;
     * agentFilePath stays null here.
     */
    public AgentContentResourceDTO(ContentResourceDTO contentResource) {
        setCentralFilePath(contentResource.getFilePath());
        setChecksum(contentResource.getChecksum());

    }

    public AgentContentResourceDTO(String centralFilePath, String centralChecksum) {
        this.centralFilePath = centralFilePath;
        this.centralChecksum = centralChecksum;
    }

    public String getAgentFilePath() {
        return agentFilePath;
    }

    public void setAgentFilePath(String agentFilePath) {
        this.agentFilePath = agentFilePath;
    }

    public String getCentralFilePath() {
        return centralFilePath;
    }

    public void setCentralFilePath(String centralFilePath) {
        this.centralFilePath = centralFilePath;
    }

    /**
     * Returns the central checksum; there is no separate agent checksum.
     */
    public String getChecksum() {
        return centralChecksum;
    }

    public void setChecksum(String centralChecksum) {
        this.centralChecksum = centralChecksum;
    }

}
