/*
 * Holds a description and a nullable Long branch key on top of the shared slowly changing
 * dimension base, through plain setters and getters.
 */
package com.raltarel.qp.stat.db.scd;

public class DimQueue extends AbstractSlowlyChangingDimension {

    private String description;
    private Long branchKey;

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public Long getBranchKey() {
        return branchKey;
    }
}
