/*
 * Builds a JSON-friendly copy of a branch group in which links to other entities become names. The
 * copying constructor copies name and description through the inherited setters. It turns the
 * parent into a hierarchy path, the grouping unit into its name and the branch list into a list of
 * names. The overridden id, parent, grouping unit, sub-group, user and branch accessors are
 * @JsonIgnore, return null and drop writes. Jackson therefore emits the plain inherited fields
 * plus parentName, groupingUnitName and branchNames.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.api.Branch;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.export.util.BranchGroupHierarchyUtil;

import java.util.ArrayList;
import java.util.List;

public class BranchGroupJpaExport extends BranchGroupJpa {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Full path of the parent group as built by BranchGroupHierarchyUtil; stays null for a root
   * group that has no parent.
   */
  private String parentName;
  private String groupingUnitName;
  /**
   * Branch names in source order; null rather than empty when the source group's branch list was
   * null.
   */
  private List<String> branchNames;
  
  public BranchGroupJpaExport() {
    super();
  }
  
  public BranchGroupJpaExport(BranchGroupJpa branchGroup) {
    super();
    
    super.setDescription(branchGroup.getDescription());
    super.setName(branchGroup.getName());
    
    // Read from the source object and not from this one, because this class's own getParent always
    // returns null.
    BranchGroupJpa parentBranchGroup = branchGroup.getParent();
    if (parentBranchGroup != null) {
      this.parentName = BranchGroupHierarchyUtil.getBranchGroupFullPath(parentBranchGroup);
    }
    
    if (branchGroup.getGroupingUnit() != null) {
      this.groupingUnitName = branchGroup.getGroupingUnit().getName();
    }
    
    createBranchNameList(branchGroup.getBranches());
  }
  
  /**
   * A branch list holding X and Y yields ["X","Y"]; an empty list yields an empty list; a null
   * list leaves branchNames null.
   */
  private void createBranchNameList(List<Branch> branchList) {
    if (branchList != null) {
      this.branchNames = new ArrayList<String>();
      for (Branch branch : branchList) {
        branchNames.add(branch.getName());
      }
    }
  }
  
  /**
   * Returning null and ignoring writes keeps the database id out of the export and out of anything
   * read back through this type.
   */
  @JsonIgnore
  @Override
  public Integer getId() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setId(Integer id) {
  }
  
  @JsonIgnore
  @Override
  public BranchGroupJpa getGroupingUnit() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setGroupingUnit(BranchGroupJpa groupingUnit) {
  }
  
  @JsonIgnore
  @Override
  public BranchGroupJpa getParent() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setParent(BranchGroupJpa parent) {
  }
  
  @JsonIgnore
  @Override
  public List<BranchGroupJpa> getSubGroups() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setSubGroups(List<BranchGroupJpa> subGroups) {
  }
  
  @JsonIgnore
  @Override
  public List<SystemUserJpa> getUsers() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setUsers(List<SystemUserJpa> users) {
  }
  
  @JsonIgnore
  @Override
  public List<Branch> getBranches() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setBranches(List<Branch> branches) {
  }
  
  public String getParentName() {
    return parentName;
  }
  
  public void setParentName(String parentName) {
    this.parentName = parentName;
  }
  
  public String getGroupingUnitName() {
    return groupingUnitName;
  }
  
  public void setGroupingUnitName(String groupingUnitName) {
    this.groupingUnitName = groupingUnitName;
  }
  
  public List<String> getBranchNames() {
    return branchNames;
  }
  
  public void setBranchNames(List<String> branchNames) {
    this.branchNames = branchNames;
  }
  
}
