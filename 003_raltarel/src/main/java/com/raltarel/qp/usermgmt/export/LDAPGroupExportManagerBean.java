/*
 * Exports and imports LDAP group mappings, swapping the numeric id each mapping points at for a
 * portable name so it can be matched again in another database. On export, every mapping from the
 * DAO is paired with a name from getMappedName (branch name, role name or branch-group path) and
 * all of them are written as one zip entry. On import, the entries are read back, getMappedId
 * turns each name into a local branch, branch group or role id, and a new mapping is created.
 * Branches, branch groups and roles must therefore already exist when mappings are imported.
 */
package com.raltarel.qp.usermgmt.export;

import com.raltarel.qp.core.aaa.domain.LdapGroupMappingDao;
import com.raltarel.qp.core.aaa.domain.LdapGroupMappingJpa;
import com.raltarel.qp.core.aaa.ldap.LdapGroupMappingType;
import com.raltarel.qp.core.domain.aaa.RoleDao;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.export.domain.LdapGroupMappingJpaExport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class LDAPGroupExportManagerBean {
	
	@EJB
	private LdapGroupMappingDao ldapGroupMappingDao;
	
	@EJB
	private RoleDao roleDao;
	
	@EJB
	private BranchGroupDao branchGroupDao;
	
	@EJB
	private BranchDao branchDao;
	
	/**
	 * Label used for both the success and the failure entries in the import log.
	 */
	private static String LOG_IDENTIFER = "LDAP Groups";
	
	/**
	 * Zip entry name shared by export and import, so both sides find the same entry.
	 */
	private static final String FILE_NAME = "ldapGroups";
	
	/**
	 * The whole mapping table is built in memory and written as a single zip entry; a mapping
	 * whose type is not branch, branch group or role gets a null name.
	 */
	public void exportLDAPGroups(ZipOutputStream zipOutStream) throws QException {
		List<LdapGroupMappingJpa> groups = ldapGroupMappingDao.getAll();
		List<LdapGroupMappingJpaExport> exportItems = new ArrayList<LdapGroupMappingJpaExport>();
		for (LdapGroupMappingJpa groupItem : groups) {
			String mappedName = getMappedName(groupItem);
			LdapGroupMappingJpaExport exportItem = new LdapGroupMappingJpaExport(groupItem, mappedName);
			exportItems.add(exportItem);
		}
		ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportItems);
	}
	
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void importLDAPGroups(String importDir, ExportImportLogger importLogger) {
		try {
			LdapGroupMappingJpaExport[] groups = ExportUtil.getImportFromZipFile(importDir, FILE_NAME,
					LdapGroupMappingJpaExport[].class);
			if (groups != null) {
				int count = 0;
				for (LdapGroupMappingJpaExport groupItem : groups) {
					LdapGroupMappingJpa groupJpa = makeGroupJpa(groupItem);
					ldapGroupMappingDao.create(groupJpa);
					++count;
				}
				importLogger.logSuccess(LOG_IDENTIFER, count);
			}
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure(LOG_IDENTIFER, e);
		}
	}
	
	/**
	 * Copies name and type and replaces the exported name with an id from this database; no id
	 * from the exported mapping itself is used.
	 */
	protected LdapGroupMappingJpa makeGroupJpa(LdapGroupMappingJpaExport exportItem) throws QException {
		String name = exportItem.getName();
		LdapGroupMappingType type = exportItem.getType();
		Integer mappedId = getMappedId(exportItem);
		return new LdapGroupMappingJpa(name, type, mappedId);
	}

	/**
	 * Dispatches on type to the matching lookup; an unknown type or a name with no match gives a
	 * null id, which is still passed into the new mapping.
	 */
	protected Integer getMappedId(LdapGroupMappingJpaExport exportItem) throws QException {
		LdapGroupMappingType type = exportItem.getType();
		String mappedName = exportItem.getMappedName();
		Integer matchedId = null;
		if (type == LdapGroupMappingType.BRANCH) {
			matchedId = getBranchMappedId(mappedName);
		} else if (type == LdapGroupMappingType.BRANCH_GROUP) {
			matchedId = getBranchGroupMappedId(mappedName);
		} else if (type == LdapGroupMappingType.ROLE) {
			matchedId = getRoleMappedId(mappedName);
		}
		return matchedId;
	}
	
	protected Integer getRoleMappedId(String roleName) throws QException {
		RoleJpa role = roleDao.getRole(roleName);
		return role == null ? null : role.getId();
	}

	/**
	 * The name is the "@@@"-joined path written at export, so it is split back into a list before
	 * the lookup by path.
	 */
	protected Integer getBranchGroupMappedId(String branchGroupName) {
		BranchGroupJpa branchGroup = branchGroupDao.getBranchGroupByPath(getBranchGroupPath(branchGroupName));
		return branchGroup == null ? null : branchGroup.getId();
	}

	private Integer getBranchMappedId(String branchName) throws QException {
		BranchJpa branch = branchDao.getBranchByName(branchName);
		return branch == null ? null : branch.getId();
	}

	/**
	 * Inverse of getMappedId. For a branch group the name is the whole chain of names from the
	 * group up to its root, so getBranchGroupMappedId can look it up by path.
	 */
	public String getMappedName(LdapGroupMappingJpa groupMapping) throws QException {
		String name = null;
		Integer mappedId = groupMapping.getMappedId();
		LdapGroupMappingType type = groupMapping.getType();
		if (type == LdapGroupMappingType.BRANCH) {
			name = getBranchName(mappedId);
		} else if (type == LdapGroupMappingType.BRANCH_GROUP) {
			List<String> path = getBranchGroupFullName(mappedId);
			name = concatenateBranchGroupPath(path);
		} else if (type == LdapGroupMappingType.ROLE) {
			name = getRoleName(mappedId);
		}
		return name;
	}

	// Path elements are joined with "@@@" as delimiter
	private String concatenateBranchGroupPath(List<String> path) {
		StringBuilder sb = new StringBuilder();
		for (String element : path) {
			sb.append(element);
			sb.append("@@@");
		}
		return sb.toString();
	}
	
	private List<String> getBranchGroupPath(String concatenatedPath) {
		String[] elements = concatenatedPath.split("@@@");
		return Arrays.asList(elements);
	}
	
	private String getRoleName(Integer mappedId) throws QException {
		RoleJpa role = roleDao.getRole(mappedId);
		return role.getName();
	}
	
	private String getBranchGroupName(Integer mappedId) {
		BranchGroupJpa groupingUnit = branchGroupDao.getGroupingUnit(mappedId);
		return groupingUnit.getName();
	}
	
	/**
	 * Walks parent links from the group up to the root, so the list starts with the group itself
	 * and ends with the top-level group; a group with no parent gives a one-element list.
	 */
	private List<String> getBranchGroupFullName(Integer mappedId) throws QException {
		BranchGroupJpa branchGroup = (BranchGroupJpa) branchGroupDao.findById(mappedId);
		List<String> path = new ArrayList<String>();
		path.add(branchGroup.getName());
		while (branchGroup.getParent() != null) {
			BranchGroupJpa parent = branchGroup.getParent();
			path.add(parent.getName());
			branchGroup = parent;
		}	
		
		return path;
	}

	private String getBranchName(Integer mappedId) throws QException {
		BranchJpa branch = branchDao.getBranch(mappedId);
		return branch.getName();
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			ldapGroupMappingDao.deleteAll();
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure(LOG_IDENTIFER, e);
		}
	}

	/**
	 * Setters allow the DAOs to be supplied without container injection.
	 */
	public void setLdapGroupMappingDao(LdapGroupMappingDao ldapGroupMappingDao) {
		this.ldapGroupMappingDao = ldapGroupMappingDao;
	}
	
	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}
	
	public void setBranchGroupDao(BranchGroupDao branchGroupDao) {
		this.branchGroupDao = branchGroupDao;
	}
	
	public void setBranchDao(BranchDao branchDao) {
		this.branchDao = branchDao;
	}
}
