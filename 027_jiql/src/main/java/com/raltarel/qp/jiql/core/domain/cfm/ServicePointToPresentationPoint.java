package com.raltarel.qp.jiql.core.domain.cfm;

/**
 * Accessors for a link row tying a service point to a presentation point within one branch.
 */
public interface ServicePointToPresentationPoint
{
    Integer getId();

    void setId(Integer id);

    Long getPresentationPointId();

    void setPresentationPointId(Long presentationPointId);

    Long getServicePointId();

    void setServicePointId(Long servicePointId);

    Integer getBranchId();

    void setBranchId(Integer branchId);
}
