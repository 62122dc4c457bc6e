/*
 * Shared base for dimension rows with an origin id of any type, a name and start and end
 * timestamps on top of the id inherited from StatTable, plus a toString that lists them all.
 */
package com.raltarel.qp.stat.shared.dao;

import java.sql.Timestamp;

/**
 * Dimension row with an origin id (of type T), a name and the dates it is valid between; the
 * current row has no end date.
 */
public abstract class DimDatedStatTable<T> extends StatTable {

    private T originId;
    private String name;
    private Timestamp startDate;
    private Timestamp endDate;

    public T getOriginId() {
        return originId;
    }

    public void setOriginId(T originId) {
        this.originId = originId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * Protected so subclasses can reuse it; every fragment, the first included, begins with ", ",
     * so further fields can be appended in the same style.
     */
    protected String parentFieldsToString() {
        return ", id=" + getId() +
                ", originId=" + originId +
                ", name='" + name + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate;
    }

    @Override
    public String toString() {
        // substring(2) drops the leading ", " of the first fragment, e.g. "DimStaff{id=5,
        // originId=7, name='x', startDate=null, endDate=null}".
        return getClass().getSimpleName() + "{" + parentFieldsToString().substring(2) + '}';
    }
}
