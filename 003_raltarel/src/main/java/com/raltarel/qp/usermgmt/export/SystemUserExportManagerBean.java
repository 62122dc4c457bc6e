/*
 * Moves system users between the database and a zip-based export, and supports clearing and
 * reconciling them around an import. Export reads every user, turns a set grouping unit id into
 * its branch group entity and writes the wrapped list as one zip entry named by SYSTEM_USERS.
 * Import reads that entry back and rebuilds each user through makeJpaObject, which resolves
 * branches, branch groups, roles, language and user data fields by name before the user is
 * created. Before old data is deleted, saveUserInformationToRemember stores the ids of the
 * superadmin and notification users in a ConfigurationToRemember. After import,
 * synchronizeSystemUsersAfterImport reads those ids back under the same keys. The import, delete
 * and synchronize methods log failures to the ExportImportLogger instead of throwing.
 */
package com.raltarel.qp.usermgmt.export;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.core.domain.aaa.Language;
import com.raltarel.qp.core.domain.aaa.RoleDao;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.domain.aaa.UserData;
import com.raltarel.qp.core.domain.aaa.UserDataValueJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.lang.LanguageDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.core.export.util.BranchGroupHierarchyUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exportimport.ConfigurationToRemember;
import com.raltarel.qp.usermgmt.export.domain.SystemUserJpaExport;
import com.raltarel.qp.usermgmt.export.domain.UserDataValueJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/*
 * SystemUserJpa - export and import methods
 */
@Stateless
public class SystemUserExportManagerBean {

	/**
	 * Label passed with every success or failure this bean logs, so log lines can be traced to
	 * system users.
	 */
	private static final String LOG_IDENTIFIER = "SystemUsers";

	/**
	 * Zip entry name shared by export and import; import only finds what export wrote if both use
	 * this value.
	 */
	public static final String SYSTEM_USERS = "systemUsers";

	@EJB
	private BranchDao branchDao;

	@EJB
	private BranchGroupDao branchGroupDao;

	@EJB
	private LanguageDao languageDao;

	@EJB
	private RoleDao roleDao;

	@EJB
	private UserDao userDao;

	public void setBranchDao(BranchDao branchDao) {
		this.branchDao = branchDao;
	}

	public void setBranchGroupDao(BranchGroupDao branchGroupDao) {
		this.branchGroupDao = branchGroupDao;
	}

	public void setLanguageDao(LanguageDao languageDao) {
		this.languageDao = languageDao;
	}

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * A DAO or write failure is not caught here and reaches the caller; a user whose
	 * groupingUnitId is null is exported with a null grouping unit.
	 */
	public void exportSystemUsers(ZipOutputStream zipOutStream)
			throws IOException, QException {
		List<SystemUserJpa> systemUserList = userDao.getAll();
		List<SystemUserJpaExport> systemUserExportList = new ArrayList<>();
		for (SystemUserJpa systemUser : systemUserList) {
			BranchGroupJpa groupingUnit = null;
			Integer groupingUnitId = systemUser.getGroupingUnitId();
			if (groupingUnitId != null) {
				// The entity is passed instead of the raw id because import resolves the grouping
				// unit through getGroupingUnitName and findBranchGroup, not by id.
				groupingUnit = (BranchGroupJpa) branchGroupDao.findById(groupingUnitId);
			}
			systemUserExportList.add(new SystemUserJpaExport(systemUser, groupingUnit));
		}
		ExportUtil.addZipEntryObject(zipOutStream, SYSTEM_USERS, systemUserExportList);
	}

