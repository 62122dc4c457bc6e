/*
 * Holds two nullable Long keys, a parent key and a branch key, on top of the shared slowly
 * changing dimension base, through plain setters and getters.
 */
package com.raltarel.qp.stat.db.scd;

public class DimBranchGroup extends AbstractSlowlyChangingDimension {

    private Long parentKey;
    private Long branchKey;

    public void setParentKey(Long parentKey) {
        this.parentKey = parentKey;
    }

    public Long getParentKey() {
        return parentKey;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public Long getBranchKey() {
        return branchKey;
    }
}
