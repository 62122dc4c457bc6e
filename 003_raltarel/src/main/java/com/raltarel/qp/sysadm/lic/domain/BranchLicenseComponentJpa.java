/*
 * JPA entity for table branch_lic_cmpnt, with one row per component of a branch license. It
 * exposes the BranchLicenseComponent view and adds setters for persistence code. Each row points
 * to its owning BranchLicenseJpa, and that entity's components list is the inverse side of this
 * link.
 */
package com.raltarel.qp.sysadm.lic.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "branch_lic_cmpnt")
public class BranchLicenseComponentJpa implements BranchLicenseComponent {
    
    /**
     * Ids are drawn from the shared id_gen table under key branch_license_component and reserved
     * 50 at a time, so values can skip across restarts.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(
        name              = "central_seq_table",
        table             = "id_gen",
        pkColumnName      = "id_name",
        valueColumnName   = "id_val",
        pkColumnValue     = "branch_license_component",
        allocationSize    = 50
    )
    private Integer id;

    /**
     * This is the owning side of the relationship. Setting this field, not adding to the parent's
     * list, is what writes the foreign key.
     */
    @ManyToOne
    private BranchLicenseJpa branchLicense;

    @Column(name = "component_id", nullable = false)
    private String componentId;

    @Column(name = "active_usage")
    private int activeUsage;

    @Column(name = "desired_usage")
    private int desiredUsage;
    
    public Integer getId() {
        return id;
    }
    
    @Override
    public BranchLicense getBranchLicense() {
        return branchLicense;
    }
    
    public void setBranchLicense(BranchLicenseJpa branch) {
        branchLicense = branch;
    }
    
    @Override
    public String getComponentId() {
        return componentId;
    }
    
    public void setComponentId(String id) {
        componentId = id;
    }
    
    @Override
    public int getActiveUsage() {
        return activeUsage;
    }
    
    public void setActiveUsage(int usage) {
        activeUsage = usage;
    }
    
    @Override
    public int getDesiredUsage() {
        return desiredUsage;
    }
    
    public void setDesiredUsage(int usage) {
        desiredUsage = usage;
    }

}
