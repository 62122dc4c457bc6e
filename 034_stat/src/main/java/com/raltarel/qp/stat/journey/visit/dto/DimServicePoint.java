/*
 * Service point dimension record that can be built empty or directly from a JSON service point and
 * the branch dimension row it belongs to.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.json.ServicePoint;
import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

public class DimServicePoint extends DimDatedStatTable<Integer> {
    private Long branchKey;
    private Long branchOriginId;
    /**
     * Starts at 1 and has no setter, so every instance reports client key 1.
     */
    private Long clientKey = 1L;
    private Long servicePointUnitTypeNameKey;
    
    public DimServicePoint () {
        super();
    }
    
    /**
     * Copies the name and origin id from the JSON service point, and the branch origin id and key
     * from the branch row; the unit type name key stays null. Both arguments and the JSON id must
     * be non-null, and intValue narrows an id above Integer.MAX_VALUE by wrapping.
     */
    public DimServicePoint (ServicePoint jsonSp, DimBranch dimBranch ) {
        setName(jsonSp.getName());
        setOriginId(jsonSp.getId().intValue());
        setBranchOriginId(dimBranch.getOriginId());
        setBranchKey(dimBranch.getId());
    }

    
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

    public Long getServicePointUnitTypeNameKey() {
        return servicePointUnitTypeNameKey;
    }

    public void setServicePointUnitTypeNameKey(Long servicePointUnitTypeNameKey) {
        this.servicePointUnitTypeNameKey = servicePointUnitTypeNameKey;
    }

    public Long getClientKey() {
        return clientKey;
    }
}
