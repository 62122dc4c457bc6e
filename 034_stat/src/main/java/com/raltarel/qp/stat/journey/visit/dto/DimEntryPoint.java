package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

/**
 * This dimension includes information about how to enter a queue/custumer collects a ticket (i.e
 * "entry points" in the Journey Designer) from the JSON sent by Queue Processor
 */
public class DimEntryPoint extends DimDatedStatTable<Integer> {

    /**
     * branchKey and branchOriginId are set separately, and nothing in this class keeps the two
     * consistent.
     */
    private Long branchKey;
    private Long branchOriginId;
    /**
     * Final and fixed at 1, so it has no setter and every entry point carries client key 1.
     */
    private final Long clientKey = 1L;
    private Long entryPointUnitTypeNameKey;

    public Long getBranchKey() {
        return branchKey;
    }

    public void setBranchKey(Long branchKey) {
        this.branchKey = branchKey;
    }

    public Long getBranchOriginId() {
        return branchOriginId;
    }

    public void setBranchOriginId(Long branchOriginId) {
        this.branchOriginId = branchOriginId;
    }

    public Long getEntryPointUnitTypeNameKey() {
        return entryPointUnitTypeNameKey;
    }

    public void setEntryPointUnitTypeNameKey(Long entryPointUnitTypeNameKey) {
        this.entryPointUnitTypeNameKey = entryPointUnitTypeNameKey;
    }

    public Long getClientKey() {
        return clientKey;
    }
}
