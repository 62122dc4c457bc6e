/*
 * Exports all permissions as one zip entry and recreates them on import. Each imported permission
 * keeps its exported id, and its application module is looked up by the exported module id, so
 * modules must exist before this import runs. Import and deletion each run in their own
 * transaction and log failures instead of throwing.
 */
package com.raltarel.qp.usermgmt.export;

import com.raltarel.qp.core.domain.aaa.ApplicationModuleDao;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.PermissionDao;
import com.raltarel.qp.core.domain.aaa.PermissionJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.export.domain.PermissionJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class PermissionExportManagerBean {

	/**
	 * Zip entry name shared by export and import.
	 */
	public static final String PERMISSIONS = "permissions";
	
	@EJB
	private PermissionDao permissionDao;

	@EJB
	private ApplicationModuleDao applicationModuleDao;
	
	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao =  permissionDao;
	}

	public void setApplicationModuleDao(ApplicationModuleDao applicationModuleDao) {
		this.applicationModuleDao = applicationModuleDao;
	}

	public void exportPermissions(ZipOutputStream zipOutStream) throws IOException, QException {
		List<PermissionJpa> permissionList = permissionDao.getAll();
		List<PermissionJpaExport> permissionExportList = new ArrayList<PermissionJpaExport>();
		for (PermissionJpa permission : permissionList) {
			permissionExportList.add(new PermissionJpaExport(permission));
		}
		ExportUtil.addZipEntryObject(zipOutStream, PERMISSIONS, permissionExportList);
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void importPermissions(String importDir, ExportImportLogger importLogger) {
		try {
			PermissionJpaExport[] permissionExportList = ExportUtil.getImportFromZipFile(importDir, PERMISSIONS, PermissionJpaExport[].class);
			if (permissionExportList != null) {
				int count = 0;
				for (PermissionJpaExport jpaExport : permissionExportList) {
					PermissionJpa permission = makeJpaObject(jpaExport);
					permissionDao.create(permission);
					++count;
				}
				importLogger.logSuccess("Permissions", count);
			}
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure("Permissions", e);
		}
	}

	/**
	 * Keeps the exported id because role import resolves permissions by these ids; the module is
	 * fetched by id and cast to the JPA type.
	 */
	public PermissionJpa makeJpaObject(PermissionJpaExport export) throws QException {
		PermissionJpa permission = new PermissionJpa();
		permission.setId(export.getId());
		ApplicationModuleJpa applicationModule = (ApplicationModuleJpa) applicationModuleDao.findById(
				export.getApplicationModuleId());
		permission.setModule(applicationModule);
		permission.setPermissionLevel(export.getPermissionLevel());
		return permission;
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			permissionDao.deleteAll();
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure("Permissions", e);
		}
	}
}
