package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.xml.qagent.ApplicationModuleXml;
import com.raltarel.qp.core.xml.qagent.PermissionXml;
import com.raltarel.qp.core.xml.qagent.UserXml;
import com.raltarel.qp.core.xml.qagent.v2.ApplicationXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.QAgentApplicationJpa;
import com.raltarel.qp.jiql.core.domain.QAgentApplicationModuleJpa;
import com.raltarel.qp.jiql.core.domain.QPUserBranchIdJpa;
import com.raltarel.qp.jiql.core.domain.QPUserJpa;
import com.raltarel.qp.jiql.core.domain.QPUserPermissionJpa;

import java.util.HashSet;
import java.util.Set;

/**
 * Util methods to convert switch between different XML domain object
 * represenation and AAA internal domain objects
 * 
 */
public class XMLDomainUtil {
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory
			.getLogger(XMLDomainUtil.class);
	
	/**
	 * Factory method to create an application module from an ApplicationModuleXml
	 * 
	 * @param xml
	 * @return
	 */
	public static final QAgentApplicationModuleJpa createApplicationModuleFromXML(
			ApplicationModuleXml xml) throws QException {
		// Copies fields only. The owning application is set by createApplicationModules.
		QAgentApplicationModuleJpa appModule = new QAgentApplicationModuleJpa();
		appModule.setId(xml.getId());
		appModule.setDistributed(xml.getDistributed());
		appModule.setEnabled(xml.getEnabled());
		appModule.setViewIndex(xml.getViewIndex());
		appModule.setIconUrl(xml.getIconUrl());
		appModule.setUrl(xml.getUrl());
		return appModule;
	}
	
	/**
	 * Factory method to create an application from an ApplicationXmlV2
	 * 
	 * @param xml
	 * @return
	 */
	public static final QAgentApplicationJpa createApplicationFromXML(
			ApplicationXmlV2 xml) throws QException {
		QAgentApplicationJpa app = new QAgentApplicationJpa();
		app.setId(xml.getId());
		app.setEnabled(xml.getEnabled());
		app.setUrl(xml.getUrl());
		app.setViewIndex(xml.getViewIndex());
		app.setIconUrl(xml.getIconUrl());
		app.setDistributed(xml.isDistributed());
		app.setBranchApplication(xml.isBranchApplication());
		app.setVersion(xml.getVersion());
		return app;
	}
	
	/**
	 * Factory method to create all application modules from an ApplicationXmlV2
	 * 
	 * @param xml
	 * @param app
	 * @return
	 * @throws QException 
	 */
	public static final Set<ApplicationModule> createApplicationModules(
			ApplicationXmlV2 xml, QAgentApplicationJpa app) throws QException {
		Set<ApplicationModule> applicationModuleJpas = new HashSet<ApplicationModule>(
				xml.getApplicationModules().size());
		for (ApplicationModuleXml applicationModuleXml : xml.getApplicationModules()) {
			// Each module points back to app; app itself is not given the set here.
			QAgentApplicationModuleJpa applicationModule = createApplicationModuleFromXML(applicationModuleXml);
			applicationModule.setApplication(app);
			applicationModuleJpas.add(applicationModule);
		}
		return applicationModuleJpas;
	}
	
	
	/**
	 * Factory method to create a UserJpa from a UserXml
	 * 
	 * @param userXml
	 * @return
	 */
	public static final QPUserJpa createUserFromXML(UserXml userXml) {
		// Password and salt are copied as given, with no hashing here.
		QPUserJpa jpa = new QPUserJpa();
		jpa.setId(userXml.getId());
		jpa.setUsername(userXml.getUsername());
		jpa.setFirstName(userXml.getFirstName());
		jpa.setLastName(userXml.getLastName());
		jpa.setLocalizationCode(userXml.getLocaleCode());
		jpa.setPinCode(userXml.getPinCode());
		jpa.setPassword(userXml.getPassword());
		jpa.setPasswordSalt(userXml.getPasswordSalt());

		Set<String> branchIds = new HashSet<String>();
		// Branches arrive as one comma-separated string with no trimming. "1,2" gives two branch
		// entries, "1, 2" gives "1" and " 2", and an empty string gives one entry with an empty
		// id.
		for (String branchIdItem : userXml.getBranches().split(",")) {
			branchIds.add(branchIdItem);
		}
		Set<QPUserBranchIdJpa> branches = getBranches(
				userXml.getBranches().split(","), jpa);
		jpa.setBranchIds(branches);

		// Permissions are built as "domain:actions[:target]". For example, domain "queue" and
		// actions "call" give "queue:call"; with target "b1" they give "queue:call:b1". Identical
		// strings collapse to one entry before the JPA objects are created.
		Set<String> permissions = new HashSet<String>(userXml.getPermissions()
				.size());
		for (PermissionXml permissionXml : userXml.getPermissions()) {
			String domain = permissionXml.getDomain();
			String actions = permissionXml.getActions();
			String targets = permissionXml.getTarget();
			/*
			 * We prepare the permission. A permission is on the form
			 * "Domain:Action:Target".
			 */
			StringBuilder permission = new StringBuilder(domain).append(":")
					.append(actions);
			// the targets part is optional while domain and action is mandatory
			if (targets != null) {
				permission.append(":").append(targets);
			}
			permissions.add(permission.toString());
		}
		Set<QPUserPermissionJpa> permissionsJpa = getPermissions(permissions,
				jpa);
		jpa.setPermissions(permissionsJpa);

		return jpa;
	}

	/**
	 * Creates the permission jpas, each linked back to the given user
	 * 
	 * @param values
	 * @param user
	 * @return
	 */
	private static Set<QPUserPermissionJpa> getPermissions(Set<String> values,
			QPUserJpa user) {
		// Each permission row is linked to user.
		Set<QPUserPermissionJpa> permissions = new HashSet<QPUserPermissionJpa>();
		for (String valueItem : values) {
			QPUserPermissionJpa permission = getPermission(valueItem, user);
			permissions.add(permission);
		}
		return permissions;
	}

	private static QPUserPermissionJpa getPermission(String permissionValue,
			QPUserJpa user) {
		QPUserPermissionJpa permission = new QPUserPermissionJpa();
		permission.setPermission(permissionValue);
		permission.setUser(user);
		return permission;
	}

	// creates the branch id jpas, each linked back to the given user
	private static Set<QPUserBranchIdJpa> getBranches(String[] values,
			QPUserJpa user) {
		// Each branch row is linked to user. Identical branch ids from the string are not merged
		// here unless QPUserBranchIdJpa equality merges them.
		Set<QPUserBranchIdJpa> branches = new HashSet<QPUserBranchIdJpa>();
		for (String valueItem : values) {
			QPUserBranchIdJpa branchId = getBranch(valueItem, user);
			branches.add(branchId);
		}
		return branches;
	}

	private static QPUserBranchIdJpa getBranch(String branchIdValue,
			QPUserJpa user) {
		QPUserBranchIdJpa branchId = new QPUserBranchIdJpa();
		branchId.setBranch(branchIdValue);
		branchId.setUser(user);
		return branchId;
	}

}
