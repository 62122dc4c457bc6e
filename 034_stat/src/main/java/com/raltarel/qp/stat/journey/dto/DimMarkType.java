/*
 * Holds a dated dimension row for a mark type, with an origin branch id and a client key fixed at
 * 1. Other dated fields come from DimDatedStatTable.
 */
package com.raltarel.qp.stat.journey.dto;

import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

public class DimMarkType  extends DimDatedStatTable<Integer> {

    private Long clientKey;
    private Long branchOriginId;

    /**
     * No setter exists, so clientKey stays 1.
     */
    public DimMarkType() {
        clientKey = 1L;
    }

    public Long getBranchOriginId() {
        return branchOriginId;
    }

    public void setBranchOriginId(Long branchOriginId) {
        this.branchOriginId = branchOriginId;
    }

    public Long getClientKey() {
        return clientKey;
    }

    /**
     * The output of super.toString() follows after the closing brace.
     */
    @Override
    public String toString() {
        return  "DimMarkType{" +
                "clientKey=" + clientKey +
                "branchOriginId=" + branchOriginId +
                "} " +
                super.toString();
    }
}
