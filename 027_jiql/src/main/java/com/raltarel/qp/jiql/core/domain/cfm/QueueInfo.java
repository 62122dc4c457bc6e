package com.raltarel.qp.jiql.core.domain.cfm;

/**
 * Summary of one queue. getId and setId work on queueTemplateOrigId, which is kept separately from
 * queueTemplateId. getName and setName work on queueName. No value is derived here, and every
 * field stays null until it is set.
 */
public class QueueInfo {
    private Integer queueTemplateId;
    private Integer queueTemplateOrigId;
    private String queueName;
    private String queueType;
    private Integer customersWaiting;
    private String enterTimeOfOldestVisit;
    private Integer serviceLevel;

    /**
     * @return the queueTemplateOrigId
     */
    public Integer getId() {
        return queueTemplateOrigId;
    }

    /**
     * @param queueTemplateOrigId
     *            the queueTemplateOrigId to set
     */
    public void setId(Integer queueTemplateOrigId) {
        this.queueTemplateOrigId = queueTemplateOrigId;
    }

    /**
     * @return the queueTemplateId
     */
    public Integer getQueueTemplateId() {
        return queueTemplateId;
    }

    /**
     * @param queueTemplateId
     *            the queueTemplateId to set
     */
    public void setQueueTemplateId(Integer queueTemplateId) {
        this.queueTemplateId = queueTemplateId;
    }

    /**
     * @return the queueName
     */
    public String getName() {
        return queueName;
    }

    /**
     * @param queueName
     *            the queueName to set
     */
    public void setName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * @return the queueType
     */
    public String getQueueType() {
        return queueType;
    }

    /**
     * @param queueType
     *            the queueType to set
     */
    public void setQueueType(String queueType) {
        this.queueType = queueType;
    }

    /**
     * @return the customersWaiting
     */
    public Integer getCustomersWaiting() {
        return customersWaiting;
    }

    /**
     * @param customersWaiting
     *            the customersWaiting to set
     */
    public void setCustomersWaiting(Integer customersWaiting) {
        this.customersWaiting = customersWaiting;
    }

    /**
     * @return the enterTimeOfOldestVisit
     */
    public String getEnterTimeOfOldestVisit() {
        return enterTimeOfOldestVisit;
    }

    /**
     * @param createTimeOfOldestVisit
     *            the enterTimeOfOldestVisit to set
     */
    public void setEnterTimeOfOldestVisit(String createTimeOfOldestVisit) {
        // The value is always stored as the enter time of the oldest visit, whatever the parameter
        // is called.
        this.enterTimeOfOldestVisit = createTimeOfOldestVisit;
    }

    /**
     * @return the serviceLevel
     */
    public Integer getServiceLevel() {
        return serviceLevel;
    }

    /**
     * @param serviceLevel
     *            the serviceLevel to set
     */
    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }
}
