/*
 * Read-only view of a mark type: id, name and description.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

public interface MarkType {

    public Integer getId();

    public String getName();

    public String getDescription();
}