	/**
	 * Runs in its own transaction. A null array means nothing is created and no success is logged.
	 * The first user that fails to build or save ends the loop, and only that failure is logged,
	 * not a partial count.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void importSystemUsers(String importDir, ExportImportLogger importLogger) {
		try {
			SystemUserJpaExport[] systemUserExportList = ExportUtil.getImportFromZipFile(importDir, SYSTEM_USERS,
					SystemUserJpaExport[].class);
			if (systemUserExportList != null) {
				int count = 0;
				for (SystemUserJpaExport jpaExport : systemUserExportList) {
					// makeJpaObject looks up languages, roles, branches, branch groups and user
					// data fields by name, so those must already be in the database when this
					// runs.
					SystemUserJpa systemUser = makeJpaObject(jpaExport);
					userDao.create(systemUser);
					count++;
				}
				importLogger.logSuccess(LOG_IDENTIFIER, count);
			}
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void synchronizeSystemUsersAfterImport(ExportImportLogger importLogger,
			ConfigurationToRemember configurationToRemember) {
		// Only these two user names are reconciled, and they must match the keys written by
		// saveUserInformationToRemember.
		synchronizeUser(importLogger, configurationToRemember, "superadmin");
		synchronizeUser(importLogger, configurationToRemember, "notification");
	}

	/**
	 * Reads the id saved under this class and the user name. A null id means no such user was
	 * found before deletion, so nothing is done. Each user has its own try, so a failure for the
	 * first name does not skip the second.
	 */
	private void synchronizeUser(ExportImportLogger importLogger, ConfigurationToRemember configurationToRemember,
			String userName) {
		try {
			Integer userId = (Integer) configurationToRemember.getItem(getClass(), userName);
			if (userId != null) {
				userDao.synchronizeSystemUserAfterImport(userId, userName);
			}
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

	/**
	 * Builds a new, unsaved entity from the exported form. Name lists that are null become null
	 * collections, not empty ones. The grouping unit is looked up only when a name was exported.
	 */
	public SystemUserJpa makeJpaObject(SystemUserJpaExport export) throws QException {
		SystemUserJpa systemUser = new SystemUserJpa();
		List<Branch> assignedBranches = getBranches(export.getBranchNames());
		systemUser.setAssignedBranches(assignedBranches);
		List<BranchGroupJpa> assignedBranchGroups = getBranchGroups(export.getBranchGroupNames());
		systemUser.setAssignedBranchGroups(assignedBranchGroups);
		systemUser.setFirstName(export.getFirstName());

		if (export.getGroupingUnitName() != null) {
			BranchGroupJpa groupingUnit = findBranchGroup(export.getGroupingUnitName());
			systemUser.setGroupingUnitId(groupingUnit.getId());
		}

		systemUser.setImageUrl(export.getImageUrl());
		Language language = languageDao.getByLocaleCode(export.getLocaleCode());
		systemUser.setLanguage(language);
		systemUser.setLastName(export.getLastName());
		systemUser.setPassword(export.getPassword());
		systemUser.setPasswordSalt(export.getPasswordSalt());
		systemUser.setPinCode(export.getPinCode());
		systemUser.setPrivilegeLevel(export.getPrivilegeLevel());
		Set<RoleJpa> roles = getRoles(export.getRoleNames());
		systemUser.setRoles(roles);
		systemUser.setSavedDate(export.getSavedDate());
		systemUser.setStatus(export.getStatus());

		// The user object is passed so that each user data value points back to this user before
		// it is saved.
		List<UserDataValueJpa> userDataValueList = getUserDataValues(export.getUserDataValueExportList(), systemUser);
		systemUser.setUserData(userDataValueList);

		systemUser.setUsername(export.getUsername());

		return systemUser;
	}

	/**
	 * Keeps the order and any duplicates of the names, and adds whatever getBranchByName returns
	 * for each name; a null list gives null.
	 */
	private List<Branch> getBranches(List<String> branchNameList) throws QException {
		List<Branch> branchList = null;
		if (branchNameList != null) {
			branchList = new ArrayList<>();
			for (String branchName : branchNameList) {
				Branch branch = branchDao.getBranchByName(branchName);
				branchList.add(branch);
			}
		}
		return branchList;
	}

	/**
	 * Each name is a full path resolved by findBranchGroup, so an unmatched path adds a null
	 * element to the list.
	 */
	private List<BranchGroupJpa> getBranchGroups(List<String> branchGroupNameList) throws QException {
		List<BranchGroupJpa> branchGroupList = null;
		if (branchGroupNameList != null) {
			branchGroupList = new ArrayList<>();
			for (String branchGroupName : branchGroupNameList) {
				BranchGroupJpa branch = findBranchGroup(branchGroupName);
				branchGroupList.add(branch);
			}
		}
		return branchGroupList;
	}

	/**
	 * Collects into a HashSet, so the order of names is lost and roles that are equal are kept
	 * once.
	 */
	private Set<RoleJpa> getRoles(List<String> roleNameList) throws QException {
		Set<RoleJpa> roleList = null;
		if (roleNameList != null) {
			roleList = new HashSet<>();
			for (String roleName : roleNameList) {
				RoleJpa role = roleDao.getRole(roleName);
				roleList.add(role);
			}
		}
		return roleList;
	}

	private List<UserDataValueJpa> getUserDataValues(List<UserDataValueJpaExport> userDataValueExportList,
			SystemUserJpa systemUser) throws QException {
		List<UserDataValueJpa> userDataValueList = null;
		if (userDataValueExportList != null) {
			userDataValueList = new ArrayList<>();
			for (UserDataValueJpaExport export : userDataValueExportList) {
				UserDataValueJpa userDataValue = makeUserDataValueJpa(export, systemUser);
				userDataValueList.add(userDataValue);
			}
		}
		return userDataValueList;
	}

	/**
	 * The field definition is found by its parameter key, so user data fields have to be imported
	 * before the users that hold values for them.
	 */
	private UserDataValueJpa makeUserDataValueJpa(UserDataValueJpaExport export, SystemUserJpa systemUser)
			throws QException {
		UserDataValueJpa jpaObject = new UserDataValueJpa();
		jpaObject.setUser(systemUser);
		UserData userData = userDao.getUserData(export.getUserDataParameterKey());
		jpaObject.setUserData(userData);
		jpaObject.setValue(export.getValue());
		return jpaObject;
	}

	/**
	 * Finds the branch group matching the given full path through the branch group hierarchy.
	 *
	 * @param branchGroupFullPathName
	 *            full path of the branch group
	 * @return the matching branch group, or null if none matches.
	 */
	protected BranchGroupJpa findBranchGroup(String branchGroupFullPathName) {
		if (branchGroupFullPathName != null) {
			// Candidates are fetched by leaf name only, because several groups can share a leaf
			// name under different parents. If the DAO returns two groups with that last name,
			// only the one whose whole path equals the argument is returned, and the first match
			// in the DAO's order wins.
			String leafName = BranchGroupHierarchyUtil.getBranchGroupLeafNodeName(branchGroupFullPathName);
			List<BranchGroupJpa> branchGroups = branchGroupDao.findAllBranchGroupsByName(leafName);
			for (BranchGroupJpa branchGroup : branchGroups) {
				if (BranchGroupHierarchyUtil.isBranchGroupMatchingFullPath(branchGroup, branchGroupFullPathName)) {
					return branchGroup;
				}
			}
		}
		return null;
	}

	/**
	 * Remove all system users.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			// Removes every user, the superadmin user included, so saveUserInformationToRemember
			// has to run before this.
			userDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

	/**
	 * Remove all system users except the superadmin user.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteNonBootstrapData(ExportImportLogger importLogger) {
		try {
			// The first failed delete ends the loop and leaves the remaining users in place; the
			// comparison is on the user name only.
			for (SystemUserJpa user : userDao.getAll()) {
				if (!user.getUsername().equals("superadmin")) {
					userDao.delete(user);
				}
			}
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

	/**
	 * Remember the ids of the superadmin and notification users.
	 */
	public void saveUserInformationToRemember(ExportImportLogger importLogger,
			ConfigurationToRemember configurationToRemember) {
		saveUserInformation(importLogger, "superadmin", configurationToRemember);
		saveUserInformation(importLogger, "notification", configurationToRemember);
	}

	/**
	 * Look up the user and save its id in ConfigurationToRemember.
	 */
	private void saveUserInformation(ExportImportLogger importLogger, String username,
			ConfigurationToRemember configurationToRemember) {
		try {
			// A missing user stores nothing, which later makes synchronizeUser skip that name.
			// Only QException is caught here, so other exceptions reach the caller.
			SystemUserJpa user = userDao.getUser(username);
			if (user != null) {
				configurationToRemember.addItem(getClass(), username, user.getId());
			}
		} catch (QException e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}
}
