/*
 * Carries one visit's dimension keys, two level values and its lifecycle timestamps from one
 * processing step to the next. The fact DAOs read the keys and timestamps from it to fill fact
 * rows and to compute intervals. It holds no logic and checks nothing, so a Long or Date field is
 * null and an int field is 0 until something sets it.
 */
package com.raltarel.qp.stat.db.fact;

import java.util.Date;

public class TempVisit {
    private Long serviceKey;
    private Long queueKey;
    /**
     * This key is a primitive int, unlike the Long keys, so an unset value reads as 0 and never as
     * null; FactDeliveredServiceDAO binds it as queue_type_key exactly as stored.
     */
    private int queueTypeKey;
    private Long entryPointKey;
    private Long servicePointKey;
    private Long staffKey;
    private Long workProfileKey;
    private Long outcomeKey;
    /**
     * Also a primitive, so it defaults to 0 until it is set.
     */
    private int visitOutcomeKey;

    private Long queueWtLvl;
    private Long serviceTrtLvl;

    /**
     * The DAOs turn pairs of these times into intervals: createTime to callTime for waiting time,
     * callTime to confirmTime for walking time, callTime to endTime for transaction time and
     * wrapupTime to endTime for wrap-up time. createTime and endTime also stand in for a delivered
     * service's own start and end when those are missing.
     */
    private Date createTime;
    private Date callTime;
    private Date confirmTime;
    private Date wrapupTime;
    private Date endTime;
    /**
     * Set to null explicitly, which is the same as the default for an unset Long field.
     */
    private Long verticalMessageKey = null;

    public void setServiceKey(Long serviceKey) {
        this.serviceKey = serviceKey;
    }

    public Long getServiceKey() {
        return serviceKey;
    }

    public Long getQueueKey() {
        return queueKey;
    }

    public void setQueueKey(Long queueKey) {
        this.queueKey = queueKey;
    }

    public void setQueueTypeKey(int queueTypeKey) {
        this.queueTypeKey = queueTypeKey;
    }

    public int getQueueTypeKey() {
        return queueTypeKey;
    }

    public Long getEntryPointKey() {
        return entryPointKey;
    }

    public void setEntryPointKey(Long entryPointKey) {
        this.entryPointKey = entryPointKey;
    }

    public Long getServicePointKey() {
        return servicePointKey;
    }

    public void setServicePointKey(Long servicePointKey) {
        this.servicePointKey = servicePointKey;
    }

    public Long getStaffKey() {
        return staffKey;
    }

    public void setStaffKey(Long staffKey) {
        this.staffKey = staffKey;
    }

    public Long getWorkProfileKey() {
        return workProfileKey;
    }

    public void setWorkProfileKey(Long workProfileKey) {
        this.workProfileKey = workProfileKey;
    }

    public Long getOutcomeKey() {
        return outcomeKey;
    }

    public void setOutcomeKey(Long outcomeKey) {
        this.outcomeKey = outcomeKey;
    }

    public int getVisitOutcomeKey() {
        return visitOutcomeKey;
    }

    public void setVisitOutcomeKey(int visitOutcomeKey) {
        this.visitOutcomeKey = visitOutcomeKey;
    }

    public Long getQueueWtLvl() {
        return queueWtLvl;
    }

    public void setQueueWtLvl(Long queueWtLvl) {
        this.queueWtLvl = queueWtLvl;
    }

    public Long getServiceTrtLvl() {
        return serviceTrtLvl;
    }

    public void setServiceTrtLvl(Long serviceTrtLvl) {
        this.serviceTrtLvl = serviceTrtLvl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getCallTime() {
        return callTime;
    }

    public void setCallTime(Date callTime) {
        this.callTime = callTime;
    }

    public Date getConfirmTime() {
        return confirmTime;
    }

    public void setConfirmTime(Date confirmTime) {
        this.confirmTime = confirmTime;
    }

    public Date getWrapupTime() {
        return wrapupTime;
    }

    public void setWrapupTime(Date wrapupTime) {
        this.wrapupTime = wrapupTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getVerticalMessageKey() {
        return verticalMessageKey;
    }

    public void setVerticalMessageKey(Long verticalMessageKey) {
        this.verticalMessageKey = verticalMessageKey;
    }
}
