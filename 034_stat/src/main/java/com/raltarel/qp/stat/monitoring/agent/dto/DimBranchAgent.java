/*
 * Links a branch key to an agent key for the span from startDate to endDate. It is a row type that
 * extends StatTable, so its id is inherited, and toString prints it.
 */
package com.raltarel.qp.stat.monitoring.agent.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

import java.sql.Timestamp;

public class DimBranchAgent extends StatTable {

    private Long branchKey;
    private Long agentKey;
    private Timestamp startDate;
    /**
     * This is a Timestamp and may be null. The class sets no default and does not check that it
     * comes after startDate.
     */
    private Timestamp endDate;

    public Long getBranchKey() {
        return branchKey;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public Long getAgentKey() {
        return agentKey;
    }

    public void setAgentKey(Long agentKey) {
        this.agentKey = agentKey;
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public void setStartDate(Timestamp startDate) {
        this.startDate = startDate;
    }

    public Timestamp getEndDate() {
        return endDate;
    }

    public void setEndDate(Timestamp endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        return "DimBranchAgent{" +
                "id=" + getId() +
                ", branchKey=" + branchKey +
                ", agentKey=" + agentKey +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }
}
