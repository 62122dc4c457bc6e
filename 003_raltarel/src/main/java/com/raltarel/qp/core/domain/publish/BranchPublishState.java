/*
 * Serializable holder of one branch's publish status: which configuration version it has, who
 * published it, its state and message, and when it was published, retrieved and deployed. It is
 * not a JPA entity. It is filled either in one step by the eleven-argument constructor or field by
 * field through setters.
 */
package com.raltarel.qp.core.domain.publish;

import java.io.Serializable;

/**
 * Publish state of a branch configuration, as listed by the publish views.
 */
public class BranchPublishState implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer branchId;

    private String branchName;

    /**
     * Boxed, so it can be null when no version is given, unlike a primitive that would read as 0.
     */
    private Integer version;

    /**
     * configState and publishState are free strings, and this class checks no set of allowed
     * values.
     */
    private String configState;

    private String description;

    private String agentName;

    private String publishState;

    private String stateMessage;

    /**
     * The three dates are plain strings, formatted by whoever builds the object. Nothing here
     * parses or compares them, so any sorting by them is textual.
     */
    private String publishDate;

    private String retrievedDate;

    private String deployedDate;

    public BranchPublishState() {
    }

    /**
     * The arguments follow the field order exactly. Eight Strings in a row come after version, so
     * swapping two of them, such as publishDate and retrievedDate, compiles without error and
     * mislabels the values.
     */
    public BranchPublishState(Integer branchId, String branchName, Integer version, String configState, String description,
            String agentName, String publishState, String stateMessage, String publishDate, String retrievedDate,
            String deployedDate) {
        this.branchId = branchId;
        this.branchName = branchName;
        this.version = version;
        this.configState = configState;
        this.description = description;
        this.agentName = agentName;
        this.publishState = publishState;
        this.stateMessage = stateMessage;
        this.publishDate = publishDate;
        this.retrievedDate = retrievedDate;
        this.deployedDate = deployedDate;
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
