/*
 * Persists one link between a surface application id and a branch id, each stored as a bare
 * required integer instead of a relation. No foreign key mapping is declared. JPA therefore
 * neither loads the linked rows nor checks that they exist, and nothing here stops the same pair
 * being stored twice.
 */
package com.raltarel.qp.core.domain.cfm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "surface_to_branch")
public class SurfaceToBranchJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "surface_to_branch", allocationSize = 50)
    private Integer id;

    /**
     * A plain column, not a relation, so queries compare it directly, as in s.branchId = :id, with
     * no join.
     */
    @Column(name = "surface_application_id", nullable = false)
    private Integer surfaceApplicationId;

    @Column(name = "branch_id", nullable = false)
    private Integer branchId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSurfaceApplicationId() {
        return surfaceApplicationId;
    }

    public void setSurfaceApplicationId(Integer surfaceApplicationId) {
        this.surfaceApplicationId = surfaceApplicationId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }
}
