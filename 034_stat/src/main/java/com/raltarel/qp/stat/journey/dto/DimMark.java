/*
 * Holds a dated dimension row for a mark, carrying the origin branch id, the mark type key and a
 * fixed client key. Dated fields and the Integer type argument come from DimDatedStatTable.
 */
package com.raltarel.qp.stat.journey.dto;

import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

public class DimMark extends DimDatedStatTable<Integer> {

    private Long clientKey;
    private Long branchOriginId;
    private Long markTypeKey;

    /**
     * Without a setter, the client key stays 1 for every instance.
     */
    public DimMark() {
        clientKey = 1L;
    }

    public Long getBranchOriginId() {
        return branchOriginId;
    }

    public void setBranchOriginId(Long branchOriginId) {
        this.branchOriginId = branchOriginId;
    }

    public Long getMarkTypeKey() {
        return markTypeKey;
    }

    public void setMarkTypeKey(Long markTypeKey) {
        this.markTypeKey = markTypeKey;
    }

    public Long getClientKey() {
        return clientKey;
    }

    /**
     * The base class's fields are appended through parentFieldsToString, after markTypeKey and
     * before the closing brace.
     */
    @Override
    public String toString() {
        return "DimMark{" +
                "clientKey=" + clientKey +
                ", branchOriginId=" + branchOriginId +
                ", markTypeKey=" + markTypeKey +
                parentFieldsToString() +
                '}';
    }
}
