/*
 * Adds a queue-agent connection flag to the base agent fields, with the time it last changed kept
 * as a string. The flag is false until set. This class is a sibling of DaemonDTO, not a parent of
 * QAgentDTO, which declares the same two fields itself.
 */
package com.raltarel.qp.core.config.api.dto;

/**
 * A queue agent: whether it is connected and since when.
 */
public class JiqlDTO extends BaseAgentDTO {

    private boolean jiqlConnected;

    private String jiqlConnectionChangedSince;

    private static final long serialVersionUID = 1L;

    public boolean isJiqlConnected() {
        return jiqlConnected;
    }

    public void setJiqlConnected(boolean jiqlConnected) {
        this.jiqlConnected = jiqlConnected;
    }

    public String getJiqlConnectionChangedSince() {
        return jiqlConnectionChangedSince;
    }

    public void setJiqlConnectionChangedSince(String jiqlConnectionChangedSince) {
        this.jiqlConnectionChangedSince = jiqlConnectionChangedSince;
    }
}
