/*
 * Contract for a user account, with getters and, for editable fields, setters. The id, password,
 * roles, user data values and saved date have getters only, so this interface cannot change them.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.BranchGroup;
import com.raltarel.qp.api.util.UserUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public interface SystemUser {

	public Integer getId();

	public String getUsername();

	public void setUsername(String username);
        
        public Integer getPrivilegeLevel();

        public void setPrivilegeLevel(Integer privilegeLevel);

	public String getPassword();

	public String getFirstName();

	public void setFirstName(String firstName);

	public String getLastName();

	public void setLastName(String lastName);
        
        public String getImageUrl();
        
        public void setImageUrl(String imageUrl);

	/**
	 * Roles are a Set, and Role.getUsers is a Set on the other side, so the two sides link users
	 * and roles.
	 */
	public Set<Role> getRoles();

	public Language getLanguage();

	public void setLanguage(Language language);

	public UserUtil.UserStatus getStatus();

	public void setStatus(UserUtil.UserStatus status);

	/**
	 * Each UserDataValue refers back to its user through getUser.
	 */
	public List<UserDataValue> getUserData();

	public Integer getPinCode();

	public void setPinCode(Integer pinCode);

	public Integer getGroupingUnitId();

	public void setGroupingUnitId(Integer groupingUnitId);

	/**
	 * Branch groups and single branches are kept as two separate lists, each with its own setter.
	 */
	public List<BranchGroup> getAssignedBranchGroups();

	public void setAssignedBranchGroups(List<BranchGroup> assignedBranchGroups);

	public List<Branch> getAssignedBranches();

	public void setAssignedBranches(List<Branch> assignedBranches);

	public Calendar getSavedDate();

}
