/*
 * Reports the publish state of one branch, with every state and date held as a preformatted
 * string, so nothing here can sort or compare dates. Equality and hashing use only the branch id.
 * A refreshed row therefore matches the old one in List.indexOf, contains or a HashSet even when
 * its version, states or dates differ.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Publish state of one branch. Rows are equal when their branch ids are.
 */
public class BranchPublishRowUI implements IsSerializable {

    private Integer branchId;
    private String branchName;
    private Integer version;
    private String configState;
    private String publishState;
    private String stateMessage;
    private String description;
    private String agentName;
    private String publishDate;
    private String retrievedDate;
    private String deployedDate;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BranchPublishRowUI)) {
            return false;
        }
        Integer otherId = ((BranchPublishRowUI) obj).getBranchId();
        return branchId == null ? otherId == null : branchId.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal ids give equal hashes, and a null id hashes to 0.
        // Changing branchId on a row already stored in a HashSet or used as a HashMap key leaves
        // it in the wrong bucket, where lookups no longer find it.
        return branchId == null ? 0 : branchId.hashCode();
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getConfigState() {
        return configState;
    }

    public void setConfigState(String configState) {
        this.configState = configState;
    }

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    public void setStateMessage(String stateMessage) {
        this.stateMessage = stateMessage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public String getRetrievedDate() {
        return retrievedDate;
    }

    public void setRetrievedDate(String retrievedDate) {
        this.retrievedDate = retrievedDate;
    }

    public String getDeployedDate() {
        return deployedDate;
    }

    public void setDeployedDate(String deployedDate) {
        this.deployedDate = deployedDate;
    }
}
