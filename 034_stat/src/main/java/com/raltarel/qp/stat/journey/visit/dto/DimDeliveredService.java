/*
 * Delivered service dimension record on an Integer-keyed dated base, adding a branch origin id and
 * a client key.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

public class DimDeliveredService extends DimDatedStatTable<Integer> {
    private Long branchOriginId;
    /**
     * This client key has no default and no fixed value, so it stays null until setClientKey is
     * called.
     */
    private Long clientKey;

    public Long getBranchOriginId(){
        return branchOriginId;
    }

    public void setBranchOriginId( Long branchOriginId ){
        this.branchOriginId = branchOriginId;
    }

    public Long getClientKey(){
        return clientKey;
    }

    public void setClientKey( Long clientKey ){
        this.clientKey = clientKey;
    }

    @Override
    public String toString() {
        // Puts the two local fields before the base class text; either field prints as null when
        // unset.
        return "branchOrigindId: " + this.branchOriginId + " clientKey: " + this.clientKey + " " + super.toString();
    }
}
