package com.raltarel.qp.jiql.core.domain.cfm;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Maps one service point to presentation point link to the cfm_sp_to_pp table, and it can be
 * cached. The Integer id comes from the id_gen table, in the row whose id_name is sp_to_pp. With
 * allocationSize 1, each new link reads and advances that row. Both point ids are stored as plain
 * Long columns, not as associations, so JPA does not check that the referenced points exist. The
 * branch_id column lets ServicePointToPresentationPointJpaDao delete every link of a branch at
 * once.
 */
@Entity
@Table(name = "cfm_sp_to_pp")
@Cacheable
public class ServicePointToPresentationPointJpa implements ServicePointToPresentationPoint
{

    private Integer id;

    private Long presentationPointId;

    private Long servicePointId;

    private Integer branchId;

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
    @TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "sp_to_pp", allocationSize = 1)
    public Integer getId()
    {
        return id;
    }

    @Override
    public void setId(Integer id)
    {
        this.id = id;
    }

    @Override
    @Column(name = "presentation_point")
    public Long getPresentationPointId()
    {
        return presentationPointId;
    }

    @Override
    public void setPresentationPointId(Long presentationPointId)
    {
        this.presentationPointId = presentationPointId;
    }

    @Override
    @Column(name = "service_point")
    public Long getServicePointId()
    {
        return servicePointId;
    }

    @Override
    public void setServicePointId(Long servicePointId)
    {
        this.servicePointId = servicePointId;
    }

    @Override
    @Column(name = "branch_id")
    public Integer getBranchId()
    {
        return branchId;
    }

    @Override
    public void setBranchId(Integer branchId)
    {
        this.branchId = branchId;
    }
}
