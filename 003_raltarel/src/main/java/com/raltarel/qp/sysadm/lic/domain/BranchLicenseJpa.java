/*
 * JPA entity for table branch_lic, with one row per branch. It holds the license details and
 * exposes them through the BranchLicense view, with plain setters for writing. Its components list
 * is the inverse of BranchLicenseComponentJpa.branchLicense, so changes to the list alone are not
 * stored; each child's branchLicense must be set. The generator name is the same as the component
 * entity's, but each uses its own key row in id_gen.
 */
package com.raltarel.qp.sysadm.lic.domain;

import java.sql.Blob;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "branch_lic")
public class BranchLicenseJpa implements BranchLicense {

    /**
     * Ids come from id_gen under key branch_license, reserved in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(
        name              = "central_seq_table",
        table             = "id_gen",
        pkColumnName      = "id_name",
        valueColumnName   = "id_val",
        pkColumnValue     = "branch_license",
        allocationSize    = 50
    )
    private Integer id;

    /**
     * This column is unique and non-null, so a branch has at most one license row. Inserting a
     * second row for the same branch fails at the database.
     */
    @Column(name = "branch_id", nullable = false, unique = true)
    private Integer branchId;

    /**
     * Inverse side with no cascade declared, so component rows must be persisted and removed on
     * their own.
     */
    @OneToMany(mappedBy = "branchLicense")
    private List<BranchLicenseComponentJpa> components;
    
    @Column(name = "serial", nullable = false)
    private String serial;

    @Column(name = "product_name", nullable = false)
    private String productName;
    
    @Column(name = "max_version")
    private String maxVersion;

    @Column(name = "licensee", nullable = false)
    private String licensee;

    @Column(name = "expiry_date")
    private Date expiryDate;
    
    @Column(name = "jiql_expiry_date")
    private Date jiqlExpiryDate;
    
    /**
     * The column is named jiql_synch_date while the accessors say Sync. Keep the column name if
     * the field is renamed.
     */
    @Column(name = "jiql_synch_date")
    private Date jiqlSynchDate;
    
    @Column(name = "jiql_id")
    private String jiqlId;
    
    /**
     * Non-null blob, so a row cannot be saved until a checksum has been set.
     */
    @Column(name = "checksum", nullable = false)
    private java.sql.Blob checksum;
    
    public Integer getId() {
        return id;
    }

    @Override
    public Integer getBranchId() {
        return branchId;
    }
    
    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    /**
     * Returns the field itself, not a copy, so callers see and can change the entity's own
     * collection.
     */
    @Override
    public List<BranchLicenseComponentJpa> getComponents() {
        return components;
    }
    
    public void setComponents(List<BranchLicenseComponentJpa> components) {
        this.components = components;
    }
    
    @Override
    public String getSerial() {
        return serial;
    }
    
    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public String getProductName() {
        return productName;
    }
    
    public void setProductName(String productName) {
        this.productName = productName;
    }

    @Override
    public String getMaxVersion() {
        return maxVersion;
    }
    
    public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    @Override
    public String getLicensee() {
        return licensee;
    }
    
    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }
    
    @Override
    public Date getExpiryDate() {
        return expiryDate;
    }
    
    public void setExpiryDate(Date date) {
        expiryDate = date;
    }

    @Override
    public Date getJIQLExpiryDate() {
        return jiqlExpiryDate;
    }
    
    public void setJIQLExpiryDate(Date date) {
        jiqlExpiryDate = date;
    }

    /**
     * Reads jiqlSynchDate, which is stored in the jiql_synch_date column.
     */
    @Override
    public Date getJIQLSyncDate() {
        return jiqlSynchDate;
    }
    
    public void setJIQLSyncDate(Date date) {
        jiqlSynchDate = date;
    }

    @Override
    public String getJIQLId() {
        return jiqlId;
    }
    
    public void setJIQLId(String id) {
        jiqlId = id;
    }

    @Override
    public java.sql.Blob getChecksum() {
        return checksum;
    }
    
    public void setChecksum(java.sql.Blob data) {
        checksum = data;
    }

}
