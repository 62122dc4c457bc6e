/*
 * Exposes only getters for a branch group: its id, name and description, nested subgroups,
 * branches and system users.
 */
package com.raltarel.qp.api;

import com.raltarel.qp.core.domain.aaa.SystemUser;

import java.util.List;

public interface BranchGroup {
  public Integer getId();

  public String getName();

  public String getDescription();

  public List<BranchGroup> getSubGroups();

  public List<Branch> getBranches();

  public List<SystemUser> getUsers();
}
