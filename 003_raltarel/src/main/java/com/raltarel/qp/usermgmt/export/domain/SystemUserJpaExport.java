/*
 * Builds an export copy of a system user in which related entities are flattened. Branches become
 * branch names, branch groups become path strings and roles become role names. The language
 * becomes its locale code, the grouping unit becomes its name, and user data values become
 * UserDataValueJpaExport entries. The constructor reads everything from the given user except the
 * grouping unit, which the caller passes in separately. The overrides hide the id, the grouping
 * unit id, the branch ids and every entity-typed property from JSON, so only the flattened fields
 * are written.
 */
package com.raltarel.qp.usermgmt.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.api.Branch;
import com.raltarel.qp.core.domain.aaa.Language;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDataValueJpa;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.export.util.BranchGroupHierarchyUtil;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("serial")
public class SystemUserJpaExport extends SystemUserJpa {

	private List<String> branchNames;

	private List<String> branchGroupNames;

	private String localeCode;

	private List<String> roleNames;

	private String groupingUnitName;

	private List<UserDataValueJpaExport> userDataValueExportList;

	public SystemUserJpaExport() {

	}

	/**
	 * A null collection on the source leaves the matching list field null rather than empty.
	 * Scalar fields, including password, salt and pin code, are copied as they are.
	 */
	public SystemUserJpaExport(SystemUserJpa systemUser, BranchGroupJpa groupingUnit) {
		createBranchNameList(systemUser.getAssignedBranches());
		createBranchGroupNameList(systemUser.getAssignedBranchGroups());
		super.setFirstName(systemUser.getFirstName());
		setGroupUnitName(groupingUnit);
		super.setImageUrl(systemUser.getImageUrl());
		this.localeCode = getLocaleCode(systemUser);
		super.setLastName(systemUser.getLastName());
		super.setPassword(systemUser.getPassword());
		super.setPasswordSalt(systemUser.getPasswordSalt());
		super.setPinCode(systemUser.getPinCode());
		super.setPrivilegeLevel(systemUser.getPrivilegeLevel());
		createRoleNameList(systemUser.getRoles());
		super.setSavedDate(systemUser.getSavedDate());
		super.setStatus(systemUser.getStatus());
		createUserDataValueExportList(systemUser.getUserData());
		super.setUsername(systemUser.getUsername());

	}

	/**
	 * Overloads the public getter with a user argument and returns null when the user has no
	 * language, so localeCode stays null instead of throwing.
	 */
	private String getLocaleCode(SystemUserJpa systemUser) {
		if (systemUser.getLanguage() != null) {
			return systemUser.getLanguage().getLocaleCode();
		}
		return null;
	}

	/**
	 * Resets the name first, so a null grouping unit yields a null name.
	 */
	private void setGroupUnitName(BranchGroupJpa groupingUnit) {
		this.groupingUnitName = null;
		if (groupingUnit != null) {
			this.groupingUnitName = groupingUnit.getName();
		}
	}

	private void createBranchNameList(List<Branch> branches) {
		if (branches != null) {
			branchNames = new ArrayList<>();
			for (Branch branch : branches) {
				branchNames.add(branch.getName());
			}
		}
	}

	private void createBranchGroupNameList(List<BranchGroupJpa> branchGroups) {
		if (branchGroups != null) {
			branchGroupNames = new ArrayList<>();
			for (BranchGroupJpa branchGroup : branchGroups) {
				// Each entry is the string that BranchGroupHierarchyUtil.getBranchGroupFullPath
				// returns for the group, not the group's getName().
				String branchGroupFullPathName = BranchGroupHierarchyUtil.getBranchGroupFullPath(branchGroup);
				branchGroupNames.add(branchGroupFullPathName);
			}
		}
	}

	private void createRoleNameList(Set<RoleJpa> roles) {
		if (roles != null) {
			this.roleNames = new ArrayList<>();
			// Roles come from a Set, so the order of roleNames follows that set's iteration order.
			for (RoleJpa role : roles) {
				this.roleNames.add(role.getName());
			}
		}
	}

	private void createUserDataValueExportList(List<UserDataValueJpa> userDataValues) {
		if (userDataValues != null) {
			this.userDataValueExportList = new ArrayList<>();
			for (UserDataValueJpa userDataValue : userDataValues) {
				// Each value is converted on its own. The export constructor reads the value's
				// user and user data, so both must be non-null.
				UserDataValueJpaExport export = new UserDataValueJpaExport(userDataValue);
				this.userDataValueExportList.add(export);
			}
		}
	}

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
	public Set<RoleJpa> getRoles() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setRoles(Set<RoleJpa> roles) {
	}

	@JsonIgnore
	@Override
	public Language getLanguage() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setLanguage(Language language) {
	}

	@JsonIgnore
	@Override
	public List<UserDataValueJpa> getUserData() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setUserData(List<UserDataValueJpa> userData) {
	}

	/**
	 * The grouping unit id is hidden; the grouping unit is exported by name through
	 * groupingUnitName instead.
	 */
	@JsonIgnore
	@Override
	public Integer getGroupingUnitId() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setGroupingUnitId(Integer groupingUnitId) {
	}

	@JsonIgnore
	@Override
	public List<BranchGroupJpa> getAssignedBranchGroups() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setAssignedBranchGroups(List<BranchGroupJpa> branchGroups) {
	}

	@JsonIgnore
	@Override
	public List<Branch> getAssignedBranches() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setAssignedBranches(List<Branch> branches) {
	}

	/**
	 * Returns null without throwing, so no branch id string reaches the export.
	 */
	@JsonIgnore
	@Override
	public String getBranchIds() throws QException {
		return null;
	}

	public List<String> getBranchNames() {
		return branchNames;
	}

	public void setBranchNames(List<String> branchNames) {
		this.branchNames = branchNames;
	}

	public List<String> getBranchGroupNames() {
		return branchGroupNames;
	}

	public void setBranchGroupNames(List<String> branchGroupNames) {
		this.branchGroupNames = branchGroupNames;
	}

	/**
	 * Serialized as localeCode in place of the hidden language object.
	 */
	public String getLocaleCode() {
		return localeCode;
	}

	public void setLocaleCode(String localeCode) {
		this.localeCode = localeCode;
	}

	public List<String> getRoleNames() {
		return roleNames;
	}

	public void setRoleNames(List<String> roleNames) {
		this.roleNames = roleNames;
	}

	public String getGroupingUnitName() {
		return groupingUnitName;
	}

	public void setGroupingUnitName(String groupingUnitName) {
		this.groupingUnitName = groupingUnitName;
	}

	public List<UserDataValueJpaExport> getUserDataValueExportList() {
		return userDataValueExportList;
	}

	public void setUserDataValueExportList(List<UserDataValueJpaExport> userDataValueExportList) {
		this.userDataValueExportList = userDataValueExportList;
	}
}
