/*
 * Read-only view of a mark: id, code, name and mark type.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

public interface Mark {

    public Integer getId();

    public Integer getCode();

    public String getName();

    public MarkTypeJpa getMarkType();

}
