/*
 * Extends Dimension with accessors for client key, origin id and a start and end date; in the DAO
 * base, start_date is stamped on insert, end_date when a row is ended, and lookups only return
 * rows whose end_date is null.
 */
package com.raltarel.qp.stat.db.scd;

import com.raltarel.qp.stat.db.dim.Dimension;

public interface SlowlyChangingDimension extends Dimension {

    public void setClientKey(Long clientKey);
    public Long getClientKey();

    public void setOriginId(Long originId);
    public Long getOriginId();

    public void setStartDate(java.sql.Date startDate);
    public java.sql.Date getStartDate();

    public void setEndDate(java.sql.Date endDate);
    public java.sql.Date getEndDate();

}
