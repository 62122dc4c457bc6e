/*
 * Adds the client key, origin id and start and end dates to the id and name inherited from
 * AbstractDimension, and implements the SlowlyChangingDimension accessors with them, so concrete
 * rows such as DimBranch and DimStaff declare only their own columns.
 */
package com.raltarel.qp.stat.db.scd;

import com.raltarel.qp.stat.db.dim.AbstractDimension;

import java.sql.Date;

/**
 * Columns shared by the slowly changing dimensions: client key, origin id and validity dates.
 */
public abstract class AbstractSlowlyChangingDimension extends AbstractDimension implements SlowlyChangingDimension {

    private Long clientKey;
    private Long originId;
    /**
     * java.sql.Date carries a day with no time of day, unlike the Timestamp dates of the StatTable
     * rows.
     */
    private Date startDate;
    private Date endDate;

    @Override
    public void setClientKey(Long clientKey) {
        this.clientKey = clientKey;
    }

    @Override
    public Long getClientKey() {
        return clientKey;
    }

    @Override
    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    @Override
    public Long getOriginId() {
        return originId;
    }

    @Override
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }
}
